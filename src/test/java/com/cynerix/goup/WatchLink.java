/*
 * Brings up a fresh library and connects one simulated watch of the given model and settings
 * packet count, returning it for the test to drive. The order matters: reset, session set-up,
 * watch in range, then scan, wait, connect and idle. idleFor advances the main looper by virtual
 * time, which is how queued scans and replies run.
 */
package com.cynerix.goup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.heartrate.App;
import com.cynerix.stubs.PhoneSounds;
import com.cynerix.stubs.Watch;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Test helper: a fresh library with its Session set up and a watch stand-in of the given model
 * found and connected through DeviceManager.
 */
public final class WatchLink {

    public static Watch connect(String model, int packets, DeviceManagerListener listener) throws Exception {
        // Clears the state of earlier tests before the session is set up again.
        App.reset();
        PhoneSounds.install();
        Session.getInstance().setUp(RuntimeEnvironment.getApplication());
        Watch watch = new Watch("00:AA:BB:CC:DD:EE", "GoUp Watch", model, packets);
        watch.comeInRange();
        DeviceManager manager = DeviceManager.getInstance();
        manager.setListener(listener);
        manager.discoverAll(false);
        // 1100 ms of looper time lets the scan report the watch before the device list is read.
        idleFor(1100);
        // The first device found is the watch just put in range; get(0) throws if the scan found
        // none.
        manager.connectDevice(manager.getDeviceList().get(0));
        // Runs the queued connection and service discovery before returning.
        App.idle();
        return watch;
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
