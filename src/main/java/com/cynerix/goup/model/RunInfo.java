/*
 * Holds the summary of one run as public fields, filled by a single constructor that takes them
 * all, and turns it into a JSONObject whose values are all strings under T_-prefixed keys. toJson
 * writes the start and end dates in the Session's appTimeZone, the durations through AndUtils,
 * counts and distance as plain text, and speeds to two decimals. The heart-rate and user-ID keys
 * are always empty, and pace, the goal percentages and gpsState are not written.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RunInfo {
    /**
     * An instance field built from the runtime class, so a subclass logs under its own simple
     * name.
     */
    public final String TAG = this.getClass().getSimpleName();
    public Date startTime;
    public Date endTime;
    public float pace;
    public float distance;
    public long exerciseTime;
    public long restTime;
    public int calories;
    public int steps;
    public float speed;
    public float maxSpeed;
    public float maxHr;
    public float avgHr;
    public long inZoneTime;
    public int goalExercisePercentage;
    public int goalDistancePercentage;
    public int gpsState;

    public RunInfo(Date startTime, Date endTime, float pace, float distance, long exerciseTime, long restTime, int calories, int steps,
                   float speed, float maxSpeed, float maxHr, float avgHr, long inZoneTime, int goalExercisePercentage, int goalDistancePercentage,
                   int gpsState) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.pace = pace;
        this.distance = distance;
        this.exerciseTime = exerciseTime;
        this.restTime = restTime;
        this.calories = calories;
        this.steps = steps;
        this.speed = speed;
        this.maxSpeed = maxSpeed;
        this.maxHr = maxHr;
        this.avgHr = avgHr;
        this.inZoneTime = inZoneTime;
        this.goalExercisePercentage = goalExercisePercentage;
        this.goalDistancePercentage = goalDistancePercentage;
        this.gpsState = gpsState;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("T_RunStartTime", AndUtils.stringFromDate(startTime, Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm:ss"));
            jsonObject.put("T_RunEndTime", AndUtils.stringFromDate(endTime, Session.getInstance().appTimeZone, "yyyy-MM-dd HH:mm:ss"));
            jsonObject.put("T_RunExTime", AndUtils.stringFromTimeIntervalWithMesc(exerciseTime));
            jsonObject.put("T_RestTime", AndUtils.stringFromTimeIntervalWithMesc(restTime));
            // Concatenating with "" gives Java's default text form: 1234 steps gives "1234", and a
            // distance of 5.0f gives "5.0".
            jsonObject.put("T_RunStep", steps + "");
            jsonObject.put("T_RunDistance", distance + "");
            jsonObject.put("T_RunCal", calories + "");
            // String.format without a Locale uses the default locale, so 3.456f becomes "3.46", or
            // "3,46" where that locale writes a decimal comma.
            jsonObject.put("T_RunAvgSpeed", String.format("%.2f", speed));
            jsonObject.put("T_RunMaxSpeed", String.format("%.2f", maxSpeed));
            DLog.e(TAG, "this.distance"+this.distance);
            DLog.e(TAG, "this.exerciseTime"+exerciseTime);
            DLog.e(TAG, "this.pace"+pace);
            DLog.e(TAG, "this.speed"+speed);
            DLog.e(TAG, "this.maxSpeed"+maxSpeed);

            // These keys are always present but empty; the maxHr, avgHr and inZoneTime fields are
            // not read here.
            jsonObject.put("T_RunAvgHR", "");
            jsonObject.put("T_RunMaxHR", "");
            jsonObject.put("T_RunInZoneTime", "");
            jsonObject.put("T_RunHRDataPacket", "");
            jsonObject.put("T_RunHRDataTime", "");
            jsonObject.put("T_UserID", "");
        } catch (JSONException ignored) {
        }
        // A JSONException from put skips the remaining puts, so the returned object may hold only
        // the keys added before it.
        return jsonObject;
    }
}
