/*
 * Transfers a file to a connected device through the shared DeviceManager. startUpgrade registers
 * an internal DeviceManagerListener and asks the device to accept an upgrade, and the device's
 * callbacks then start, resume, end or abort the transfer. Sending runs as a Runnable on a Handler
 * that reads the file in 20-byte packets and sends up to 15 per burst, 63 ms apart, then waits for
 * onSendUpgrade before the next burst. The public calls, the callbacks and the runnable share
 * bytesSent, totalBytes, sentCount, file and state. The class is also an X509TrustManager that
 * checks server chains against the platform's default trust store.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UpgradeManager implements X509TrustManager {
    public static final String TAG = "UpgradeManager";

    /**
     * SENDING from startUpgrade until onEndUpgrade, a refused request, a timeout or cancelUpgrade
     * sets it back to IDLE.
     */
    public State state;

    private Context context;
    private UpgradeManagerListener listener;

    /**
     * File offset of the next packet, and the resume point passed back into beginSendFile when the
     * device asks for the next burst.
     */
    private int bytesSent = 0;
    /**
     * File length taken from available() only when a run starts at offset 0, then kept across
     * bursts as the divisor for progress.
     */
    private long totalBytes = 0;
    private File file;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton, so
     * upgradeRunnable and its file reads run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Packets sent in the current burst; beginSendFile resets it to 0 so each burst stops after
     * MAX_COUNT packets.
     */
    private int sentCount = 0;

    public enum State {
        IDLE,
        SENDING
    }

    /**
     * Handles device events while an upgrade is registered; each ending here sets the
     * DeviceManager listener back to null and state to IDLE.
     */
    private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
        @Override
        public void onDeviceTimeout() {
            DeviceManager.getInstance().setListener(null);
            state = State.IDLE;
            if (listener != null) {
                // cancelUpgrade removes any queued runnable so no packet follows the timeout; it
                // and onFinish(false) run only when a listener is set.
                cancelUpgrade();
                listener.onFinish(false);
            }
        }

        @Override
        public void onSendUpgrade() {
            if (listener != null) {
                // Resumes from the stored offset with a fresh burst count, e.g. after 15 packets
                // of 20 bytes the next burst starts at byte 300.
                beginSendFile(bytesSent);
            }
        }

        @Override
        public void onEndUpgrade(boolean success) {
            DeviceManager.getInstance().setListener(null);
            state = State.IDLE;

            if (listener != null) {
                listener.onFinish(success);
            }
        }

        @Override
        public void onRequestUpgrade(boolean success) {
            if (success) {
                // Offset 0 also makes the runnable capture totalBytes on its first packet.
                beginSendFile(0);
            } else {
                DeviceManager.getInstance().setListener(null);
                state = State.IDLE;
                if (listener != null) {
                    listener.onFinish(false);
                }
            }
        }
    };

    private static UpgradeManager instance;

    public static synchronized UpgradeManager getInstance() {
        if (instance == null)
            instance = new UpgradeManager();
        return instance;
    }

    public void setUp(Context context) {
        this.context = context;
    }

    public void setListener(UpgradeManagerListener listener) {
        this.listener = listener;
    }

    public UpgradeManager() {
    }

    /**
     * The counters, state and listener are set before requestUpgrade so the device's reply reaches
     * deviceManagerListener with a fresh transfer.
     */
    public void startUpgrade(File file) {
        this.file = file;
        bytesSent = 0;
        sentCount = 0;
        state = State.SENDING;

        DeviceManager.getInstance().setListener(deviceManagerListener);
        DeviceManager.getInstance().requestUpgrade();
    }

    /**
     * Stops only the local side: removes a queued runnable and clears progress and file, but
     * leaves the DeviceManager listener registered and tells the device nothing.
     */
    public void cancelUpgrade() {
        handler.removeCallbacks(upgradeRunnable);

        state = State.IDLE;
        bytesSent = 0;
        sentCount = 0;
        file = null;
    }

    private void beginSendFile(int bytesSent) {
        this.bytesSent = bytesSent;
        sentCount = 0;

        handler.post(upgradeRunnable);
    }

    private Runnable upgradeRunnable = new Runnable() {
        @Override
        public void run() {
            DLog.e(TAG, "run");
            int MAX_COUNT = 15;
            int INTERVALS = 63;
            String filename = file.toString();
            InputStream inputStream = null;

            try {
                // A new buffer is filled with 0xFF on each run, so a short final read goes out
                // padded, e.g. a 5-byte tail is sent as 5 data bytes plus 15 bytes of 0xFF.
                byte[] bytes = new byte[20];
                Arrays.fill(bytes, (byte) 0xFF);
                int bytesRead;

                inputStream = new FileInputStream(filename);

                if (bytesSent == 0) {
                    totalBytes = inputStream.available();
                }
                // Reopening the file and skipping to bytesSent on each run lets any burst resume
                // at an offset without keeping a stream open between posts.
                inputStream.skip(bytesSent);
                if ((bytesRead = inputStream.read(bytes)) != -1) {
                    DeviceManager.getInstance().sendUpgrade(bytes);

                    bytesSent += bytesRead;
                    sentCount++;
                    // For a 1000-byte file, bursts end at 300, 600 and 900 bytes (30, 60 and 90
                    // percent); the fourth burst sends 5 packets to reach 100, and its sixth run
                    // reads -1 and calls endUpgrade.
                    int progress = (int) (100 * bytesSent / totalBytes);
                    if (UpgradeManager.this.listener != null) {
                        UpgradeManager.this.listener.onUpdateProgress(progress);
                    }

                    if (sentCount < MAX_COUNT) {
                        handler.postDelayed(this, INTERVALS);
                    }

                } else {
                    // End of file tells the device the transfer is complete, and its onEndUpgrade
                    // reply reports the result.
                    DeviceManager.getInstance().endUpgrade();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // An unreadable file ends the upgrade unfinished.
                deviceManagerListener.onEndUpgrade(false);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    };

    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    /**
     * A leaf certificate outside its validity period, or an empty or null chain, becomes a
     * CertificateException before the chain goes to the platform's default trust manager for the
     * path and trust checks.
     */
    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            chain[0].checkValidity();
        } catch (Exception e) {
            throw new CertificateException("Certificate not valid or trusted.");
        }
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    // Trust manager backed by the platform's trusted CAs.
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            // Init with a null KeyStore makes the factory use the platform's default trusted CAs;
            // a new factory is built on every call.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Certificate not valid or trusted.", e);
        }
        throw new CertificateException("Certificate not valid or trusted.");
    }

    @Override public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Reads the given File in 20-byte chunks on a background thread and publishes the running
     * total, the size and the buffer for each chunk; onProgressUpdate logs them and calls
     * supportUpgrade on the session's DeviceInfo when there is one. doInBackground always returns
     * null.
     */
    private class UpgradeTask extends AsyncTask<Object, Object, Pair<User, Boolean>> {

        @Override
        protected Pair<User, Boolean> doInBackground(Object... objects) {
            // The first argument must be a File; this cast sits outside the try, so another type
            // throws ClassCastException out of doInBackground.
            File file = (File) objects[0];
            String filename = file.toString();
            InputStream inputStream = null;
            try {
                byte[] bytes = new byte[20];
                int bytesRead = 0;
                int totalBytesRead = 0;
                inputStream = new FileInputStream(filename);

                int totalSize = inputStream.available();
                while ((bytesRead = inputStream.read(bytes)) != -1) {
                    totalBytesRead += bytesRead;
                    publishProgress(totalBytesRead, totalSize, bytes);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            Integer readCount = (Integer) values[0];
            Integer totalSize = (Integer) values[1];
            byte[] bytes = (byte[]) values[2];
            DLog.e(TAG, "read:" + readCount + "total:" + totalSize);
            DLog.e(TAG, AndUtils.stringFromBytes(bytes));

            DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
            if (deviceInfo != null)
                deviceInfo.supportUpgrade();
        }
    }
}
