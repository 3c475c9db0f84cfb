/*
 * Checks UIUtils helpers under Robolectric: the progress dialog and alert shown on a started
 * MainActivity, the network checks against the shadowed ConnectivityManager, the blinking
 * percentage ring, the size spans of attributed strings and the rejection of server certificate
 * chains. Tests that change global state, such as the default time zone, put it back in a finally
 * block so later tests see the original.
 */
package com.cynerix.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {
    /**
     * PEM text parsed into an X509Certificate by the last test, which expects the check to reject
     * it.
     */
    private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIICEjCCAXugAwIBAgIUJTe25zMwacXzsdG86AP9a/5NsxQwDQYJKoZIhvcNAQEL\n"
            + "BQAwGjEYMBYGA1UEAwwPc2VsZnNpZ25lZC50ZXN0MCAXDTI2MTIxODEyNDMwOVoY\n"
            + "DzIxMjYxMTI0MTI0MzA5WjAaMRgwFgYDVQQDDA9zZWxmc2lnbmVkLnRlc3QwgZ8w\n"
            + "DQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAOfePaNkQA6fkuZzrHpaBHzNO//pA5lc\n"
            + "u2ZBdyp3O4ppyofSWBELMxIxD+BeQIV1rdgE8HoUL6JgI9qZBNuEevayYBVhYgcO\n"
            + "lPJHDLk5x8UactkrbNd5DnKiW89Sd67cSyDAOgR6ndHBxrgZwIq+m3Nj3LR+r+Y6\n"
            + "JtJHKg0hI9S1AgMBAAGjUzBRMB0GA1UdDgQWBBTVi67WkBfoR1oKlm1ErLa67s0N\n"
            + "6jAfBgNVHSMEGDAWgBTVi67WkBfoR1oKlm1ErLa67s0N6jAPBgNVHRMBAf8EBTAD\n"
            + "AQH/MA0GCSqGSIb3DQEBCwUAA4GBAMYu4ceu6Jc9QkYUFdvE9LaE71LCYoRxIUkv\n"
            + "eOFxVkmkulMzV6Mrz44cUSNS49DqwtutXTcBtQRVmVg0uBjrEzNjPUwNU0u9rGtF\n"
            + "IvzeSpxtpJ+2yMQ5iaUKXh8UHaih9HtpeSzcq95REW2Zue76PaC9f718pK2ZOFic\n"
            + "5d0eY7Ag\n"
            + "-----END CERTIFICATE-----\n";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void progressDialogAndAlert() {
        // Dialogs need a real activity window, so the activity is built through setup with the
        // startFragment extra set to the workout fragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent().putExtra("startFragment", MainActivity.WORKOUT_FRAGMENT)).setup().get();
        UIUtils.showDialog(activity, R.string.connecting);
        // The dialog is captured before hideDialog so the same object can be checked as no longer
        // showing afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        UIUtils.hideDialog();
        assertFalse(progress.isShowing());

        UIUtils.showAlert(R.string.error, R.string.device_not_found, activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's text comes from resources, so R.string.device_not_found must read "No device
        // found." and R.string.error "Error".
        assertEquals("No device found.", shadowOf(alert).getMessage().toString());
        assertEquals("Error", shadowOf(alert).getTitle().toString());
    }

    @Test
    public void networkChecks() {
        // The default shadowed ConnectivityManager reports a connected network, so the first check
        // passes before any network info is cleared.
        assertTrue(UIUtils.isNetworkConnected(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(UIUtils.isNetworkConnected(context));
        // A null context must give false rather than throw.
        assertFalse(UIUtils.isNetworkConnected(null));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(UIUtils.isWifiConnected(context));
    }

    private static int color(AnimationDrawable ring, int frame) {
        // Samples one pixel, (8, 8), so two frames can be told apart by colour; it assumes every
        // frame is a BitmapDrawable.
        return ((BitmapDrawable) ring.getFrame(frame)).getBitmap().getPixel(8, 8);
    }

    /** The ring blinks between the percentage's circle and the one below, within 0..100. */
    @Test
    public void circleBlinksBetweenTwoFrames() {
        ImageView view = new ImageView(context);
        AnimationDrawable ring = (AnimationDrawable) UIUtils.updateCircle(context, view, 37).getDrawable();
        assertEquals(2, ring.getNumberOfFrames());
        assertEquals(500, ring.getDuration(0));
        assertTrue(color(ring, 0) != color(ring, 1));

        // 150 and -5 lie outside 0..100, so both frames show the same circle, and the full ring
        // must differ from the empty one.
        AnimationDrawable full = (AnimationDrawable) UIUtils.updateCircle(context, view, 150).getDrawable();
        assertEquals(color(full, 0), color(full, 1));
        AnimationDrawable empty = (AnimationDrawable) UIUtils.updateCircle(context, view, -5).getDrawable();
        assertEquals(color(empty, 0), color(empty, 1));
        assertTrue(color(full, 0) != color(empty, 0));
    }

    private static int spanStart(Spannable text) {
        // Returns where the first RelativeSizeSpan begins, the start of the smaller part; for "72"
        // and "bpm" that is index 2, right after the number.
        return text.getSpanStart(text.getSpans(0, text.length(), RelativeSizeSpan.class)[0]);
    }

    @Test
    public void attributedStrings() {
        assertEquals(2, spanStart(UIUtils.makeAttributedString("72", "bpm")));
        Spannable sized = UIUtils.makeAttributedString("72 bpm", 20);
        // The absolute size span covers the whole text, so it ends at 6, the length of "72 bpm".
        assertEquals(6, sized.getSpanEnd(sized.getSpans(0, 6, AbsoluteSizeSpan.class)[0]));

        // Between 10 and 12 o'clock the smaller part starts one character later.
        TimeZone zone = TimeZone.getDefault();
        try {
            atLocalHour(11);
            // At 10:45AM the two-digit hour puts "AM" at index 5, while "3:45PM" puts "PM" at
            // index 4; the local clock is set to 11:30 and then 15:30 before each call.
            assertEquals(5, spanStart(UIUtils.makeAttributedString1("10:45AM", context)));
            atLocalHour(15);
            assertEquals(4, spanStart(UIUtils.makeAttributedString1("3:45PM", context)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A default time zone in which it is now half past the hour. */
    private static void atLocalHour(int hour) {
        long day = 24 * 3600 * 1000L;
        // Offset = (target time of day − current UTC time of day) mod one day, made non-negative
        // by adding a day and taking the modulus again; e.g. at 03:00 UTC (10,800,000 ms) with
        // hour 11, the target is 41,400,000 ms and the offset is 30,600,000 ms (UTC+8:30). The
        // result stays below 86,400,000, so the int cast cannot overflow.
        long offset = ((hour * 3600 * 1000L + 1800 * 1000L - System.currentTimeMillis() % day) % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    @Test
    public void serverCertificateCheckRejectsUntrustedAndEmptyChains() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes("US-ASCII")));
        // Both a one-certificate chain and an empty chain must throw; fail sits inside the try,
        // and its AssertionError is not a CertificateException, so an accepted chain is not caught
        // and fails the test.
        for (X509Certificate[] chain : new X509Certificate[][]{{cert}, {}}) {
            try {
                new UIUtils().checkServerTrusted(chain, "RSA");
                fail("accepted");
            } catch (CertificateException expected) {
                assertEquals("Certificate not valid or trusted.", expected.getMessage());
            }
        }
    }
}
