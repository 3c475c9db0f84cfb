/*
 * Drives a connected M15-332 watch through DeviceManager and checks what the library reports and
 * stores. The listener turns each callback into a string in events, so tests can check which
 * callbacks came and in what order. setUp fills known bytes into the watch settings and altitude
 * values before each test; the data link, the settings push, live frames, watch-controlled
 * workouts, the timeout and the battery reading are then checked in the session, the listener
 * events and the database. The workout samples on the wall clock, so those tests sleep in real
 * time while idling the looper.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.manager.BatteryRecordManager;
import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.DeviceManagerByHrm;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.heartrate.App;
import com.cynerix.stubs.HeartRateBand;
import com.cynerix.stubs.Watch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private Watch watch;
    private DeviceManager manager;

    /** Records the events the library reports. */
    private final DeviceManagerListener listener = new DeviceManagerListener() {
        @Override public void onServiceDiscover(boolean success) { events.add("services " + success); }
        @Override public void onAllSettingsGet(boolean success) { events.add("settings"); }
        @Override public void onAltiSettingsGet(boolean success) { events.add("alti"); }
        @Override public void onAltiSettingsSend(boolean success) { events.add("alti sent"); }
        @Override public void onStatesUpdate() { events.add("states"); }
        @Override public void onDeviceLink(boolean success, BluetoothDevice device) { events.add("link"); }
        @Override public void onSettingsSync(boolean success) { events.add("settings pushed"); }
        @Override public void onDeviceTimeout() { events.add("timeout"); }
        @Override public void onBatteryLevelUpdate(int level) { events.add("battery " + level); }
    };

    @Before
    public void setUp() throws Exception {
        watch = WatchLink.connect("M15-332", 4, listener);
        // Bytes 10, 11 and 12 read back as age 35, height 180 and weight 75; 180 is stored as the
        // signed byte -76.
        watch.settings[10] = 35;
        watch.settings[11] = (byte) 180;
        watch.settings[12] = 75;
        // A flags byte that the data link test expects to read as vibration on and alarm off.
        watch.settings[20] = 0x40;
        // Goal steps little-endian in bytes 28 and 29: 12000 is 0x2EE0, so 0xE0 then 0x2E.
        watch.settings[28] = (byte) (12000 & 0xff);
        watch.settings[29] = (byte) (12000 >> 8);
        // Goal calories in bytes 31 and 32, the same way: 2500 is 0x09C4.
        watch.settings[31] = (byte) (2500 & 0xff);
        watch.settings[32] = (byte) (2500 >> 8);
        // Sea level and altitude in tenths: 10132 reads as 1013.2, 1234 as 123.4.
        watch.seaLevel = 10132;
        watch.altitude = 1234;
        manager = DeviceManager.getInstance();
    }

    private static void idleFor(long ms) {
        WatchLink.idleFor(ms);
    }

    private SQLiteDatabase db() {
        return GoUpDB.getInstance(context).getWritableDatabase();
    }

    @Test
    public void connectionReadsTheModel() {
        assertTrue(manager.isConnected());
        assertEquals("M15-332", Session.getInstance().deviceInfo.model);
        assertEquals(4, manager.deviceInfo.getNoOfSettingsPackets());
        assertTrue(events.contains("services true"));
    }

    @Test
    public void dataLinkBringsTheSettingsAndTheRuns() throws Exception {
        Date start = new Date(1700000000000L);
        // Speeds are given in tenths, so 100 ... 160 are stored as 10.00 ... 16.00.
        watch.addRun(start, 30, 100, 12, 150, 140, new int[]{100, 110, 120, 130, 140, 150, 160}, new int[]{130, 135, 140, 145, 150, 150, 149});
        watch.addRun(new Date(start.getTime() + 3600000), 10, 40, 3, 120, 110, new int[]{80, 90}, new int[]{100, 120});
        // Fahrenheit: byte 16 of packet 3, just before its number.
        watch.settings[76] = 1;
        manager.makeDataLink();
        App.idle();
        // The data link reports settings, altitude settings and states in this order before the
        // link ends.
        assertEquals(List.of("services true", "settings", "alti", "states", "link"), events);

        Session session = Session.getInstance();
        assertEquals(35, session.user.deviceAge);
        assertEquals(180, session.user.height);
        assertEquals(75, session.user.weight);
        assertEquals(12000, session.settings.goalSteps);
        assertEquals(2500, session.settings.goalCalories);
        assertTrue(session.settings.vibrationOn);
        assertTrue(!session.settings.alarmOn);
        assertEquals(1013.2, session.settings.seaLevel, 0.001);
        assertEquals(1, session.settings.temperatureUnit);

        Settings stored = SettingsManager.getInstance().loadSettings(session.user);
        assertEquals(12000, stored.goalSteps);
        assertEquals(123.4, stored.altitude, 0.001);
        Cursor user = db().rawQuery("SELECT age, height, weight FROM user", null);
        user.moveToFirst();
        assertEquals(35, user.getInt(0));
        assertEquals(180, user.getInt(1));
        user.close();

        // Both runs of the watch are stored, each with its track row.
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "run"));
        Cursor track = db().rawQuery("SELECT r.distance, r.max_hr, t.speed_record, t.hr_record FROM run r JOIN track_data t ON r.run_id = t.run_id ORDER BY r.run_id", null);
        track.moveToFirst();
        assertEquals(100, track.getInt(0));
        assertEquals(150, track.getInt(1));
        assertEquals("10.00,11.00,12.00,13.00,14.00,15.00,16.00", track.getString(2));
        assertEquals("130,135,140,145,150,150,149", track.getString(3));
        track.close();

        // A one-packet watch sends its date first, the year counted from 2000.
        Watch onePacket = WatchLink.connect("M16-160", 1, listener);
        System.arraycopy(new byte[]{26, 3, 14, 9, 26, 53}, 0, onePacket.settings, 0, 6);
        Session.getInstance().settings.goalSteps = 9000;
        DeviceManager.getInstance().makeDataLink();
        App.idle();
        // Bytes 26, 3, 14, 9, 26, 53 give year 2000 + 26, then month, day, hour, minute and
        // second.
        assertEquals("2026-03-14 09:26:53", DatabaseUtils.stringForQuery(db(), "SELECT day_and_time FROM settings", null));
        // The user's other settings stay.
        assertEquals(9000, Session.getInstance().settings.goalSteps);
    }

    @Test
    public void settingsPushWalksThePacketsOnTheWatchsAcks() {
        Session session = Session.getInstance();
        session.user.deviceAge = 41;
        session.settings.goalSteps = 9000;
        session.settings.language = Settings.Language.FRENCH;
        session.settings.seaLevel = 1020.5;
        session.settings.altitude = 512.0;
        // Starts from packet 0; each next packet is sent when the watch acknowledges the one
        // before.
        manager.setSettings(0);
        App.idle();
        assertEquals(41, watch.settings[10]);
        // The two goal-step bytes put back together, low byte first.
        assertEquals(9000, (watch.settings[28] & 0xff) | (watch.settings[29] & 0xff) << 8);
        assertEquals(Settings.Language.FRENCH.ordinal(), watch.settings[72]);
        assertTrue(events.contains("settings pushed"));
        assertTrue(events.contains("alti sent"));
        // The altitude settings went to the watch, and its reply keeps them.
        assertEquals(10205, watch.seaLevel);
        assertEquals(5120, watch.altitude);
        Settings stored = SettingsManager.getInstance().loadSettings(session.user);
        assertEquals(1020.5, stored.seaLevel, 0.001);
        assertEquals(512.0, stored.altitude, 0.001);
    }

    @Test
    public void silentWatchEndsInTimeout() {
        watch.staySilent();
        manager.makeDataLink();
        // The timeout must not fire 100 ms before TIMEOUT_MS and must fire by 100 ms after it.
        idleFor(BLEService.TIMEOUT_MS - 100);
        assertTrue(!events.contains("timeout"));
        idleFor(200);
        assertTrue(events.contains("timeout"));
    }

    @Test
    public void liveFramesMoveTheWorkout() {
        WorkoutManager workout = WorkoutManager.getInstance();
        watch.sendPosition(48.8566, -2.3522, 12.5);
        // The distance 5230 comes out as 5.23, so the frame's distance is taken in metres and
        // given in kilometres.
        watch.sendTotals(5230, 320, 1800, 105, 160, 6100);
        watch.sendHeartRates(172, 151, 600);
        // The test expects 12345 to read as altitude 123 and -3 as a slope of -3.
        watch.sendAltitude(12345, -3);
        App.idle();
        assertEquals(12.5, workout.getSpeed(), 0.01);
        assertEquals(5.23, workout.getDistance(), 1e-6);
        assertEquals(320, workout.getCalories(), 0.01);
        assertEquals(1800, workout.getExerciseTime());
        assertEquals(6100, workout.getSteps());
        assertEquals(172, workout.getMaxHeartRate());
        assertEquals(600, workout.getInZoneTime());
        assertEquals(123, workout.getAltitude(), 0.01);
        assertEquals(-3, workout.getSlope(), 0.01);
    }

    @Test
    public void watchControlRunsAWorkoutThatIsStoredWithItsTrack() throws Exception {
        // A band gives the second heart rate of each sample.
        HeartRateBand band = new HeartRateBand("00:11:22:33:44:55", "HR Band");
        DeviceManagerByHrm.getInstance().setUp(context);
        // Connecting a band and getting one reading sets hasHrm, so the workout samples take a
        // second heart rate from it.
        DeviceManagerByHrm.getInstance().connectDevice(band.getDevice());
        App.idle();
        band.sendHeartRate(120);
        App.idle();
        assertTrue(Session.getInstance().hasHrm);

        // The watch reports its GPS state.
        watch.gpsState = 3;
        manager.makeDataLink();
        App.idle();

        WorkoutManager workout = WorkoutManager.getInstance();
        // 1 starts the workout; the watch gets "WSTA" back, and 0 stops it with "WSTO".
        watch.sendControl(1);
        watch.sendHeartRate(142);
        watch.sendPosition(48.8566, -2.3522, 12.5);
        App.idle();
        assertEquals(WorkoutManager.RunMode.RUN_MODE_START, workout.runMode);
        assertEquals("WSTA", watch.lastExerciseCommand);
        assertEquals(142, workout.getHeartRate());

        // Six seconds of wall clock let the workout write samples into current_track.
        wallClock(6);
        assertTrue(DatabaseUtils.queryNumEntries(db(), "current_track") > 0);

        watch.sendControl(0);
        App.idle();
        assertEquals(WorkoutManager.RunMode.RUN_MODE_STOP, workout.runMode);
        assertEquals("WSTO", watch.lastExerciseCommand);

        // Resumed, the current track goes on.
        long before = DatabaseUtils.queryNumEntries(db(), "current_track");
        watch.sendControl(1);
        wallClock(2);
        assertTrue(DatabaseUtils.queryNumEntries(db(), "current_track") > before);

        // Past 10 minutes the samples are thinned; the positions follow them.
        watch.sendTotals(2300, 100, 601, 120, 140, 3000);
        watch.sendPosition(40.0, -3.0, 14.0);
        wallClock(8);
        stopAndSaveOnTheWatch();
        Cursor run = db().rawQuery("SELECT t.hr_record, t.coordinates, t.hr_record1 FROM run r JOIN track_data t ON r.run_id = t.run_id", null);
        assertTrue(run.moveToFirst());
        // The first samples carry the watch's heart rate 142; hr_record1 below carries the band's
        // 120.
        assertTrue(run.getString(0), run.getString(0).startsWith("142,142"));
        assertTrue(run.getString(1), run.getString(1).startsWith("48.8566"));
        assertTrue(run.getString(2), run.getString(2).startsWith("120,120"));
        run.close();
        run = db().rawQuery("SELECT distance, gps_state FROM run", null);
        assertTrue(run.moveToFirst());
        assertEquals(2300, run.getInt(0));
        assertEquals(3, run.getInt(1));
        run.close();
        Cursor points = db().rawQuery("SELECT speed, latitude FROM temp_track_point", null);
        int moved = 0;
        while (points.moveToNext()) {
            // Points with speed 14 were taken after the second position, so they must carry its
            // latitude 40; the others carry 48.8566.
            boolean second = points.getFloat(0) == 14.0f;
            moved += second ? 1 : 0;
            assertEquals(second ? 40.0 : 48.8566, points.getDouble(1), 1e-4);
        }
        points.close();
        assertTrue(moved > 0);
    }

    /** Stop and save on the watch; the run is stored off the main thread. */
    private void stopAndSaveOnTheWatch() throws InterruptedException {
        watch.sendControl(0);
        watch.sendControl(2);
        // Waits up to 50 x 100 ms for the track row, running the looper between tries so the save
        // can finish.
        for (int i = 0; i < 50 && DatabaseUtils.queryNumEntries(db(), "track_data") == 0; i++) {
            Thread.sleep(100);
            App.idle();
        }
    }

    /**
     * On the phone's GPS the samples before its first fix keep their place in the track, and a run
     * without the watch's steps counts them from its distance and the user's stride.
     */
    @Test
    public void phoneGpsRunKeepsItsPositionsInStepAndCountsItsSteps() throws Exception {
        Session.getInstance().settings.gpsTurnOn = Settings.GpsTurnOn.Gps_Phone;
        // With no steps from the watch they are counted from distance and stride: 2300 m is 230000
        // cm, divided by 70 gives 3285.
        Session.getInstance().calibration.runStride = 70;
        watch.sendControl(1);
        wallClock(3);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        watch.sendTotals(2300, 100, 10, 120, 140, 0);
        wallClock(4);
        stopAndSaveOnTheWatch();
        assertEquals(2300 * 100 / 70, DatabaseUtils.longForQuery(db(), "SELECT steps FROM run", null));
        Cursor points = db().rawQuery("SELECT latitude FROM temp_track_point ORDER BY point_time", null);
        assertTrue(points.moveToNext());
        // The sample taken before the first fix keeps its place with latitude 0.
        assertEquals(0, points.getDouble(0), 1e-9);
        assertTrue(points.moveToNext());
        assertEquals(48.8566, points.getDouble(0), 1e-4);
        points.close();
    }

    /** The workout's clock is the wall clock. */
    private static void wallClock(int seconds) throws InterruptedException {
        // Real time must pass for the workout's clock; the looper is idled every 100 ms so its
        // queued work keeps up.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idleFor(100);
        }
    }

    @Test
    public void batteryReadingReachesTheListenerAndTheRecords() {
        watch.setBattery(77);
        // A phone whose language writes its own digits.
        Locale locale = Locale.getDefault();
        // The battery value must be stored and read back as 77 under this locale too; the default
        // is put back before the checks.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        manager.getBatteryLevel();
        App.idle();
        Locale.setDefault(locale);
        assertTrue(events.contains("battery 77"));
        // The record saved now is found under today's date.
        assertEquals(77, BatteryRecordManager.getInstance().getBatteryRecord(new Date(), BatteryRecordManager.Mode.MODE_15).get(0).batteryValue);
    }
}
