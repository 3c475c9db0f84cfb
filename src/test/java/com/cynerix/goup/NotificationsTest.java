/*
 * Checks that text messages and app notifications reach a connected watch as alerts. Each test
 * connects a watch of one model, turns vibration on and registers PhoneData as the contacts
 * provider, whose number and name are set afterwards. An SMS is delivered as a platform
 * SMS_RECEIVED broadcast built from a hand-made PDU, an app notification as a broadcast to
 * NotificationListener; both need the looper idled before the watch's alerts are read. The model
 * decides the text encoding and whether text is sent at all.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cynerix.goup.listener.NotificationListener;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.NotificationInfo;
import com.cynerix.heartrate.App;
import com.cynerix.stubs.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Watch watch;

    /** The phone's contacts (one number with a name) and its SMS inbox (one message). */
    public static class PhoneData extends ContentProvider {
        /**
         * Static because Robolectric makes the provider instance; the test sets these after
         * registering it.
         */
        static String number, name;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getAuthority().equals("sms")) {
                MatrixCursor inbox = new MatrixCursor(new String[]{"address", "body"});
                inbox.addRow(new Object[]{number, "Call me"});
                return inbox;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals(number)) {
                contacts.addRow(new Object[]{name});
            }
            return contacts;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void connect(String model) throws Exception {
        // Vibration is turned on because with it off no alert is sent, as
        // nothingIsSentWithVibrationOffOrSmsAlertsOff checks.
        watch = WatchLink.connect(model, 4, new DeviceManagerListener());
        Session.getInstance().settings.vibrationOn = true;
        // Registered under the contacts authority so the sender's number resolves to a name.
        Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
        PhoneData.number = "+15551234567";
        PhoneData.name = "Alice 张";
    }

    /** A GSM SMS-DELIVER PDU of a UCS-2 text. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // No service-centre address, then the first octet of the message.
        out.write(0);
        out.write(0x04);
        // The address length counts digits, not bytes: 11 for "+15551234567".
        out.write(digits.length());
        // The type of number depends only on whether the number had a plus.
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two per byte with each pair swapped, padding an odd count with F:
        // "15551234567F" gives 0x51, 0x55, ... 0xF7.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0);
        // Protocol identifier 0, then the data coding scheme for UCS-2, which matches the UTF-16BE
        // bytes below.
        out.write(0x08);
        byte[] time = {0x42, 0x10, (byte) 0x81, 0x21, 0x43, 0x65, 0x00};
        out.write(time, 0, time.length);
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // The user data length for UCS-2 counts bytes: "On my way" gives 9 chars, 18 bytes.
        out.write(ud.length);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    private void receiveSms(String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The platform's SMS broadcast carries its PDUs in "pdus" and names their format in
        // "format".
        sms.putExtra("pdus", new Object[]{pdu(from, text)});
        sms.putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        App.idle();
    }

    private void notification(String app, String title) {
        // The intent goes straight to the listener class, carrying the package in "application"
        // and the title in "android.title".
        context.sendBroadcast(new Intent(context, NotificationListener.class).putExtra("application", app).putExtra("android.title", title));
        App.idle();
    }

    @Test
    public void smsReachesAUtf8WatchWithItsSenderAndALongBodyCut() throws Exception {
        connect("M15-332");
        receiveSms("+15551234567", "Rendez-vous à la gare demain matin, à huit heures");
        receiveSms("+15550000000", "On my way");
        assertEquals(2, watch.alerts.size());
        assertEquals("SMS Alice 张: Rendez-vous à la gare demain ...", watch.alerts.get(0));
        // An unknown sender gets an empty name, hence "SMS : ".
        assertEquals("SMS : On my way", watch.alerts.get(1));
    }

    @Test
    public void smsAndAppAlertsReachAGb2312Watch() throws Exception {
        connect("M14-690D");
        receiveSms("+15551234567", "晚上见");
        assertEquals("SMS Alice 张: 晚上见", watch.alerts.get(0));
        notification("com.google.android.apps.messaging", "会议改到周五");
        assertEquals("SOCIAL SMS: 会议改到周五", watch.alerts.get(1));
        // The M14-690D model takes its alerts in the GB2312 encoding, which the watch reports as
        // 2.
        assertEquals(2, watch.alertEncoding);
    }

    @Test
    public void nothingIsSentWithVibrationOffOrSmsAlertsOff() throws Exception {
        connect("M15-332");
        Session.getInstance().settings.vibrationOn = false;
        receiveSms("+15551234567", "One");
        Session.getInstance().settings.vibrationOn = true;
        // With SMS alerts set OFF, the second message is dropped although vibration is on again.
        Session.getInstance().notificationInfo.setDBWithType(NotificationInfo.NotificationType.SMS, NotificationInfo.NotificationMode.OFF);
        receiveSms("+15551234567", "Two");
        assertTrue(watch.alerts.isEmpty());
    }

    @Test
    public void appNotificationsAreSentByTheirKind() throws Exception {
        connect("M15-332");
        notification("com.google.android.gm", "Meeting at noon");
        notification("com.google.android.apps.messaging", "Bob");
        notification("com.cynerix.heartrate", "Own");
        notification("com.example.game", "Level up");
        // The platform's messaging app: the newest inbox message is sent as an SMS.
        Robolectric.setupContentProvider(PhoneData.class, "sms");
        notification("com.android.mms", "1 new message");
        // The app's own package and the unknown game give no alert, so three of the five
        // notifications arrive.
        assertEquals(3, watch.alerts.size());
        assertEquals("NEW EMAIL EMAIL: Meeting at noon", watch.alerts.get(0));
        assertEquals("SOCIAL SMS: Bob", watch.alerts.get(1));
        assertEquals("SMS Alice 张: Call me", watch.alerts.get(2));
    }

    /** An analog watch gets the SMS sign without text, and its own email sign. */
    @Test
    public void analogWatchGetsSignsWithoutText() throws Exception {
        connect("M15-626");
        receiveSms("+15551234567", "Hello");
        notification("com.google.android.gm", "Meeting at noon");
        assertEquals(2, watch.alerts.size());
        assertEquals("ANALOG SMS : ", watch.alerts.get(0));
        assertEquals("EMAIL : ", watch.alerts.get(1));
    }
}
