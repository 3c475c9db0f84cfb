package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.GpsTrackPoint;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The runs in goUp.sqlite: their summaries (run), their encoded tracks (track_data) and the points
 * of the run being saved (temp_track_point).
 *
 * A run the watch sends comes as a 60-byte summary of three packets, each with 18 bytes of data
 * before its packet number and 0xfb: start and end time (year - 2000, month, day, hour, minute,
 * second) at 0 and 6, exercise seconds (4 bytes) at 12, steps (2) at 16, distance in m (4) at 20,
 * calories (2) at 24, average and maximum speed in 0.1 km/h (2 each) at 26 and 28, maximum and
 * average heart rate at 30 and 31, in-zone seconds (4) at 32 and the GPS state at 36, all numbers
 * least significant byte first. Detail packets follow, each with up to six track points of speed
 * in 0.1 km/h (2 bytes) and heart rate (1 byte), 5 seconds apart; a point of three 0xff bytes is
 * none.
 */
public class RunManager {
    public static final String TAG = "RunManager";
    /** Seconds between two track points of a run sent by the watch. */
    public static final int DETAIL_INTERVAL = 5;
    private static RunManager instance;
    private Context context;

    public static synchronized RunManager getInstance() {
        if (instance == null) {
            instance = new RunManager();
        }
        return instance;
    }

    public void setUp(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return GoUpDB.getInstance(context).getWritableDatabase();
    }

    /** Stores a run's summary; returns its id, or -1 when it could not be stored. */
    public int addRunEntry(Date startTime, Date endTime, int pace, long exerciseTime, long restTime, int steps, int distance,
                           int calories, int avgSpeed, int maxSpeed, int maxHr, int avgHr, long inZoneTime, int gpsState, int userID) {
        SQLiteDatabase db = db();
        try {
            db.execSQL("INSERT INTO run (user_id, start_time, end_time, pace, exercise_time, rest_time, steps, distance, calories, "
                            + "speed, max_speed, max_hr, averager_hr, in_zone_time, gps_state) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{userID, AndUtils.stringFromDate(startTime), AndUtils.stringFromDate(endTime), pace, exerciseTime, restTime,
                            steps, distance, calories, avgSpeed, maxSpeed, maxHr, avgHr, inZoneTime, gpsState});
        } catch (Exception e) {
            DLog.e(TAG, "addRunEntry failed: " + e.getMessage());
            return -1;
        }
        Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** Keeps the points of the run being saved, in place of those of the run before. */
    public void addTempTrackPointsS(List<GpsTrackPoint> points) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM temp_track_point");
            for (GpsTrackPoint p : points) {
                double lat = p.location == null ? 0 : p.location.getLatitude();
                double lon = p.location == null ? 0 : p.location.getLongitude();
                db.execSQL("INSERT INTO temp_track_point (point_time, speed, heart_rate, heart_rate1, latitude, longitude) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{AndUtils.stringFromDate(p.date), p.speed, p.heartRate, p.heartRate1, lat, lon});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The kept point for a time: the last one at or before it, else the first one after it; a
     * point with no values when none is kept.
     */
    public GpsTrackPoint getTempTrackPointS(Date date) {
        String time = AndUtils.stringFromDate(date);
        String columns = "SELECT point_time, speed, heart_rate, heart_rate1, latitude, longitude FROM temp_track_point ";
        Cursor c = db().rawQuery(columns + "WHERE point_time <= ? ORDER BY point_time DESC LIMIT 1", new String[]{time});
        if (!c.moveToFirst()) {
            c.close();
            c = db().rawQuery(columns + "ORDER BY point_time LIMIT 1", null);
            if (!c.moveToFirst()) {
                c.close();
                return new GpsTrackPoint(date, 0, 0, 0, null);
            }
        }
        Location location = new Location("");
        location.setLatitude(c.getDouble(4));
        location.setLongitude(c.getDouble(5));
        GpsTrackPoint point = new GpsTrackPoint(AndUtils.dateFromString(c.getString(0)), c.getFloat(1), c.getInt(2), c.getInt(3), location);
        c.close();
        return point;
    }

    /** Stores a run's track as comma-separated lists, one value per interval. */
    public void addTrackDataS(int runID, int interval, String speeds, String heartRates, String heartRates1, String coordinates, String fileName) {
        db().execSQL("INSERT OR REPLACE INTO track_data (run_id, time_interval, speed_record, hr_record, hr_record1, coordinates, file_name) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{runID, interval, speeds, heartRates, heartRates1, coordinates, fileName});
    }

    private static int le(byte[] data, int index, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[index + i] & 0xff);
        }
        return value;
    }

    private static Date date(byte[] data, int index) {
        return AndUtils.getDateByInt(2000 + data[index], data[index + 1], data[index + 2], data[index + 3], data[index + 4],
                data[index + 5], Session.getInstance().appTimeZone);
    }

    /** Stores the run of a 60-byte summary for the current user; returns its id, or -1. */
    public int parseData(byte[] data) {
        User user = Session.getInstance().user;
        int runID = addRunEntry(date(data, 0), date(data, 6), 0, le(data, 12, 4), 0, le(data, 16, 2), le(data, 20, 4),
                le(data, 24, 2), le(data, 26, 2), le(data, 28, 2), data[30] & 0xff, data[31] & 0xff, le(data, 32, 4),
                data[36] & 0xff, user == null ? 0 : user.userID);
        if (runID != -1) {
            addTrackDataS(runID, DETAIL_INTERVAL, "", "", "", "", "");
        }
        return runID;
    }

    /** Adds a detail packet's track points to the run's track. */
    public void parseDetailData104(byte[] data, int runID) {
        StringBuilder speeds = new StringBuilder();
        StringBuilder heartRates = new StringBuilder();
        for (int i = 0; i + 3 <= 18; i += 3) {
            if ((data[i] & data[i + 1] & data[i + 2]) == (byte) 0xff) {
                break;
            }
            speeds.append(String.format(Locale.US, ",%.2f", le(data, i, 2) / 10.0));
            heartRates.append(",").append(data[i + 2] & 0xff);
        }
        if (speeds.length() == 0) {
            return;
        }
        db().execSQL("UPDATE track_data SET speed_record = ltrim(speed_record || ?, ','), hr_record = ltrim(hr_record || ?, ',') WHERE run_id = ?",
                new Object[]{speeds.toString(), heartRates.toString(), runID});
    }
}
