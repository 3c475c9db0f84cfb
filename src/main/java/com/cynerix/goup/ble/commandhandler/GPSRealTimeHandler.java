/*
 * Decodes four kinds of live workout packets and writes their values into the WorkoutManager
 * singleton. handleData picks the kind by matching the hex text in input, then reads fixed offsets
 * in data: a5 b0 gives position and current speed; a6 b0 gives distance, calories, time, speeds
 * and steps; a7 b0 gives heart rates and in-zone time; a8 b0 gives altitude, ascent, descent,
 * altitude rate and slope. Every branch needs at least 20 bytes before it reads anything, yet it
 * sets the inherited finished flag whenever its pattern matches.
 */
package com.cynerix.goup.ble.commandhandler;

import android.location.Location;

import com.cynerix.goup.manager.WorkoutManager;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class GPSRealTimeHandler extends CommandHandler {
    private final String TAG = getClass().getSimpleName();

    @Override
    public void handleData(byte[] data, String input) {

        // String.matches tests the whole string, so input must end in " a5 b0 " including the
        // trailing space, and the later branches work the same way.
        if (input.matches(".* a5 b0 ")) {
            //w: 000: ff 00 a5 b0 01 40 30 00 48 00 00 30 4a 00 57 00 2a 01 04 00
            //w: 000: ff 00 a5 b0 01 40 30 00 48 00 00 30 4b 00 57 00 2e 02 04 00
            if (data.length >= 20) {
                // Bytes 1, 2 and 3 are summed as whole, hundredths and ten-thousandths, divided by
                // 60 and added to byte 0; decoded values 22, 30, 15 and 0 in bytes 0 to 3 give (30
                // + 0.15) / 60 + 22 = 22.5025.
                float lat = AndUtils.bcdToDec(data[1]);
                lat += AndUtils.bcdToDec(data[2]) / 100f;
                lat += AndUtils.bcdToDec(data[3]) / 10000f;
                lat = lat / 60;
                lat += AndUtils.bcdToDec(data[0]);
                if (data[4] == 0x53)
                    lat *= -1;

                float lon = AndUtils.bcdToDec(data[7]);
                lon += AndUtils.bcdToDec(data[8]) / 100f;
                lon += AndUtils.bcdToDec(data[9]) / 10000f;
                lon = lon / 60;
                // Unlike latitude, the whole-degree part spans two bytes, byte 5 times 100 plus
                // byte 6, so decoded values 1 and 13 give 113.
                lon += AndUtils.bcdToDec(data[5]) * 100f;
                lon += AndUtils.bcdToDec(data[6]);
                if (data[10] == 0x57)
                    lon *= -1;

                boolean isValidPoint = false;
                // The point is kept only when byte 4 is 0x4E or 0x53 and byte 10 is 0x57 or 0x45.
                if ((data[4] == 0x4E || data[4] == 0x53) && (data[10] == 0x57 || data[10] == 0x45)) {
                    isValidPoint = true;
                }

                // A coordinate of exactly 0 skips storing the point, but the speed below is still
                // updated.
                if (isValidPoint && lat != 0 && lon != 0) {
                    Location location = new Location("");
                    location.setLatitude(lat);
                    location.setLongitude(lon);

                    LocationRecord locationRecord = new LocationRecord(location, new Date());
                    WorkoutManager.getInstance().setLocationRecord(locationRecord);
                }

                // Speed is an unsigned big-endian 16-bit value in tenths, so bytes 0x01 0x2C make
                // 300, which gives 30.0.
                int val = ((data[11] & 0xff) << 8) | (data[12] & 0xff);
                WorkoutManager.getInstance().setSpeed(val / 10f);
            }
            finished = true;

        } else if (input.matches(".* a6 b0 ")) {
            if (data.length >= 20) {

                // Both values are big-endian 32-bit numbers; a distance of 250000 becomes 250000 /
                // 100 / 1000 = 2.5, and calories of 1234500 become 123.45.
                int distance = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8)
                        | (data[3] & 0xff);
                int calories = ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8)
                        | (data[7] & 0xff);

                int hours = data[8] & 0xff;
                int minutes = data[9] & 0xff;
                int seconds = data[10] & 0xff;
                int avgSpeed = ((data[11] & 0xff) << 8) | (data[12] & 0xff);
                int maxSpeed = ((data[13] & 0xff) << 8) | (data[14] & 0xff);
                int steps = ((data[15] & 0xff) << 16) | ((data[16] & 0xff) << 8) | (data[17] & 0xff);

                // For example, 1 h 2 min 3 s folds to 3723 seconds.
                long exerciseTime = (hours * 3600) + (minutes * 60) + seconds;

                WorkoutManager.getInstance().setCalories(calories / 10000f);
                WorkoutManager.getInstance().setDistance(distance / 100f / 1000f);
                WorkoutManager.getInstance().setExerciseTime(exerciseTime);
                WorkoutManager.getInstance().setAvgSpeed(avgSpeed * 0.1f);
                WorkoutManager.getInstance().setMaxSpeed(maxSpeed * 0.1f);
                WorkoutManager.getInstance().setSteps(steps);
            }
            finished = true;
        } else if (input.matches(".* a7 b0 ")) {
            //a7 b0 06 94 00 04 00 04 00 00 00 00 00 00 37 00 06 00 00 04 fa
            if (data.length >= 20) {
                int maxHearRate = data[0] & 0xff;
                int avgHearRate = data[1] & 0xff;
                int exerciseTimeH = data[2] & 0xff;
                int exerciseTimeM = data[3] & 0xff;
                int exerciseTimeS = data[4] & 0xff;

                long exerciseTime = (exerciseTimeH * 3600) + (exerciseTimeM * 60) + exerciseTimeS;

                WorkoutManager.getInstance().setMaxHeartRate(maxHearRate);
                WorkoutManager.getInstance().setAvgHeartRate(avgHearRate);
                WorkoutManager.getInstance().setInZoneTime(exerciseTime);
            }
            finished = true;
        } else if (input.matches(".* a8 b0 ")) {
            //a8 b0 07 08 cf 04 00 20 8d fe 46 00 00 b7 0a 00 04 00 10 04 6d
            if (data.length >= 20) {
                int alti = 0;
                int asc = 0;
                int dsc = 0;
                int tmpAltiRate = 0;
                int slope = 0;

                // Ascent is a 24-bit little-endian value in bytes 6 to 8. When byte 8 has its high
                // bit set, inverting the bits and adding 1 yields the magnitude, so asc stays
                // non-negative; ff ff ff gives 1.
                if ((data[8] & 0xff) > 0x7F) {
                    int a = ((~data[8] & 0xff) << 16) | ((~data[7] & 0xff) << 8) | (~data[6] & 0xff);
                    asc = a + 1;
                } else {
                    asc = ((data[8] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[6] & 0xff);
                }

                dsc = ((data[11] & 0xff) << 16) | ((data[10] & 0xff) << 8) | (data[9] & 0xff);
                // Descent is read unsigned from bytes 9 to 11 and is always stored as zero or
                // less.
                dsc = -dsc;

                // Byte 12 is read as a signed byte by hand: 0xFE inverts to 0x01, and adding 1
                // gives -2, while 0x00 to 0x7F are kept as they are. Slope in byte 17 follows the
                // same rule.
                if ((data[12] & 0xff) > 0x7F) {
                    int a = ((~data[12] & 0xff) + 1);
                    tmpAltiRate = -a;
                } else {
                    tmpAltiRate = data[12] & 0xff;
                }

                // Altitude is a signed 32-bit little-endian value in bytes 13 to 16, so ff ff ff
                // ff gives -(0 + 1) = -1.
                if ((data[16] & 0xff) > 0x7F) {
                    int a = ((~data[16] & 0xff) << 24) | ((~data[15] & 0xff) << 16) | ((~data[14] & 0xff) << 8) | (~data[13] & 0xff);
                    alti = -(a + 1);
                } else {
                    alti = ((data[16] & 0xff) << 24) | ((data[15] & 0xff) << 16) | ((data[14] & 0xff) << 8) | (data[13] & 0xff);
                }

                if ((data[17] & 0xff) > 0x7F) {
                    int a = (~data[17] & 0xff) + 1;
                    slope = -a;
                } else {
                    slope = data[17] & 0xff;
                }

                DLog.e(TAG, "altitude: " + alti / 100.0 + " slope: " + slope);
                // Each value is divided by 100 and floored: 12345 gives 123, and a descent of -150
                // gives -2 because floor rounds negatives down.
                WorkoutManager.getInstance().setAltitude(Math.floor(alti / 100.0));
                WorkoutManager.getInstance().setSlope(slope);
                WorkoutManager.getInstance().setAsc(Math.floor(asc / 100.0));
                WorkoutManager.getInstance().setDsc(Math.floor(dsc / 100.0));
                WorkoutManager.getInstance().setTmpAltiRate(tmpAltiRate);
            }
            finished = true;
        }
    }
}
