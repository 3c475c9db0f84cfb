/*
 * Runs the library end to end as a caller would, under Robolectric, and prints what it holds. It
 * sets up the Session and prints its user, settings and calibration; then it makes a simulated
 * watch, scans for and connects it through DeviceManager, and prints again. The listener links the
 * steps: once the services are found it starts the data link, whose end is reported through
 * onDeviceLink. The looper must be idled after each step, because the scan, the connection and the
 * link run as queued work on the main looper.
 */
package com.cynerix.goup;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.stubs.PhoneSounds;
import com.cynerix.stubs.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

/**
 * The library as its caller uses it, under Robolectric: sets up the Session, connects the watch
 * stand-in, runs the data link and prints what came into the Session and goUp.sqlite. Run it with
 * the README's library example command.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        PhoneSounds.install();
        Session session = Session.getInstance();
        session.setUp(context);
        System.out.println("goUp.sqlite: " + context.getDatabasePath("goUp.sqlite"));
        print(session);

        Watch watch = new Watch("00:AA:BB:CC:DD:EE", "GoUp Watch", "M15-332", 4);
        // Bytes 10, 11 and 12 of the watch settings come back as the user's age, height and weight
        // after the data link, as WatchTest checks.
        watch.settings[10] = 35;
        // 180 does not fit a signed byte and is stored as -76; the library reads it back as 180,
        // as WatchTest's height check shows.
        watch.settings[11] = (byte) 180;
        watch.settings[12] = 75;
        // The run starts one hour before now; the speed array is in tenths, so 90, 95, 100 are
        // stored as 9.00, 9.50, 10.00, as the speed record WatchTest checks shows.
        watch.addRun(new Date(System.currentTimeMillis() - 3600000), 600, 1500, 90, 160, 140,
                new int[]{90, 95, 100}, new int[]{130, 140, 150});
        watch.comeInRange();

        DeviceManager manager = DeviceManager.getInstance();
        manager.setListener(new DeviceManagerListener() {
            @Override
            public void onServiceDiscover(boolean success) {
                System.out.println("connected to " + manager.deviceInfo.model + "; data link");
                // The data link is started only after the services are found, since it needs the
                // connection they belong to.
                manager.makeDataLink();
            }

            @Override
            public void onDeviceLink(boolean success, BluetoothDevice device) {
                System.out.println("data link done");
            }
        });
        manager.discoverAll(false);
        // Two seconds of looper time let the scan report the watch before the device list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // get(0) throws if the scan found nothing, so this relies on comeInRange above.
        manager.connectDevice(manager.getDeviceList().get(0));
        // Runs all queued work: connection, service discovery and, through the listener, the whole
        // data link.
        shadowOf(Looper.getMainLooper()).idle();

        print(session);
        System.out.println("runs in goUp.sqlite: " + DatabaseUtils.queryNumEntries(GoUpDB.getInstance(context).getWritableDatabase(), "run"));
    }

    private static void print(Session session) {
        System.out.println("user " + session.user.userID + ": age " + session.user.deviceAge + ", height " + session.user.height
                + ", weight " + session.user.weight);
        System.out.println("settings: goal steps " + session.settings.goalSteps + ", goal calories " + session.settings.goalCalories
                + ", vibration " + session.settings.vibrationOn + ", alarm " + session.settings.alarmOn);
        System.out.println("calibration: walk stride " + session.calibration.walkStride + ", run stride " + session.calibration.runStride);
    }
}
