/*
 * Checks the storage side of the library one manager at a time, each against a freshly set up
 * Session and the goUp.sqlite database. Each test first resets the app state so singletons from
 * earlier tests do not carry over, then writes through a manager and reads back through the same
 * manager or through raw SQL. Covered are the first-install copy of the database, settings and
 * calibration saved per user, battery records by day, altitude frames, the thinned current track,
 * runs and their tracks, clearing, copying to and from the removable card, host location fixes and
 * the JSON form of a run.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.AltiSettingsManager;
import com.cynerix.goup.manager.BatteryRecordManager;
import com.cynerix.goup.manager.CurrentWorkoutManager;
import com.cynerix.goup.manager.HostLocationManager;
import com.cynerix.goup.manager.RunManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.model.BatteryRecord;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.GpsTrackPoint;
import com.cynerix.goup.model.RunInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SpeedHeartRateInfo;
import com.cynerix.goup.model.User;
import com.cynerix.heartrate.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Session session;

    @Before
    public void setUp() throws Exception {
        // Reset comes before setUp so each test starts from a fresh library and database.
        App.reset();
        session = Session.getInstance();
        session.setUp(context);
    }

    private SQLiteDatabase db() {
        return GoUpDB.getInstance(context).getWritableDatabase();
    }

    private long rows(String table) {
        // Counts the rows of a table without loading them.
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    @Test
    public void freshInstallCopiesTheDatabaseAndKeepsItsVersion() {
        assertTrue(context.getDatabasePath("goUp.sqlite").exists());
        // The version is kept in the "MyPreferences" shared preferences; 0 is the fallback if the
        // key is missing, so the check fails if the copy did not record it.
        assertEquals(68, context.getSharedPreferences("MyPreferences", 0).getInt("goUpDBVersion", 0));
        // A fresh copy carries exactly one user with one settings and one calibration row.
        assertEquals(1, rows("user"));
        assertEquals(1, rows("settings"));
        assertEquals(1, rows("calibration"));
    }

    @Test
    public void settingsAndCalibrationAreSavedAndLoadedForTheUser() {
        // A phone whose language writes its own digits.
        Locale locale = Locale.getDefault();
        // The numbers must save and load unchanged under this locale; the default is put back
        // after the calibration check.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        Settings settings = session.settings;
        settings.goalSteps = 12345;
        settings.vibrationOn = true;
        settings.language = Settings.Language.FRENCH;
        SettingsManager.getInstance().save(settings, session.user);
        Settings loaded = SettingsManager.getInstance().loadSettings(session.user);
        assertEquals(12345, loaded.goalSteps);
        assertTrue(loaded.vibrationOn);
        assertEquals(Settings.Language.FRENCH, loaded.language);

        Calibration calibration = session.calibration;
        calibration.walkStride = 65;
        calibration.runStride = 90;
        SettingsManager.getInstance().save(calibration, session.user);
        assertEquals(90, SettingsManager.getInstance().loadCalibration(session.user).runStride);
        Locale.setDefault(locale);

        // A new user's settings load back as added, outside GMT; an unknown auto-lap falls back.
        TimeZone zone = TimeZone.getDefault();
        // The date must come back equal to the one added, so storing and reading it must agree on
        // the zone even when the default zone is not GMT.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            User newUser = new User();
            newUser.userID = 2;
            Settings added = new Settings();
            added.dayAndTime = new Date(1700000000000L);
            added.goalDailyDistanceMile = 4.97f;
            SettingsManager.getInstance().addSettings(added, newUser);
            Settings back = SettingsManager.getInstance().loadSettings(newUser);
            assertEquals(added.dayAndTime, back.dayAndTime);
            assertEquals(4.97, back.goalDailyDistanceMile, 0.001);
            // 7 is not among the known auto-lap values, so loading gives DISTANCE_1KM.
            db().execSQL("UPDATE settings SET auto_lap = ? WHERE user_id = ?", new Object[]{7, 2});
            assertEquals(Settings.AutoLap.DISTANCE_1KM, SettingsManager.getInstance().loadSettings(newUser).autoLap);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void batteryRecordsAreReadBackForTheirDayOnly() {
        Date now = new Date();
        BatteryRecordManager.getInstance().save(now, 80);
        List<BatteryRecord> today = BatteryRecordManager.getInstance().getBatteryRecord(now, BatteryRecordManager.Mode.MODE_15);
        assertEquals(1, today.size());
        assertEquals(80, today.get(0).batteryValue);
        // Exactly 24 hours later falls on the next day, where no record was saved.
        Date tomorrow = new Date(now.getTime() + 24 * 3600 * 1000L);
        assertEquals(0, BatteryRecordManager.getInstance().getBatteryRecord(tomorrow, BatteryRecordManager.Mode.MODE_15).size());
    }

    @Test
    public void altitudeSettingsAreStored() {
        // "GALT", sea level 1013.2 (0x2794), altitude 123.4 (0x4d2), little-endian in tenths.
        byte[] frame = {0x47, 0x41, 0x4c, 0x54, (byte) 0x94, 0x27, (byte) 0xd2, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The sea level goes into the session settings, the altitude into the stored settings,
        // which is why they are checked in two places.
        AltiSettingsManager.getInstance().parseAltiData(frame);
        assertEquals(1013.2, session.settings.seaLevel, 0.001);
        Settings loaded = SettingsManager.getInstance().loadSettings(session.user);
        assertEquals(123.4, loaded.altitude, 0.001);
    }

    @Test
    public void currentTrackIsReadBackThinnedByTheStep() {
        CurrentWorkoutManager current = CurrentWorkoutManager.getInstance(context);
        for (int i = 1; i <= 12; i++) {
            // Twelve points with heart rates 101 to 112.
            current.addTrackPoint(i, 100 + i, 0, null, 10.0);
        }
        // The test expects this call to give step 2 for these twelve points; with step 2 every
        // second point is kept, starting at the second: 102, 104, ... 112.
        SpeedHeartRateInfo info = current.getSpeedHeartRateInfo(60);
        assertEquals(2, info.step);
        assertEquals(Arrays.asList(102, 104, 106, 108, 110, 112), info.heartRates);
        // Deleting the current record empties the current_track table.
        current.deleteCurrentRecord();
        assertEquals(0, rows("current_track"));
    }

    @Test
    public void runIsStoredWithItsTrackAndItsPointsAreFoundByTime() {
        Date start = new Date(1700000000000L);
        Date end = new Date(start.getTime() + 20000);
        // addRunEntry returns the new run's id, used below as the key of its track rows.
        int runID = RunManager.getInstance().addRunEntry(start, end, 0, 20, 0, 30, 1200, 50, 80, 120, 160, 140, 10, 1, session.user.userID);
        assertTrue(runID > 0);
        // Speeds, heart rates and the other series are stored as comma-separated strings, one
        // value per sample.
        RunManager.getInstance().addTrackDataS(runID, 5, "8.00,9.00", "140,150", "0,0", "", "");
        Cursor c = db().rawQuery("SELECT hr_record FROM track_data WHERE run_id = ?", new String[]{"" + runID});
        assertTrue(c.moveToFirst());
        assertEquals("140,150", c.getString(0));
        c.close();

        List<GpsTrackPoint> points = new ArrayList<GpsTrackPoint>();
        points.add(new GpsTrackPoint(new Date(start.getTime() + 5000), 8, 140, 0, new Location("")));
        points.add(new GpsTrackPoint(new Date(start.getTime() + 10000), 9, 150, 0, new Location("")));
        RunManager.getInstance().addTempTrackPointsS(points);
        // 7 s after the start falls between the points at 5 s and 10 s and gives the one at 5 s
        // (140).
        assertEquals(140, RunManager.getInstance().getTempTrackPointS(new Date(start.getTime() + 7000)).heartRate);
        // A time past the last point gives the last point (150).
        assertEquals(150, RunManager.getInstance().getTempTrackPointS(end).heartRate);
        // A time before the first point gives the first point (140).
        assertEquals(140, RunManager.getInstance().getTempTrackPointS(start).heartRate);
    }

    @Test
    public void clearDatabaseEmptiesTheTables() {
        BatteryRecordManager.getInstance().save(new Date(), 50);
        // Clearing empties every checked table, the user and settings rows included.
        GoUpDB.getInstance(context).clearDatabase();
        assertEquals(0, rows("battery_record"));
        assertEquals(0, rows("settings"));
        assertEquals(0, rows("user"));
    }

    @Test
    public void databaseIsCopiedToTheRemovableCardAndBack() {
        // The pom points SECONDARY_STORAGE, the card's variable, at target/sdcard.
        GoUpDB goUpDB = GoUpDB.getInstance(context);
        // Returns the card's directory path.
        String card = goUpDB.isRemovableSDCardAvailable();
        assertTrue(new File(card).mkdirs() || new File(card).isDirectory());
        goUpDB.copyDataBase2SDCard();
        assertTrue(new File(card, "goUp.sqlite").exists());

        // Clearing and closing before copying back means the settings row can only return from the
        // card's copy; closing also releases the database file before it is replaced.
        goUpDB.clearDatabase();
        goUpDB.close();
        goUpDB.copyDataBase2Phone();
        // Opening again reads the copied file, which still had the settings row.
        assertEquals(1, rows("settings"));
    }

    @Test
    public void hostLocationTakesTheNetworkFixes() {
        // The platform must report a GPS feature and an enabled network provider before the
        // manager is started.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        int[] told = {0};
        HostLocationManager.getInstance().addListener(() -> told[0]++);
        HostLocationManager.getInstance().start();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAltitude(35);
        shadowOf(lm).simulateLocation(fix);
        // Runs the queued location callback so the manager and its listener see the fix.
        App.idle();
        assertEquals(48.85, HostLocationManager.getInstance().getX(), 1e-9);
        assertEquals(2.35, HostLocationManager.getInstance().getY(), 1e-9);
        assertEquals(35, HostLocationManager.getInstance().getAltitude(), 1e-9);
        // One fix calls the listener once.
        assertEquals(1, told[0]);
    }

    @Test
    public void runInfoGivesItsFieldsAsJson() throws Exception {
        Date start = new Date(1700000000000L);
        RunInfo run = new RunInfo(start, new Date(start.getTime() + 3661000), 6, 5.5f, 3661, 0, 300, 6000, 10.456f, 15f, 170, 150, 100, 50, 60, 1);
        JSONObject json = run.toJson();
        // The end is 3661000 ms after the start, so the exercise time reads 01:01:01.000.
        assertEquals("01:01:01.000", json.getString("T_RunExTime"));
        assertEquals("300", json.getString("T_RunCal"));
        // The speed is formatted with two decimals under the default locale, so the expected
        // string is built the same way.
        assertEquals(String.format("%.2f", 10.456f), json.getString("T_RunAvgSpeed"));
        assertNotNull(json.getString("T_RunStartTime"));
        // With these arguments the average heart rate field is an empty string.
        assertEquals("", json.getString("T_RunAvgHR"));
    }
}
