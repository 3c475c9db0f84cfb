/*
 * Checks Sync with a simulated heart-rate band in Bluetooth range. It covers Bluetooth being off,
 * no band found, a refused connection, rates moving the workout figures, relinks timing out, and a
 * remembered band reconnecting. The main looper is paused, so seconds advances its clock to let
 * scans, timeouts and relinks happen. syncAndPickTheBand runs the user's path from the Sync button
 * to a chosen band, and SettingsTest uses it too. Each test resets the singletons and starts the
 * app with a new band object that is not yet in range.
 */
package com.cynerix.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.cynerix.goup.manager.DeviceManagerByHrm;
import com.cynerix.stubs.HeartRateBand;
import com.cynerix.stubs.Peripheral;
import com.cynerix.stubs.Watch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The band's address is shared with SettingsTest and AppStart, so a remembered band stays the
     * same device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private HeartRateBand band;
    private ActivityController<MainActivity> controller;
    private View root;

    @Before
    public void setUp() throws Exception {
        App.reset();
        band = new HeartRateBand(ADDRESS, "HR Band");
        controller = App.start();
        root = controller.get().getWindow().getDecorView();
    }

    /**
     * Advances the clock by n seconds plus 100 ms, so a task due exactly at n seconds still runs.
     * For example, 3 gives 3100 ms, and the long cast drops any fraction of a millisecond.
     */
    static void seconds(double n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (n * 1000) + 100));
    }

    /**
     * Reads the latest alert dialog ever shown, so an older alert is read if no new one came up.
     */
    private String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Sync, the new-device prompt, the list and the connection. */
    static void syncAndPickTheBand(View root) {
        App.click(root, R.id.sync_button);
        // Gives the scan three seconds to find the band and show the new-device prompt.
        seconds(3);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New device found", shadowOf(prompt).getTitle().toString());
        // Accepting the prompt shows the list of found devices.
        App.press(prompt, DialogInterface.BUTTON_POSITIVE);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The band stands first in the list under its advertised name.
        assertEquals("HR Band", shadowOf(list).getItems()[0].toString());
        // Picking the first item starts the connection, and the idle runs its posted steps.
        shadowOf(list).clickOnItem(0);
        App.idle();
    }

    @Test
    public void bluetoothOffShowsTheAlert() {
        // Turns off the adapter the band is reached through, which Sync must check before
        // scanning.
        shadowOf(HeartRateBand.adapter()).setEnabled(false);
        App.click(root, R.id.sync_button);
        assertEquals("Please turn on Bluetooth.", alertMessage());
    }

    /** The band dropped and left while its first rate was awaited: a new Sync runs fresh. */
    @Test
    public void noBandFoundShowsDeviceNotFound() {
        // Link to the band first, then lose it before any rate arrives.
        band.comeInRange();
        syncAndPickTheBand(root);
        band.loseLink();
        seconds(2);
        App.click(root, R.id.sync_button);
        // Integer division drops any remainder before seconds adds its 100 ms.
        seconds(DeviceManagerByHrm.SCAN_PERIOD_MS / 1000);
        assertEquals("No device found.", alertMessage());
        // After twice the link timeout no later alert has replaced it, so the earlier link attempt
        // left nothing running.
        seconds(2 * DeviceManagerByHrm.LINK_TIMEOUT_MS / 1000);
        assertEquals("No device found.", alertMessage());
    }

    /** Left while the scan had found nothing: a band found later asks no one. */
    @Test
    public void leavingDuringTheScanStopsThePrompt() {
        App.click(root, R.id.sync_button);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Destroys the activity while the scan still runs.
        controller.pause().stop().destroy();
        band.comeInRange();
        seconds(4);
        // Compares the same dialog object, which shows that no prompt was shown after the activity
        // left.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bandIsFoundConnectedAndItsRatesMoveTheWorkout() {
        band.comeInRange();
        syncAndPickTheBand(root);
        // Linking turns on the band's heart-rate notifications.
        assertTrue(band.isNotifying());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ble_icon).getVisibility());

        App.click(root, R.id.btn_start);
        // Sends three rates one second apart once the workout has started.
        for (int bpm : new int[]{120, 135, 150}) {
            band.sendHeartRate(bpm);
            seconds(1);
        }
        assertEquals("150", App.text(root, R.id.topHeartRateTextView));
        // The average is (120 + 135 + 150) / 3 = 135, and the top rate is 150.
        assertEquals("135", App.text(root, R.id.average_hr));
        assertEquals("150", App.text(root, R.id.max_hr));
        assertEquals("00:00:02", App.text(root, R.id.in_zone));
        // Calories are only checked to be above zero.
        assertTrue(Double.parseDouble(App.text(root, R.id.topCaloriesTextView)) > 0);

        App.click(root, R.id.btn_start);
        App.click(root, R.id.btn_lap);
        // Start again and then Lap reset the average to 0.
        assertEquals("0", App.text(root, R.id.average_hr));

        // The band drops out: the sign goes.
        band.loseLink();
        App.idle();
        // Dropping the link hides the Bluetooth sign again.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.ble_icon).getVisibility());
    }

    /** A band without the heart-rate service has its other notifications turned on instead. */
    @Test
    public void bandWithoutTheHeartRateServiceIsStillSetUp() {
        // An anonymous subclass whose initializer adds only the comm service with a notify
        // characteristic. It keeps the name HR Band, so the list's first item still matches.
        Peripheral commOnly = new Peripheral("00:11:22:33:44:66", "HR Band") {{
            addService(Watch.COMM_SERVICE, new UUID[]{Watch.COMM_READ}, new int[]{BluetoothGattCharacteristic.PROPERTY_NOTIFY});
        }};
        commOnly.comeInRange();
        syncAndPickTheBand(root);
        // With no heart-rate service, the comm read characteristic notifies instead.
        assertTrue(commOnly.isNotifying(Watch.COMM_READ));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ble_icon).getVisibility());
    }

    @Test
    public void refusedConnectionShowsConnectFailed() {
        band.comeInRange();
        // The band is in range but turns connection attempts away.
        band.refuseConnections();
        syncAndPickTheBand(root);
        assertEquals("Connection failed.", alertMessage());
        assertFalse(DeviceManagerByHrm.getInstance().isConnected());
        // The first GATT opened to the band is closed after the failure.
        assertTrue(shadowOf(shadowOf(band.getDevice()).getBluetoothGatts().get(0)).isClosed());
    }

    /** A band that sends no rate, and drops during a relink: two relinks, then the failure alert. */
    @Test
    public void silentBandTimesOutAfterTwoRelinks() {
        band.comeInRange();
        syncAndPickTheBand(root);
        // One link timeout passes with no rate, and then the band drops.
        seconds(DeviceManagerByHrm.LINK_TIMEOUT_MS / 1000);
        band.loseLink();
        App.idle();
        seconds(DeviceManagerByHrm.LINK_TIMEOUT_MS / 1000);
        // Checked by inequality, so any other alert, or an earlier one, passes here.
        assertFalse("Data sync failed.".equals(alertMessage()));
        seconds(DeviceManagerByHrm.LINK_TIMEOUT_MS / 1000);
        // The failure alert shows only after a third timeout.
        assertEquals("Data sync failed.", alertMessage());
    }

    /** The band connected before is connected again on Sync with no prompt and no list. */
    @Test
    public void rememberedBandReconnectsAndAConnectedOneIsOnlyRelinked() throws Exception {
        band.comeInRange();
        syncAndPickTheBand(root);
        // The first rate completes the link, after which the band is remembered.
        band.sendHeartRate(90);
        App.idle();

        // A fresh start with the singletons dropped still has the band remembered.
        App.reset();
        root = App.start().get().getWindow().getDecorView();
        App.click(root, R.id.sync_button);
        seconds(1);
        // Captured after one second, so a prompt or list shown later would differ from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        seconds(5);
        assertTrue(DeviceManagerByHrm.getInstance().isConnected());
        // No prompt and no list appeared, yet the band is connected.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ble_icon).getVisibility());

        // Sync on a connected band: no scan, only the link, which its next rate completes.
        App.click(root, R.id.sync_button);
        // On Sync with the band already connected, this next rate completes the link.
        band.sendHeartRate(95);
        App.idle();
        // The manager's heartRate field holds the latest rate.
        assertEquals(95, DeviceManagerByHrm.getInstance().heartRate);
        seconds(DeviceManagerByHrm.LINK_TIMEOUT_MS / 1000);
        // The link completed by the rate does not time out into a failure.
        assertFalse("Data sync failed.".equals(alertMessage()));
    }
}
