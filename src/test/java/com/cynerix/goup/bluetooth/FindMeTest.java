/*
 * Drives the phone's GATT server callbacks directly, as if the connected watch had written to
 * them, and checks the find-me reaction. A nonzero alert level shows the dialog, raises the alarm
 * stream to its maximum and plays the ringtone, and level zero stops the ringtone. The client, its
 * ringtone and its server are private, so the test reaches them by reflection on DeviceManager and
 * BluetoothClientManager. The control point write uses the server captured from the client, so it
 * comes before the reconnect, which closes that server.
 */
package com.cynerix.goup.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.WatchLink;
import com.cynerix.heartrate.App;
import com.cynerix.stubs.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FindMeTest {
    /**
     * Identity of the characteristic that the fake alert-level writes carry.
     */
    private static final UUID ALERT_LEVEL = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
    /**
     * Identity of the characteristic that the fake write expecting a response carries.
     */
    private static final UUID CONTROL_POINT = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");

    /** The watch writes the alert level of the phone's immediate alert service. */
    private static void watchWritesAlertLevel(BluetoothClientManager client, Watch watch, int level) {
        // Built fresh rather than taken from the server, so the callback can only tell what was
        // written by the UUID and the value.
        BluetoothGattCharacteristic alertLevel = new BluetoothGattCharacteristic(ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The arguments are request id 1, no prepared write, no response needed, offset 0, and a
        // one-byte value; the byte cast keeps the low eight bits, so level 2 sends {2}.
        client.mGattServerCallbacks.onCharacteristicWriteRequest(watch.getDevice(), 1, alertLevel, false, false, 0, new byte[]{(byte) level});
        // Runs the main-looper work the write posted, such as showing the dialog and starting the
        // ringtone, before the caller asserts.
        App.idle();
    }

    /**
     * getDeclaredField finds only fields declared on the given class, not inherited ones, and
     * throws NoSuchFieldException if the name is absent. setAccessible lets private fields be
     * read.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void alertWriteShowsTheFindMeDialogAndPlaysTheAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Links a connected watch before the write, so that the client and its GATT server exist.
        Watch watch = WatchLink.connect("M15-332", 4, new DeviceManagerListener());
        // Reads the singleton's private client field, which receives the watch's writes.
        BluetoothClientManager client = (BluetoothClientManager) field(DeviceManager.class, "client").get(DeviceManager.getInstance());

        watchWritesAlertLevel(client, watch, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your phone is here!", shadowOf(dialog).getMessage().toString());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The alert must raise the alarm stream to its maximum, not merely play at the current
        // volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Ringtone alarm = (Ringtone) field(BluetoothClientManager.class, "mRingtoneAlarm").get(client);
        assertTrue(alarm.isPlaying());

        // Level zero cancels the alert, so the same ringtone object must stop.
        watchWritesAlertLevel(client, watch, 0);
        assertFalse(alarm.isPlaying());

        // A write on the control point asks for a response, and gets it.
        BluetoothGattServer server = (BluetoothGattServer) field(BluetoothClientManager.class, "mBluetoothGattServer").get(client);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Request id 2 with responseNeeded true: the shadow records one response per sendResponse,
        // so exactly one is expected.
        client.mGattServerCallbacks.onCharacteristicWriteRequest(watch.getDevice(), 2, controlPoint, false, true, 0, new byte[]{0});
        assertEquals(1, shadowOf(server).getResponses().size());

        // Connecting again closes the local server of the link before.
        DeviceManager.getInstance().connectDevice(watch.getDevice());
        // Lets the posted reconnect work run, which tears down the earlier link.
        App.idle();
        // The server read before the reconnect is the one checked, not any new one.
        assertTrue(shadowOf(server).isClosed());
    }
}
