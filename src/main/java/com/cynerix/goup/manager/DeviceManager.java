/*
 * Drives the watch over BluetoothClientManager, reusing the band manager's scan results, listener,
 * context and main-thread handler, so setUp must have given a context before connectDevice. After
 * the link is up, service discovery leads to a model-number read, and only then is
 * onServiceDiscover reported; the model's support flags later pick the text encoding of
 * notifications. makeDataLink queues the sync commands on BLEService, which writes through write
 * and reports each finished command to onCommandFinished, where results are saved and further
 * commands chained. Each comm frame is first checked as an upgrade reply and otherwise handed to
 * BLEService.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.bluetooth.BluetoothClientManager;
import com.cynerix.goup.bluetooth.BluetoothClientManagerCallbacks;
import com.cynerix.goup.listener.WorkoutManagerListener;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.NotificationInfo.NotificationType;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * The watch: found and connected as DeviceManagerByHrm does the band, but through
 * BluetoothClientManager. Once connected it reads the model number into deviceInfo, runs the watch's
 * commands through BLEService and sends the phone's notifications on the telephone characteristic.
 */
public class DeviceManager extends DeviceManagerByHrm implements BluetoothClientManagerCallbacks, BLEService.Link {
    public static final String TAG = "DeviceManager";
    /** How long the watch has to answer an upgrade step. */
    public static final long UPGRADE_TIMEOUT_MS = 5000;

    /** Packet tags of what is written to the watch outside a command's request. */
    public static final byte SETTINGS_PACKET = (byte) 0xdd;
    /**
     * tagged copies exactly four bytes of a tag, so each of these must be four ASCII letters; a
     * shorter one would throw.
     */
    public static final String START_EXERCISE = "WSTA", STOP_EXERCISE = "WSTO", VIBRATION = "SVIB";
    public static final String REQUEST_UPGRADE = "UREQ", UPGRADE_READY = "UACK", END_UPGRADE = "UEND";
    /** First byte of a telephone write: what the alert is. */
    public static final byte ALERT_SMS = 1, ALERT_ANALOG_SMS = 2, ALERT_EMAIL = 3, ALERT_NEW_EMAIL = 4, ALERT_SOCIAL = 5;
    /** Second byte of a telephone write: how its text is encoded. */
    public static final byte TEXT_ASCII = 0, TEXT_UTF8 = 1, TEXT_GB2312 = 2;

    /**
     * A singleton of its own, apart from DeviceManagerByHrm.getInstance, which still returns the
     * band manager.
     */
    private static DeviceManager instance;

    /**
     * Null until onModelNoRead builds it and again after each connectDevice; while null,
     * notifications fall back to ASCII.
     */
    public DeviceInfo deviceInfo;

    private BluetoothClientManager client;
    /**
     * Built with this as its Link, so its writes reach write below and its finished commands and
     * timeouts reach onCommandFinished and onTimeout.
     */
    private final BLEService bleService = new BLEService(this);
    private WorkoutManagerListener hrListener;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        stopDiscover();
        if (client != null) {
            // Only one watch GATT is kept; the old one is closed before a new client replaces it.
            client.closeBluetoothGatt();
        }
        this.device = device;
        deviceInfo = null;
        // Drops queued commands and the pending command timeout, so frames from the new watch
        // never reach a handler started for the old one.
        bleService.cancel();
        client = new BluetoothClientManager(context);
        // The find-me text is the app's string resource of that name.
        int findMe = context.getResources().getIdentifier("find_me", "string", context.getPackageName());
        // getIdentifier gives 0 when the app has no such resource, and the client is then given no
        // find-me text.
        if (findMe != 0) {
            client.setFindMeString(context.getString(findMe));
        }
        client.setGattCallbacks(this);
        client.connect(context, device);
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected(device);
    }

    /**
     * Brings the watch's data into the Session and goUp.sqlite: the packet count, all settings, the
     * altitude settings, the states and the stored runs; onDeviceLink when the runs are in.
     */
    @Override
    public void makeDataLink() {
        // BLEService runs these one at a time in this order, the first at once if nothing runs; a
        // command timeout clears the queue, so the rest are dropped and onDeviceTimeout comes
        // instead of onDeviceLink.
        bleService.send(BLEService.Command.GET_SETTINGS);
        bleService.send(BLEService.Command.GET_ALL_SETTINGS);
        bleService.send(BLEService.Command.GET_ALTI_SETTINGS);
        bleService.send(BLEService.Command.GET_STATES);
        bleService.send(BLEService.Command.GET_ALL_DAY);
    }

    /** Writes settings packet n of the Session's settings; SetSettingsHandler asks for the next. */
    public void setSettings(int n) {
        // The whole 100-byte layout is rebuilt from the Session for each packet, so n must be 0 to
        // 4; an n of 5 or more reads past its end and throws.
        byte[] all = settingsBytes(Session.getInstance().settings, Session.getInstance().user);
        byte[] packet = new byte[20];
        // Only the first 17 bytes of each 20-byte segment are sent, and the last three slots carry
        // the index and two tag bytes: n 1 sends layout bytes 20 to 36, then 1, 0xdd, 0xdd.
        System.arraycopy(all, n * 20, packet, 0, 17);
        packet[17] = (byte) n;
        packet[18] = SETTINGS_PACKET;
        packet[19] = SETTINGS_PACKET;
        // Starts SET_SETTINGS with this packet unless it is already the running command, and
        // restarts the command timeout.
        bleService.write(BLEService.Command.SET_SETTINGS, packet);
    }

    /** The layout SettingsManager.parseAllSettingsData reads, in five 20-byte packets. */
    private static byte[] settingsBytes(Settings s, User u) {
        // Bytes not set below stay zero.
        byte[] d = new byte[100];
        d[6] = (byte) (s.timeFormat == null ? 0 : s.timeFormat.ordinal());
        d[7] = (byte) s.display;
        d[8] = (byte) s.distanceUnit.ordinal();
        // FEMALE is sent as 0, any other gender as 1.
        d[9] = (byte) (u.gender == User.Gender.FEMALE ? 0 : 1);
        d[10] = (byte) u.deviceAge;
        d[11] = (byte) u.height;
        // Weight as 16 bits, low byte first: 300 gives 44, then 1.
        d[12] = (byte) u.weight;
        d[13] = (byte) (u.weight >> 8);
        d[14] = (byte) (s.idleTimeOn ? 1 : 0);
        // For the top three bits, set means off: sleepAuto other than 1 sets 0x80, alarm off 0x40
        // and vibration off 0x20, while DDMM sets 0x10. sleepAuto 1, alarm on, vibration off and
        // DDMM give 0x30.
        d[20] = (byte) ((s.sleepAuto == 1 ? 0 : 0x80) | (s.alarmOn ? 0 : 0x40) | (s.vibrationOn ? 0 : 0x20)
                | (s.dateFormat == Settings.DateFormat.FORMAT_DDMM ? 0x10 : 0));
        putTime(d, 21, s.timeToBed);
        putTime(d, 23, s.wakeUpTime);
        // window is in seconds and sent as minutes: 1800 gives 30.
        d[25] = (byte) (s.window / 60);
        putTime(d, 26, s.goalSleep);
        // 24 bits, low byte first: 10000 steps (0x2710) gives 0x10, 0x27, 0.
        d[28] = (byte) s.goalSteps;
        d[29] = (byte) (s.goalSteps >> 8);
        d[30] = (byte) (s.goalSteps >> 16);
        d[31] = (byte) s.goalCalories;
        d[32] = (byte) (s.goalCalories >> 8);
        putTime(d, 33, s.idleTime);
        d[40] = (byte) (s.hourlyAlertOn ? 1 : 0);
        putTime(d, 41, s.phoneAlertStartTime);
        putTime(d, 43, s.phoneAlertEndTime);
        d[48] = (byte) (s.location == null ? 0 : s.location.ordinal());
        // The distance goal is truncated to whole metres, low byte first.
        d[50] = (byte) (int) s.goalDailyDistanceM;
        d[51] = (byte) ((int) s.goalDailyDistanceM >> 8);
        int language = s.language == null ? 0 : s.language.ordinal();
        d[52] = (byte) language;
        d[53] = (byte) (s.camera ? 2 : 0);
        // The same language value is written at both 52 and 72.
        d[72] = (byte) language;
        d[73] = (byte) (s.autoLap == null ? Settings.AutoLap.DISTANCE_1KM.ordinal() : s.autoLap.ordinal());
        d[74] = (byte) (s.showFaceOn ? 0 : 1);
        d[76] = (byte) s.temperatureUnit;
        // Clock in GMT, unlike dateBytes, which uses the app's time zone; the year is sent as its
        // offset from 2000 and the month made 1-based, as Calendar months start at 0.
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        c.setTime(s.gmtDate);
        d[80] = (byte) (c.get(Calendar.YEAR) - 2000);
        d[81] = (byte) (c.get(Calendar.MONTH) + 1);
        d[82] = (byte) c.get(Calendar.DAY_OF_MONTH);
        d[83] = (byte) c.get(Calendar.HOUR_OF_DAY);
        d[84] = (byte) c.get(Calendar.MINUTE);
        d[85] = (byte) c.get(Calendar.SECOND);
        return d;
    }

    /** Seconds of the day as hour and minute. */
    private static void putTime(byte[] d, int index, long seconds) {
        // Hours and minutes of a seconds count: 27000 gives 7 and 30.
        d[index] = (byte) (seconds / 3600);
        d[index + 1] = (byte) (seconds / 60 % 60);
    }

    private static byte[] tagged(String tag, byte... payload) {
        // Tag in bytes 0 to 3 and payload after it, so a tag with six date bytes makes 10 bytes.
        byte[] data = new byte[4 + payload.length];
        System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, data, 0, 4);
        System.arraycopy(payload, 0, data, 4, payload.length);
        return data;
    }

    private static byte[] dateBytes(Date date) {
        Calendar c = Calendar.getInstance(Session.getInstance().appTimeZone);
        // A null date stands for now.
        c.setTime(date == null ? new Date() : date);
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    public void wristbandStartExercise(Date startTime) {
        // Written straight to the client, outside BLEService, so no handler reads the reply and no
        // command timeout runs.
        write(tagged(START_EXERCISE, dateBytes(startTime)));
    }

    public void wristbandStopExerciseWithDate(Date endTime) {
        write(tagged(STOP_EXERCISE, dateBytes(endTime)));
    }

    public void sendSW2VibrationControl() {
        Settings settings = Session.getInstance().settings;
        // 1 only when the Session has settings and vibration is on, else 0.
        write(tagged(VIBRATION, (byte) (settings != null && settings.vibrationOn ? 1 : 0)));
    }

    /** Heart-rate packets of the watch's HRM go to this listener too. */
    public void setHrListenter(WorkoutManagerListener listener) {
        // Called as well as the DeviceManagerListener on each heart-rate packet.
        hrListener = listener;
    }

    public void getBatteryLevel() {
        if (client != null) {
            client.readBatteryLevel();
        }
    }

    // ---- phone notifications, on the telephone characteristic: alert, encoding, name, 0, text ----

    private void sendAlert(byte alert, byte encoding, String name, String text, Charset charset) {
        // A null name or text becomes empty, so the zero separator is still written.
        byte[] nameBytes = (name == null ? "" : name).getBytes(charset);
        byte[] textBytes = (text == null ? "" : text).getBytes(charset);
        // The new array leaves a zero byte between name and text: ALERT_SMS, ASCII, "Al", "Hi"
        // gives 1, 0, 'A', 'l', 0, 'H', 'i', seven bytes.
        byte[] data = new byte[3 + nameBytes.length + textBytes.length];
        data[0] = alert;
        data[1] = encoding;
        System.arraycopy(nameBytes, 0, data, 2, nameBytes.length);
        System.arraycopy(textBytes, 0, data, 3 + nameBytes.length, textBytes.length);
        // Without a client the bytes are built and not sent.
        if (client != null) {
            client.sendTelephone(data);
        }
    }

    public void sendMessage(String name, String body) {
        sendAlert(ALERT_SMS, TEXT_ASCII, name, body, StandardCharsets.US_ASCII);
    }

    public void sendMessageUTF8(String name, String body) {
        sendAlert(ALERT_SMS, TEXT_UTF8, name, body, StandardCharsets.UTF_8);
    }

    public void sendMessageGB2312(String name, String body) {
        sendAlert(ALERT_SMS, TEXT_GB2312, name, body, Charset.forName("GB2312"));
    }

    public void sendAnalogSms() {
        sendAlert(ALERT_ANALOG_SMS, TEXT_ASCII, null, null, StandardCharsets.US_ASCII);
    }

    public void sendEmail() {
        sendAlert(ALERT_EMAIL, TEXT_ASCII, null, null, StandardCharsets.US_ASCII);
    }

    public void sendNewEmail(NotificationType type, String title) {
        // The notification type's enum name goes where a sender name would.
        sendAlert(ALERT_NEW_EMAIL, type.name(), title);
    }

    public void sendSocial(NotificationType type, String title) {
        sendAlert(ALERT_SOCIAL, type.name(), title);
    }

    /** In the watch's encoding, picked as for an SMS: UTF-8, else GB2312, else plain text. */
    private void sendAlert(byte alert, String name, String text) {
        // Until the model number is read deviceInfo is null, so ASCII is used.
        if (deviceInfo != null && deviceInfo.supportUTF8()) {
            sendAlert(alert, TEXT_UTF8, name, text, StandardCharsets.UTF_8);
        } else if (deviceInfo != null && deviceInfo.supportGB2312()) {
            sendAlert(alert, TEXT_GB2312, name, text, Charset.forName("GB2312"));
        } else {
            sendAlert(alert, TEXT_ASCII, name, text, StandardCharsets.US_ASCII);
        }
    }

    // ---- firmware upgrade ----

    private final Runnable upgradeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The same event as a command timeout, so the listener cannot tell the two apart.
            listener().onDeviceTimeout();
        }
    };

    private void writeUpgrade(byte[] data) {
        write(data);
        // Each upgrade write restarts the UPGRADE_TIMEOUT_MS wait; only a matching reply in
        // handleUpgradeReply cancels it.
        handler.removeCallbacks(upgradeTimeoutRunnable);
        handler.postDelayed(upgradeTimeoutRunnable, UPGRADE_TIMEOUT_MS);
    }

    public void requestUpgrade() {
        writeUpgrade(tagged(REQUEST_UPGRADE));
    }

    /** One 20-byte chunk of the firmware file. */
    public void sendUpgrade(byte[] chunk) {
        writeUpgrade(chunk.clone());
    }

    public void endUpgrade() {
        writeUpgrade(tagged(END_UPGRADE));
    }

    /** An upgrade reply: its tag and a status byte, 1 for success. */
    private boolean handleUpgradeReply(byte[] data) {
        // Shorter frames cannot hold a tag and a status byte and go on to BLEService.
        if (data.length < 5) {
            return false;
        }
        String tag = new String(data, 0, 4, StandardCharsets.US_ASCII);
        boolean success = data[4] == 1;
        if (REQUEST_UPGRADE.equals(tag)) {
            handler.removeCallbacks(upgradeTimeoutRunnable);
            listener().onRequestUpgrade(success);
        } else if (UPGRADE_READY.equals(tag)) {
            handler.removeCallbacks(upgradeTimeoutRunnable);
            // UACK ignores the status byte.
            listener().onSendUpgrade();
        } else if (END_UPGRADE.equals(tag)) {
            handler.removeCallbacks(upgradeTimeoutRunnable);
            listener().onEndUpgrade(success);
        } else {
            // Any other tag returns false, so onNormalCommRead passes the frame to BLEService.
            return false;
        }
        return true;
    }

    // ---- BLEService.Link ----

    @Override
    public void write(byte[] data) {
        if (client != null) {
            client.sendCommand(data);
        }
    }

    @Override
    public void onCommandFinished(BLEService.Command command) {
        DeviceManagerListener l = listener();
        // Called for every finished command, including the frames the watch sends on its own.
        l.onUpdateMessage(command);
        switch (command) {
            case GET_ALL_SETTINGS:
                Session session = Session.getInstance();
                // Stores what the Session holds once the settings reply is in.
                SettingsManager.getInstance().save(session.settings, session.user);
                UserManager.getInstance().save(session.user);
                l.onAllSettingsGet(true);
                break;
            case GET_SETTINGS:
                l.onGetSettings0(true);
                break;
            case SET_SETTINGS:
                l.onSettingsSync(true);
                // Each finished settings sync queues the altitude settings behind it.
                bleService.send(BLEService.Command.SEND_ALTI_SETTINGS);
                break;
            case GET_ALTI_SETTINGS:
                l.onAltiSettingsGet(true);
                break;
            case SEND_ALTI_SETTINGS:
                l.onAltiSettingsSend(true);
                break;
            case GET_STATES:
                l.onStatesUpdate();
                break;
            case GET_ALL_DAY:
                l.onDataSync(true);
                // The last of makeDataLink's five commands, so its end reports the link as made.
                l.onDeviceLink(true, device);
                break;
            case WAKE_UP_SYNC:
                // The watch's wake-up frame queues makeDataLink's five commands.
                makeDataLink();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeout() {
        // Reached after BLEService has cleared its queue.
        listener().onDeviceTimeout();
    }

    // ---- BluetoothClientManagerCallbacks ----

    @Override
    public void onDeviceConnected() {
        // Unlike the band's version, the address is not stored in ConnectionManager.
        listener().onDeviceConnect(true, device);
    }

    @Override
    public void onDeviceDisconnected() {
        // Drops queued commands and their timeout; Session.hasHrm is left as it is.
        bleService.cancel();
        listener().onDeviceDisconected();
    }

    /** The services are ready: the model number is read next. */
    @Override
    public void onServicesDiscovered(boolean success) {
        // With a device info service, onServiceDiscover waits for onModelNoRead; without one it is
        // reported now and deviceInfo stays null.
        if (success && client.hasDeviceInfoService()) {
            client.getDeviceInfo();
        } else {
            listener().onServiceDiscover(success);
        }
    }

    @Override
    public void onModelNoRead(String model) {
        DLog.e(TAG, "model " + model);
        // Also shared through the Session; its support flags pick the encoding of notifications.
        deviceInfo = new DeviceInfo(device.getAddress(), device.getName(), model, 0, new Date(), "", "");
        Session.getInstance().deviceInfo = deviceInfo;
        listener().onServiceDiscover(true);
    }

    @Override
    public void onBatteryValueReceived(int value) {
        // Each reading is stored with the current time before the listener hears of it.
        BatteryRecordManager.getInstance().save(new Date(), value);
        listener().onBatteryLevelUpdate(value);
    }

    @Override
    public void onNormalCommRead(byte[] data) {
        // Upgrade replies are checked first, so a frame with an upgrade tag never reaches
        // BLEService.
        if (!handleUpgradeReply(data)) {
            bleService.handleData(data);
        }
    }

    @Override
    public void onHRMCommRead(byte[] data) {
        // super is not called, so heartRate and the band's link wait are not updated by watch
        // packets.
        if (hrListener != null) {
            hrListener.onUpdateHRM(true, device, data);
        }
        listener().onUpdateHRM(true, device, data);
    }

    @Override
    public void onCameraCommRead(byte[] data) {
        // The frame's bytes are not read; each frame counts as one picture request.
        listener().onReceiveTakePicture();
    }
}
