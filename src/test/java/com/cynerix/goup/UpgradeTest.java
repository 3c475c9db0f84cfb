/*
 * Checks firmware upgrades through UpgradeManager against a connected M14-690D watch. Each test
 * writes a 1000-byte file, sets a listener that records every progress value and finish result,
 * starts the upgrade and advances the main looper by 10 s so the bursts, the watch's replies or
 * the wait for them can run. JUnit makes a new instance per test, so both lists start empty. A
 * full send, a silent watch, a refused request and a missing file are compared by what was
 * recorded.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.UpgradeManager;
import com.cynerix.goup.manager.UpgradeManagerListener;
import com.cynerix.stubs.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final List<Integer> progress = new ArrayList<Integer>();
    private final List<Boolean> finished = new ArrayList<Boolean>();

    private void upgrade(Watch watch) throws Exception {
        File firmware = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware.bin");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            // A known 1000-byte pattern (i mod 256) whose length the watch's received count is
            // checked against.
            byte[] data = new byte[1000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            out.write(data);
        }
        UpgradeManager.getInstance().setListener(new UpgradeManagerListener() {
            @Override public void onUpdateProgress(int p) { progress.add(p); }
            @Override public void onFinish(boolean success) { finished.add(success); }
        });
        UpgradeManager.getInstance().startUpgrade(firmware);
        // Virtual looper time, long enough for the whole send or for the manager to give up on a
        // silent watch.
        WatchLink.idleFor(10000);
    }

    @Test
    public void firmwareIsSentInBurstsWithItsProgress() throws Exception {
        Watch watch = WatchLink.connect("M14-690D", 4, new DeviceManagerListener());
        upgrade(watch);
        assertEquals(List.of(true), finished);
        // Fifty progress reports rising from 2 to 100.
        assertEquals(50, progress.size());
        assertEquals(2, (int) progress.get(0));
        assertEquals(100, (int) progress.get(49));
        assertEquals(1000, watch.upgradeBytes);
        assertTrue(watch.upgradeEnded);
    }

    @Test
    public void silentWatchEndsTheUpgradeUnfinished() throws Exception {
        Watch watch = WatchLink.connect("M14-690D", 4, new DeviceManagerListener());
        watch.staySilent();
        upgrade(watch);
        assertEquals(List.of(false), finished);
        // A silent watch ends the upgrade as unfinished before any progress is reported.
        assertTrue(progress.isEmpty());
    }

    @Test
    public void refusedRequestOrUnreadableFileEndsTheUpgradeUnfinished() throws Exception {
        Watch watch = WatchLink.connect("M14-690D", 4, new DeviceManagerListener());
        watch.refuseUpgrade = true;
        upgrade(watch);
        watch.refuseUpgrade = false;
        // A missing file also ends unfinished, and afterwards the manager is back in IDLE.
        UpgradeManager.getInstance().startUpgrade(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.bin"));
        WatchLink.idleFor(10000);
        assertEquals(List.of(false, false), finished);
        assertTrue(progress.isEmpty());
        assertEquals(UpgradeManager.State.IDLE, UpgradeManager.getInstance().state);
    }
}
