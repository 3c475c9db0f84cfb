package com.cynerix.goup.manager;

import android.content.Context;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.States;
import com.cynerix.goup.model.User;

import java.util.TimeZone;

/**
 * What the library knows now: the current user with their settings and calibration, the connected
 * watch and its states. setUp sets the library going once.
 */
public class Session {
    /** Who started the connection in progress; FIRST_TIME is the user's own sync. */
    public enum ConnectionHost {
        UNKNOWN, FIRST_TIME
    }

    private static Session instance;
    private Context context;

    public ConnectionHost connectionHost = ConnectionHost.UNKNOWN;
    public TimeZone appTimeZone = TimeZone.getDefault();
    public User user;
    public Settings settings;
    public Calibration calibration;
    public DeviceInfo deviceInfo;
    public HeartRateSettings heartRateSettings;
    public NotificationInfo notificationInfo = new NotificationInfo();
    public States states;
    /** A band's heart rate is coming in. */
    public boolean hasHrm;
    /** The next data link follows a workout saved on the watch. */
    public boolean isFirst;

    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Only the first context is kept: sets up goUp.sqlite and the managers, then loads the current
     * user with their settings and calibration, adding the rows a new user lacks.
     */
    public void setUp(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context;
        appTimeZone = TimeZone.getDefault();
        GoUpDB.getInstance(context).setUp();
        SettingsManager.getInstance().setUp(context);
        UserManager.getInstance().setUp(context);
        RunManager.getInstance().setUp(context);
        WorkoutManager.getInstance().setUp(context);
        UpgradeManager.getInstance().setUp(context);
        BatteryRecordManager.getInstance().setUp(context);
        HostLocationManager.getInstance().setApplicationContext(context);
        CurrentWorkoutManager.getInstance(context);
        DeviceManager.getInstance().setUp(context);

        user = UserManager.getInstance().getCurrentUser();
        settings = SettingsManager.getInstance().loadSettings(user);
        if (settings == null) {
            settings = new Settings();
            SettingsManager.getInstance().addSettings(settings, user);
        }
        calibration = SettingsManager.getInstance().loadCalibration(user);
        if (calibration == null) {
            SettingsManager.getInstance().addCalibration(user);
            calibration = SettingsManager.getInstance().loadCalibration(user);
        }
    }
}
