package com.cynerix.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the GPS sports watch: a plain simulated peripheral (see Peripheral) with the comm,
 * telephone, heart-rate, battery and device information services and a model number. It decodes
 * each command the app writes on the comm write characteristic and answers from its own state on
 * the comm read one: its settings (in the layout of its settings packets), altitude settings,
 * states and the runs it is given. It takes settings packets, the phone's altitude settings, start
 * and stop dates, upgrade data and phone alerts, and sends live workout, control and heart-rate
 * frames when its caller asks. A silent watch answers nothing.
 */
public class Watch extends Peripheral {
    public static final UUID COMM_SERVICE = uuid("1500"), COMM_WRITE = uuid("1530"), COMM_READ = uuid("1520");
    public static final UUID TELEPHONE_SERVICE = uuid("1600"), TELEPHONE = uuid("1650"), TELEPHONE_READ = uuid("1620");
    public static final UUID HEART_RATE_SERVICE = uuid("180d"), HEART_RATE_MEASUREMENT = uuid("2a37");
    public static final UUID BATTERY_SERVICE = uuid("180f"), BATTERY_LEVEL = uuid("2a19");
    public static final UUID DEVICE_INFO_SERVICE = uuid("180a"), MODEL_NUMBER = uuid("2a24");
    /** Upgrade chunks the app sends before it waits for the watch. */
    public static final int UPGRADE_BURST = 15;

    /** The watch's settings in the layout of its settings packets, 20 bytes a packet. */
    public final byte[] settings = new byte[100];
    /** Sea level and altitude in tenths. */
    public int seaLevel, altitude;
    public int gpsState, hrmState;
    /** The phone's alerts as the watch shows them: "SMS name: text", "EMAIL ...", ... */
    public final List<String> alerts = new ArrayList<String>();
    /** The encoding byte of the last alert: 0 plain text, 1 UTF-8, 2 GB2312. */
    public int alertEncoding = -1;
    /** The last start or stop date the app sent ("WSTA" or "WSTO"), and the vibration switch. */
    public String lastExerciseCommand;
    public int vibration = -1;
    /** Firmware bytes received and whether the last upgrade ended. */
    public int upgradeBytes;
    public boolean upgradeEnded;
    /** Refuses the next upgrade requests. */
    public boolean refuseUpgrade;

    private final int packets;
    private final List<byte[]> runFrames = new ArrayList<byte[]>();
    private boolean silent;
    private boolean upgrading;
    private int upgradeChunks;

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** packets is the number of settings packets of the watch's model. */
    public Watch(String address, String name, String model, int packets) {
        super(address, name);
        this.packets = packets;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        addService(COMM_SERVICE, new UUID[]{COMM_WRITE, COMM_READ},
                new int[]{BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, notify});
        addService(TELEPHONE_SERVICE, new UUID[]{TELEPHONE, TELEPHONE_READ},
                new int[]{BluetoothGattCharacteristic.PROPERTY_WRITE, notify});
        addService(HEART_RATE_SERVICE, new UUID[]{HEART_RATE_MEASUREMENT}, new int[]{notify});
        addService(BATTERY_SERVICE, new UUID[]{BATTERY_LEVEL}, new int[]{read});
        addService(DEVICE_INFO_SERVICE, new UUID[]{MODEL_NUMBER}, new int[]{read});
        characteristic(MODEL_NUMBER).setValue(model.getBytes(StandardCharsets.US_ASCII));
        setBattery(100);
    }

    public void setBattery(int level) {
        characteristic(BATTERY_LEVEL).setValue(new byte[]{(byte) level});
    }

    /** The watch stops answering the app. */
    public void staySilent() {
        silent = true;
    }

    // ---- stored runs ----

    private static void put(byte[] d, int index, int value, int length) {
        for (int i = 0; i < length; i++) {
            d[index + i] = (byte) (value >> (8 * i));
        }
    }

    private static void putDate(byte[] d, int index, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        byte[] fields = {(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
        System.arraycopy(fields, 0, d, index, 6);
    }

    private static byte[] frame(byte[] data, int tag1, int tag2) {
        byte[] frame = Arrays.copyOf(data, 20);
        frame[18] = (byte) tag1;
        frame[19] = (byte) tag2;
        return frame;
    }

    /**
     * Stores a run: its start, length, distance, calories, heart rates and its track, one point
     * every 5 seconds of speed in 0.1 km/h and heart rate.
     */
    public void addRun(Date start, int seconds, int distanceM, int calories, int maxHr, int avgHr, int[] speeds, int[] heartRates) {
        byte[] s = new byte[60];
        putDate(s, 0, start);
        putDate(s, 6, new Date(start.getTime() + seconds * 1000L));
        put(s, 12, seconds, 4);
        put(s, 16, distanceM * 10 / 7, 2);
        put(s, 20, distanceM, 4);
        put(s, 24, calories, 2);
        put(s, 26, distanceM * 36 / Math.max(1, seconds), 2);
        put(s, 28, Arrays.stream(speeds).max().orElse(0), 2);
        s[30] = (byte) maxHr;
        s[31] = (byte) avgHr;
        s[36] = 1;
        for (int p = 0; p < 3; p++) {
            runFrames.add(frame(Arrays.copyOfRange(s, p * 20, p * 20 + 18), p, 0xfb));
        }
        int packet = 3;
        for (int i = 0; i < speeds.length; i += 6, packet++) {
            byte[] d = new byte[18];
            Arrays.fill(d, (byte) 0xff);
            for (int j = 0; j < 6 && i + j < speeds.length; j++) {
                put(d, j * 3, speeds[i + j], 2);
                d[j * 3 + 2] = (byte) heartRates[i + j];
            }
            runFrames.add(frame(d, packet, 0xfb));
        }
    }

    // ---- what the app writes ----

    @Override
    protected void onWrite(UUID uuid, byte[] value) {
        if (silent) {
            return;
        }
        if (uuid.equals(TELEPHONE)) {
            alerts.add(decodeAlert(value));
            alertEncoding = value[1];
        } else if (uuid.equals(COMM_WRITE)) {
            onCommand(value);
        }
    }

    private void reply(byte[] frame) {
        notify(COMM_READ, frame);
    }

    private void replyTagged(String tag, int... values) {
        byte[] frame = new byte[20];
        System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 4);
        for (int i = 0; i < values.length; i++) {
            frame[4 + i] = (byte) values[i];
        }
        reply(frame);
    }

    private void onCommand(byte[] value) {
        if (upgrading && value.length == 20) {
            upgradeBytes += 20;
            if (++upgradeChunks % UPGRADE_BURST == 0) {
                replyTagged("UACK", 1);
            }
            return;
        }
        if (value.length == 20 && (value[18] & 0xff) == 0xdd && (value[19] & 0xff) == 0xdd) {
            int n = value[17];
            System.arraycopy(value, 0, settings, n * 20, 17);
            reply(frame(new byte[0], n, 0xff));
            return;
        }
        String tag = new String(value, 0, Math.min(4, value.length), StandardCharsets.US_ASCII);
        switch (tag) {
            case "GSET":
                for (int n = 0; n < packets; n++) {
                    byte[] packet = Arrays.copyOfRange(settings, n * 20, n * 20 + 20);
                    packet[17] = (byte) n;
                    packet[18] = (byte) 0xee;
                    packet[19] = (byte) 0xee;
                    reply(packet);
                }
                break;
            case "SALT":
                // The phone's sea level and altitude, taken before the reply holds them.
                seaLevel = ByteBuffer.wrap(value, 4, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                altitude = ByteBuffer.wrap(value, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            case "GALT":
                replyTagged(tag, seaLevel, seaLevel >> 8, altitude, altitude >> 8, altitude >> 16, altitude >> 24);
                break;
            case "GSTE":
                replyTagged(tag, gpsState, hrmState);
                break;
            case "GRUN":
                for (byte[] frame : runFrames) {
                    reply(frame);
                }
                byte[] end = new byte[20];
                Arrays.fill(end, (byte) 0xff);
                reply(end);
                break;
            case "WSTA":
            case "WSTO":
                lastExerciseCommand = tag;
                break;
            case "SVIB":
                vibration = value[4];
                break;
            case "UREQ":
                upgrading = !refuseUpgrade;
                upgradeEnded = false;
                upgradeBytes = 0;
                upgradeChunks = 0;
                replyTagged(tag, refuseUpgrade ? 0 : 1);
                break;
            case "UEND":
                upgrading = false;
                upgradeEnded = true;
                replyTagged(tag, 1);
                break;
            default:
                break;
        }
    }

    /** Alert, encoding, name, 0, text. */
    private static String decodeAlert(byte[] value) {
        String[] kinds = {"", "SMS", "ANALOG SMS", "EMAIL", "NEW EMAIL", "SOCIAL"};
        Charset charset = value[1] == 1 ? StandardCharsets.UTF_8 : value[1] == 2 ? Charset.forName("GB2312") : StandardCharsets.US_ASCII;
        int zero = 2;
        while (zero < value.length && value[zero] != 0) {
            zero++;
        }
        String name = new String(value, 2, zero - 2, charset);
        String text = zero < value.length ? new String(value, zero + 1, value.length - zero - 1, charset) : "";
        return kinds[value[0]] + " " + name + ": " + text;
    }

    // ---- what the watch sends on its own ----

    /** Asks the app to sync. */
    public void sendWakeUp() {
        replyTagged("WUPS");
    }

    public void sendHeartRate(int bpm) {
        notify(HEART_RATE_MEASUREMENT, new byte[]{0, (byte) bpm});
    }

    private static int bcd(int value) {
        return (value / 10) << 4 | (value % 10);
    }

    /** Degrees and minutes as BCD: degrees, then minutes to four decimals in three bytes. */
    private static void putCoordinate(byte[] d, int index, double degrees) {
        double minutes = (Math.abs(degrees) - Math.floor(Math.abs(degrees))) * 60;
        int tenThousandths = (int) Math.round(minutes * 10000);
        d[index] = (byte) bcd(tenThousandths / 10000);
        d[index + 1] = (byte) bcd(tenThousandths / 100 % 100);
        d[index + 2] = (byte) bcd(tenThousandths % 100);
    }

    /** The position and speed frame (a5 b0). */
    public void sendPosition(double latitude, double longitude, double speedKmh) {
        byte[] d = new byte[18];
        d[0] = (byte) bcd((int) Math.abs(latitude));
        putCoordinate(d, 1, latitude);
        d[4] = (byte) (latitude < 0 ? 'S' : 'N');
        int lon = (int) Math.abs(longitude);
        d[5] = (byte) bcd(lon / 100);
        d[6] = (byte) bcd(lon % 100);
        putCoordinate(d, 7, longitude);
        d[10] = (byte) (longitude < 0 ? 'W' : 'E');
        int speed = (int) Math.round(speedKmh * 10);
        d[11] = (byte) (speed >> 8);
        d[12] = (byte) speed;
        reply(frame(d, 0xa5, 0xb0));
    }

    /** The totals frame (a6 b0): distance, calories, time, speeds in 0.1 km/h and steps. */
    public void sendTotals(int distanceM, int calories, int seconds, int avgSpeed, int maxSpeed, int steps) {
        byte[] d = new byte[18];
        int cm = distanceM * 100;
        int cal = calories * 10000;
        for (int i = 0; i < 4; i++) {
            d[i] = (byte) (cm >> (24 - 8 * i));
            d[4 + i] = (byte) (cal >> (24 - 8 * i));
        }
        d[8] = (byte) (seconds / 3600);
        d[9] = (byte) (seconds / 60 % 60);
        d[10] = (byte) (seconds % 60);
        d[11] = (byte) (avgSpeed >> 8);
        d[12] = (byte) avgSpeed;
        d[13] = (byte) (maxSpeed >> 8);
        d[14] = (byte) maxSpeed;
        d[15] = (byte) (steps >> 16);
        d[16] = (byte) (steps >> 8);
        d[17] = (byte) steps;
        reply(frame(d, 0xa6, 0xb0));
    }

    /** The heart-rate frame (a7 b0): maximum, average and in-zone time. */
    public void sendHeartRates(int max, int avg, int inZoneSeconds) {
        byte[] d = {(byte) max, (byte) avg, (byte) (inZoneSeconds / 3600), (byte) (inZoneSeconds / 60 % 60), (byte) (inZoneSeconds % 60)};
        reply(frame(d, 0xa7, 0xb0));
    }

    /** The altitude frame (a8 b0): altitude in cm and slope. */
    public void sendAltitude(int altitudeCm, int slope) {
        byte[] d = new byte[18];
        put(d, 13, altitudeCm, 4);
        d[17] = (byte) slope;
        reply(frame(d, 0xa8, 0xb0));
    }

    /** The watch's own control (ff 00 c0 bc, then its payload): byte 17 is 0 stop, 1 start, 2 save. */
    public void sendControl(int operation) {
        byte[] d = new byte[20];
        d[0] = (byte) 0xff;
        d[2] = (byte) 0xc0;
        d[3] = (byte) 0xbc;
        d[17] = (byte) operation;
        reply(d);
    }
}
