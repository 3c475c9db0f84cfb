/*
 * Records live workout samples (speed, two heart-rate readings, coordinates and an optional
 * altitude) as rows of current_track in GoUpDB, reads them back thinned out, and empties the
 * current workout tables. The exercise time in seconds drives the thinning.
 * getStepWithExerciseTime turns that time into a step, and getSpeedHeartRateInfo keeps only rows
 * whose track_id is a multiple of the step. needResample tells a caller when a result built
 * earlier used a step that no longer matches the time. getInstance shares one instance, though the
 * constructor is public too.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.SpeedHeartRateInfo;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CurrentWorkoutManager {
    public static final String TAG = CurrentWorkoutManager.class.getSimpleName();
    private Context context;
    /**
     * Range bounds are counts of seconds (10 * 60, N * 3600), so every exerciseTime compared
     * against them is read as seconds.
     */
    final int TIME_RANGE_10_MINS = 10 * 60;
    final int TIME_RANGE_1_HOUR  = 1 * 3600;
    final int TIME_RANGE_2_HOUR  = 2 * 3600;
    final int TIME_RANGE_3_HOUR  = 3 * 3600;
    final int TIME_RANGE_4_HOUR  = 4 * 3600;
    final int TIME_RANGE_5_HOUR  = 5 * 3600;
    final int TIME_RANGE_6_HOUR  = 6 * 3600;
    final int TIME_RANGE_7_HOUR  = 7 * 3600;
    final int TIME_RANGE_8_HOUR  = 8 * 3600;
    final int TIME_RANGE_9_HOUR  = 9 * 3600;
    final int TIME_RANGE_10_HOUR = 10 * 3600;
    final int TIME_RANGE_11_HOUR = 11 * 3600;
    final int TIME_RANGE_12_HOUR = 12 * 3600;
    final int TIME_RANGE_13_HOUR = 13 * 3600;
    final int TIME_RANGE_14_HOUR = 14 * 3600;
    final int TIME_RANGE_15_HOUR = 15 * 3600;
    final int TIME_RANGE_16_HOUR = 16 * 3600;
    final int TIME_RANGE_17_HOUR = 17 * 3600;
    final int TIME_RANGE_18_HOUR = 18 * 3600;
    final int TIME_RANGE_19_HOUR = 19 * 3600;
    final int TIME_RANGE_20_HOUR = 20 * 3600;
    final int TIME_RANGE_21_HOUR = 21 * 3600;
    final int TIME_RANGE_22_HOUR = 22 * 3600;
    final int TIME_RANGE_23_HOUR = 23 * 3600;
    final int TIME_RANGE_24_HOUR = 24 * 3600;

    /**
     * Each STEP_N value equals what getStepWithExerciseTime returns for a time above the previous
     * bound and at most N hours. For example, STEP_7_HOUR = 72 covers 6 to 7 hours, and
     * STEP_10_MINS = 2 covers up to 600 s.
     */
    final int STEP_10_MINS = 2;
    final int STEP_1_HOUR = 6;
    final int STEP_2_HOUR = 12;
    final int STEP_3_HOUR = 36;
    final int STEP_4_HOUR = 36;
    final int STEP_5_HOUR = 36;
    final int STEP_6_HOUR = 36;
    final int STEP_7_HOUR = 72;
    final int STEP_8_HOUR = 72;
    final int STEP_9_HOUR = 72;
    final int STEP_10_HOUR = 72;
    final int STEP_11_HOUR = 72;
    final int STEP_12_HOUR = 72;
    final int STEP_13_HOUR = 144;
    final int STEP_14_HOUR = 144;
    final int STEP_15_HOUR = 144;
    final int STEP_16_HOUR = 144;
    final int STEP_17_HOUR = 144;
    final int STEP_18_HOUR = 144;
    final int STEP_19_HOUR = 144;
    final int STEP_20_HOUR = 144;
    final int STEP_21_HOUR = 144;
    final int STEP_22_HOUR = 144;
    final int STEP_23_HOUR = 144;
    final int STEP_24_HOUR = 144;

    private static CurrentWorkoutManager instance;

    /**
     * The context from the first call is kept from then on; contexts passed on later calls are
     * ignored.
     */
    public synchronized static CurrentWorkoutManager getInstance(Context context) {
        if (instance == null) {
            instance = new CurrentWorkoutManager(context);
        }
        return instance;
    }

    public CurrentWorkoutManager(Context context) {
        this.context = context;
    }

    /**
     * True when the step for the current time differs from the step stored in the earlier result.
     * For example, an info built at 500 s has step 2, but at 700 s the step is 6, so the caller
     * should query again.
     */
    public boolean needResample(SpeedHeartRateInfo speedHeartRateInfo, long exerciseTime) {
        boolean resample = false;
        final int NewStep = getStepWithExerciseTime(exerciseTime);
        if (NewStep != speedHeartRateInfo.step) {
            resample = true;
        }
        return resample;
    }

    public SpeedHeartRateInfo getSpeedHeartRateInfo(long exerciseTime) {
        final int step = getStepWithExerciseTime(exerciseTime);
        return getSpeedHeartRateInfo(step);
    }


    /**
     * A null location stores 0,0 coordinates, and height is always written as 0 and lap_no as 1,
     * the only lap the read query selects. Locale.US keeps a dot as the decimal separator so the
     * formatted SQL stays valid in any device locale. Speed is rounded to 2 decimals and
     * coordinates to 6. A failed insert is only logged and never reported to the caller.
     */
    public void addTrackPoint(double v, int heartBeat, int calculateHeartBeat, Location l) {
        double latitude = 0;
        double longitude = 0;
        if (l != null) {
            latitude = l.getLatitude();
            longitude = l.getLongitude();
        }
        String fmt = "INSERT INTO current_track (heart_rate, heart_beat_heart_rate, speed, height, latitude, longitude, lap_no) VALUES (%d,%d, %.2f, 0, %.6f, %.6f, 1)";
        String sql = String.format(Locale.US, fmt, heartBeat, calculateHeartBeat, v, latitude, longitude);
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        try {
            db.execSQL(sql);
            DLog.e(TAG, "addTrackPoint success");
        } catch (Exception e) {
            DLog.e(TAG, "addTrackPoint failure");
        }
    }

    /**
     * Writes the same row as the other overload plus altitude, rounded to one decimal.
     */
    public void addTrackPoint(double v, int heartBeat, int calculateHeartBeat, Location l, double altitude) {
        double latitude = 0;
        double longitude = 0;
        if (l != null) {
            latitude = l.getLatitude();
            longitude = l.getLongitude();
        }
        String fmt = "INSERT INTO current_track (heart_rate, heart_beat_heart_rate, speed, height, latitude, longitude, lap_no, altitude) VALUES (%d,%d, %.2f, 0, %.6f, %.6f, 1, %.1f)";
        String sql = String.format(Locale.US, fmt, heartBeat, calculateHeartBeat, v, latitude, longitude, altitude);
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        try {
            db.execSQL(sql);
            DLog.e(TAG, "addTrackPoint success2222: " + sql);
        } catch (Exception e) {
            DLog.e(TAG, "addTrackPoint failure2222");
        }
    }

    /**
     * Each DELETE runs in its own try, so a failure on one table still lets the next ones be
     * cleared. There is no transaction, so a failure can leave the tables partly emptied.
     */
    public void deleteCurrentRecord() {
        String sql;
        SQLiteDatabase db;
        db = GoUpDB.getInstance(context).getWritableDatabase();
        sql = "DELETE FROM current_lap";
        try {
            db.execSQL(sql);
            DLog.e(TAG, "DELETE FROM current_lap success");
        } catch (Exception e) {
            DLog.e(TAG, "DELETE FROM current_lap failure");
        }

        sql = "DELETE FROM current_track";
        try {
            db.execSQL(sql);
            DLog.e(TAG, "DELETE FROM current_track success");
        } catch (Exception e) {
            DLog.e(TAG, "DELETE FROM current_track failure");
        }

        sql = "DELETE FROM current_location";
        db = GoUpDB.getInstance(context).getWritableDatabase();
        try {
            db.execSQL(sql);
            DLog.e(TAG, "DELETE FROM current_location success");
        } catch (Exception e) {
            DLog.e(TAG, "DELETE FROM current_location failure");
        }
    }

    /**
     * Every row appends one entry to each list, so index i of speeds, heartRates,
     * heartBeatHeartRates, locations and altitudes always describes the same sample. A null cursor
     * yields an info with empty lists.
     */
    private SpeedHeartRateInfo getSpeedHeartRateInfo(int step) {
        List<Double> speeds = new ArrayList<Double>();
        List<Integer> heartRates = new ArrayList<Integer>();
        List<Integer> heartBeatHeartRates = new ArrayList<Integer>();
        List<Location> locations = new ArrayList<Location>();
        List<Double> altitudes = new ArrayList<Double>();
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        // After String.format, %% becomes a literal % (SQL modulo). With step 6, only track_ids 6,
        // 12, 18 and so on are kept, in id order.
        final String sqlFormat = "SELECT track_id, heart_rate, speed, height, latitude, longitude,heart_beat_heart_rate, altitude FROM current_track WHERE lap_no = 1 AND track_id %% %d = 0 ORDER BY track_id";
        String sql = String.format(Locale.US, sqlFormat, step);
        Cursor cursor;
        cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int heartRate = cursor.getInt(1);
                double speed = cursor.getDouble(2);
                double latitude = cursor.getDouble(4);
                double longitude = cursor.getDouble(5);
                int calculateHeartRate = cursor.getInt(6);
                // Altitude keeps the decimal that addTrackPoint stores.
                double altitude = cursor.getDouble(7);
                speeds.add(speed);
                heartRates.add(heartRate);
                heartBeatHeartRates.add(calculateHeartRate);
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                locations.add(location);
                altitudes.add(altitude);
            }
            cursor.close();
        }
        return new SpeedHeartRateInfo(step, speeds, heartRates, heartBeatHeartRates, locations, altitudes);
    }


    /**
     * stepRequest is how many samples the time asks for, and stepResult is how many the stored
     * points give at the same step; both use one step value. Short workouts with too few points
     * use every point; otherwise the points are spread over the requested count. For example, 1800
     * s gives step 6 and stepRequest 300. With 1500 points, stepResult is 250, which is below 300,
     * but 1800 is not under 600 s, so the step is 1500 / 300 = 5.
     */
    public int getStepWithTrackPointsAndExerciseTime(int trackPointCount, long exerciseTime) {
        int step = 1;
        final int step1 = getStepWithExerciseTime(exerciseTime);
        final int step2 = getStepWithExerciseTime(exerciseTime);

        int stepRequest = (int) (exerciseTime / step1);
        int stepResult = trackPointCount / step2;
        DLog.e(TAG, "total track point:" + trackPointCount);
        DLog.e(TAG, "track result:" + stepResult + " request:" + stepRequest);

        // For example, 300 s gives step 2 and stepRequest 150. With 200 points, stepResult is 100,
        // and 300 < 600, so every point is used.
        if (stepResult < stepRequest && exerciseTime < TIME_RANGE_10_MINS) {
            step = 1;
        } else {
            // a workout shorter than one sampling step requests no points
            step = stepRequest > 0 ? trackPointCount / stepRequest : 1;
            // Fewer points than requested give 0 (for example, 100 points against a request of
            // 300), which becomes 1.
            step = Math.max(1, step);
        }
        DLog.e(TAG, "trackSteps:" + step);
        return step;
    }

    /**
     * Every comparison is strict, so exactly 3600 s still gives 6 and 3601 s gives 12. The step is
     * 2 up to 10 minutes (zero and negative times included), 6 up to 1 h, 12 up to 2 h, 36 up to 6
     * h, 72 up to 12 h and 144 beyond that, with no further growth past 24 h.
     */
    public int getStepWithExerciseTime(long exerciseTime) {
        int step = 1;
        if (exerciseTime > TIME_RANGE_24_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_23_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_22_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_21_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_20_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_19_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_18_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_17_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_16_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_15_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_14_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_13_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_12_HOUR) {
            step = 144;
        } else if (exerciseTime > TIME_RANGE_11_HOUR) {
            step = 72;
        } else if (exerciseTime > TIME_RANGE_10_HOUR) {
            step = 72;
        } else if (exerciseTime > TIME_RANGE_9_HOUR) {
            step = 72;
        } else if (exerciseTime > TIME_RANGE_8_HOUR) {
            step = 72;
        } else if (exerciseTime > TIME_RANGE_7_HOUR) {
            step = 72;
        } else if (exerciseTime > TIME_RANGE_6_HOUR) {
            step = 72;
        } else if (exerciseTime > TIME_RANGE_5_HOUR) {
            step = 36;
        } else if (exerciseTime > TIME_RANGE_4_HOUR) {
            step = 36;
        } else if (exerciseTime > TIME_RANGE_3_HOUR) {
            step = 36;
        } else if (exerciseTime > TIME_RANGE_2_HOUR) {
            step = 36;
        } else if (exerciseTime > TIME_RANGE_1_HOUR) {
            step = 12;
        } else if (exerciseTime > TIME_RANGE_10_MINS) {
            step = 6;
        } else {
            step = 2;
        }
        return step;
    }
}
