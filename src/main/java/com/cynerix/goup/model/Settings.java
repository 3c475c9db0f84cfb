/*
 * Holds a set of preference and goal values as public mutable fields, built in one of three ways:
 * a no-argument constructor that applies defaults, a constructor that takes nearly every field,
 * and a copy constructor. Field initializers run for every constructor, but the defaults in the
 * no-argument body apply only to that one, so the other two leave those fields at what they are
 * given or at Java's zero values. The nested enums hold the allowed choices for the enum-typed
 * fields, and setUnit and getUnit map one Unit value onto the weight, distance and height unit
 * fields and back.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;

public class Settings {
    public static final String TAG = "Settings";

    /**
     * No constructor here sets goalExerciseDistanceM or goalExerciseDistanceMile, so both start at
     * 0 and a copy does not carry them over.
     */
    public int goalExerciseDistanceM;
    public float goalExerciseDistanceMile;

    public int sleepAuto;
    public long timeToBed;
    public long wakeUpTime;
    public boolean vibrationOn;
    public int window;
    /**
     * Initializer values such as goalSteps 10000 and goalCalories 2006 apply before any
     * constructor body runs; the full and copy constructors then overwrite them.
     */
    public int goalSteps = 10000;
    public int goalCalories = 2006;
    public long goalSleep;
    public long goalExerciseTime;
    public long goalActivityTime;
    public int goalDistance;
    public Date lastSyncDate = null;
    public boolean idleTimeOn = false;
    public long idleTime;

    public DateFormat dateFormat;
    public TimeFormat timeFormat;
    public long phoneAlertStartTime;
    public long phoneAlertEndTime;
    public boolean hourlyAlertOn = false;
    public int display;
    public WeightUnit weightUnit = WeightUnit.KG;
    public DistanceUnit distanceUnit = DistanceUnit.KM;
    public HeightUnit heightUnit = HeightUnit.CM;
    public Location location;

    public Language language;
    /**
     * Declared before goalDailyDistanceMile so it already holds 5000 when the next initializer
     * converts it; with the two lines swapped the conversion would read 0.
     */
    public float goalDailyDistanceM = 5000;
    /**
     * Computed once at construction and not kept in step: later changes to goalDailyDistanceM
     * leave it as it was, and the full constructor replaces it with its own argument.
     */
    public float goalDailyDistanceMile = AndUtils.mCovertToMile(goalDailyDistanceM);
    public AutoLap autoLap;
    public Map map;
    public boolean showFaceOn = true;
    /**
     * Each instance gets a new Date of its construction time, but the copy constructor replaces it
     * with the source's Date object.
     */
    public Date gmtDate = new Date();
    public double altitude = 0;
    public double seaLevel = 0;
    public boolean trackRecord = false;
    public int temperatureUnit = 0;

    public boolean alarmOn = true;
    public boolean autoSync = true;
    public Date dayAndTime = new Date();
    public int displayTime = 30;
    public boolean vibration = true;
    public boolean camera = false;
    public int pointIndex = 0;
    public double homeAltitude = 0;
    public double officeAltitude = 0;
    public double favouriteAltitude = 0;

    /**
     * No constructor here assigns zoneHrs, so it stays null until set from outside.
     */
    public int[] zoneHrs;

    public HrLevel hrLevel;

    public GpsTurnOn gpsTurnOn;

    /**
     * distanceUnit, weightUnit and heightUnit are not set here; they keep their KM, KG and CM
     * initializers, so getUnit on a fresh instance returns UK.
     */
    public Settings() {
        // Default values for a new profile
        window = 10;
        timeToBed = 84600;
        wakeUpTime = 21600;
        goalSleep = 28800;
        goalDistance = 5000;
        goalExerciseTime = 3600;
        goalActivityTime = 3600;
        phoneAlertStartTime = 23400;
        phoneAlertEndTime = 82800;
        location = Location.LEFT_HAND;
        language = Language.ENGLISH;
        timeFormat = TimeFormat.FORMAT_12;
        dateFormat = DateFormat.FORMAT_DDMM;
        hrLevel = HrLevel.LEVEL1;
        gpsTurnOn = GpsTurnOn.Gps_Off;
        autoLap = AutoLap.DISTANCE_1KM;
        map = Map.GOOGLE;
        sleepAuto = 1;
    }

    /**
     * Assigns every field except hrLevel, gpsTurnOn, zoneHrs and the two goalExerciseDistance
     * fields, which stay null or 0. Arguments are stored as given, with no range or null checks
     * and no conversion between goalDailyDistanceM and goalDailyDistanceMile.
     */
    public Settings(TimeFormat timeFormat, DistanceUnit distanceUnit,
                    WeightUnit weightUnit, HeightUnit heightUnit, Date lastSyncDate, long timeToBed, long wakeUpTime,
                    long goalSleep, int goalSteps, int goalCalories,
                    int window, int sleepAuto, int display, long idleTime,
                    boolean alarmOn, boolean idleTimeOn,
                    boolean vibrationOn, DateFormat dateFormat, long goalExerciseTime, long goalActivityTime, int goalDistance, boolean hourlyAlertOn,
                    long phoneAlertStartTime, long phoneAlertEndTime, Location location, Language language, float goalDailyDistanceM, float goalDailyDistanceMile, AutoLap autoLap,
                    Map map, boolean showFaceOn, Date gmtDate, double altitude, double seaLevel, boolean trackRecord,
                    int temperatureUnit, boolean autoSync, Date dayAndTime, int displayTime,
                    boolean vibration, boolean camera, int pointIndex, double homeAltitude, double officeAltitude, double favouriteAltitude) {
        this.timeFormat = timeFormat;
        this.distanceUnit = distanceUnit;
        this.weightUnit = weightUnit;
        this.lastSyncDate = lastSyncDate;
        this.timeToBed = timeToBed;
        this.wakeUpTime = wakeUpTime;
        this.goalSleep = goalSleep;
        this.goalSteps = goalSteps;
        this.goalCalories = goalCalories;
        this.window = window;
        this.sleepAuto = sleepAuto;
        this.display = display;
        this.idleTime = idleTime;
        this.alarmOn = alarmOn;
        this.idleTimeOn = idleTimeOn;
        this.vibrationOn = vibrationOn;
        this.dateFormat = dateFormat;
        this.goalExerciseTime = goalExerciseTime;
        this.goalActivityTime = goalActivityTime;
        this.goalDistance = goalDistance;
        this.heightUnit = heightUnit;
        this.hourlyAlertOn = hourlyAlertOn;
        this.phoneAlertStartTime = phoneAlertStartTime;
        this.phoneAlertEndTime = phoneAlertEndTime;
        this.location = location;
        this.language = language;
        this.goalDailyDistanceM = goalDailyDistanceM;
        this.goalDailyDistanceMile = goalDailyDistanceMile;
        this.autoLap = autoLap;
        this.map = map;
        this.showFaceOn = showFaceOn;
        this.gmtDate = gmtDate;
        this.altitude = altitude;
        this.seaLevel = seaLevel;
        this.trackRecord = trackRecord;
        this.temperatureUnit = temperatureUnit;
        this.autoSync = autoSync;
        this.dayAndTime = dayAndTime;
        this.displayTime = displayTime;
        this.vibration = vibration;
        this.camera = camera;
        this.pointIndex = pointIndex;
        this.homeAltitude = homeAltitude;
        this.officeAltitude = officeAltitude;
        this.favouriteAltitude = favouriteAltitude;
    }

    /**
     * Copies the same fields the full constructor sets, so hrLevel, gpsTurnOn, zoneHrs and the
     * goalExerciseDistance pair are left null or 0 instead of being taken from the source. The
     * Date fields are shared with the source rather than cloned, so changing one Date changes it
     * in both. A null argument throws NullPointerException at the first read.
     */
    public Settings(Settings settings) {
        this.sleepAuto = settings.sleepAuto;
        this.timeToBed = settings.timeToBed;
        this.alarmOn = settings.alarmOn;
        this.wakeUpTime = settings.wakeUpTime;
        this.window = settings.window;
        this.vibrationOn = settings.vibrationOn;

        this.goalSteps = settings.goalSteps;
        this.goalCalories = settings.goalCalories;
        this.goalSleep = settings.goalSleep;
        this.goalExerciseTime = settings.goalExerciseTime;
        this.goalActivityTime = settings.goalActivityTime;
        this.goalDistance = settings.goalDistance;
        this.lastSyncDate = settings.lastSyncDate;
        this.idleTimeOn = settings.idleTimeOn;

        this.idleTime = settings.idleTime;
        this.dateFormat = settings.dateFormat;
        this.timeFormat = settings.timeFormat;
        this.phoneAlertStartTime = settings.phoneAlertStartTime;
        this.phoneAlertEndTime = settings.phoneAlertEndTime;
        this.hourlyAlertOn = settings.hourlyAlertOn;

        this.display = settings.display;
        this.distanceUnit = settings.distanceUnit;
        this.weightUnit = settings.weightUnit;
        this.heightUnit = settings.heightUnit;
        this.location = settings.location;

        this.language = settings.language;
        this.goalDailyDistanceM = settings.goalDailyDistanceM;
        this.goalDailyDistanceMile = settings.goalDailyDistanceMile;
        this.autoLap = settings.autoLap;
        this.map = settings.map;
        this.showFaceOn = settings.showFaceOn;
        this.gmtDate = settings.gmtDate;

        this.altitude = settings.altitude;
        this.seaLevel = settings.seaLevel;
        this.trackRecord = settings.trackRecord;
        this.temperatureUnit = settings.temperatureUnit;

        this.autoSync = settings.autoSync;
        this.dayAndTime = settings.dayAndTime;
        this.displayTime = settings.displayTime;
        this.vibration = settings.vibration;
        this.camera = settings.camera;
        this.pointIndex = settings.pointIndex;
        this.homeAltitude = settings.homeAltitude;
        this.officeAltitude = settings.officeAltitude;
        this.favouriteAltitude = settings.favouriteAltitude;
    }

    public enum TimeFormat {
        FORMAT_12, FORMAT_24
    }

    public enum DateFormat {
        FORMAT_MMDD, FORMAT_DDMM
    }

    public enum DistanceUnit {
        MILE, KM
    }

    public enum WeightUnit {
        KG, LB
    }

    public enum HrLevel {
        MANUAL, LEVEL1, LEVEL2, LEVEL3
    }

    /**
     * Not stored as a field: getUnit derives it from weightUnit, distanceUnit and heightUnit, and
     * setUnit applies it to them.
     */
    public enum Unit {
        UK, US
    }

    public enum HeightUnit {
        CM, INCH
    }

    public enum Sex {
        FEMALE, MALE
    }

    public enum Location {
        LEFT_HAND, RIGHT_HAND, WAIST
    }

    public enum Language {
        ENGLISH, FRENCH, SPANISH, ITALIAN, GERMAN, DUTCH, PORTUGUESE, SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE
    }

    public enum AutoLap {
        OFF, DISTANCE_400M, DISTANCE_1KM, DISTANCE_2KM, DISTANCE_3KM, DISTANCE_4KM, DISTANCE_5KM
    }

    public enum Map {
        GOOGLE, BAIDU
    }

    public enum GpsTurnOn {
        Gps_Off, Gps_Phone, Gps_Watch
    }

    /**
     * Logs 13 of the fields through DLog, one line each, and changes nothing.
     */
    public void print() {
        DLog.e(TAG, "timeFormat:" + timeFormat);
        DLog.e(TAG, "distanceUnit:" + distanceUnit);
        DLog.e(TAG, "weightUnit:" + weightUnit);
        DLog.e(TAG, "lastSyncDate:" + lastSyncDate);
        DLog.e(TAG, "timeToBed:" + timeToBed);
        DLog.e(TAG, "wakeUpTime:" + wakeUpTime);
        DLog.e(TAG, "goalSteps:" + goalSteps);
        DLog.e(TAG, "goalCalories:" + goalCalories);
        DLog.e(TAG, "goalSleep:" + goalSleep);
        DLog.e(TAG, "window:" + window);
        DLog.e(TAG, "sleepAuto:" + sleepAuto);
        DLog.e(TAG, "display:" + display);
        DLog.e(TAG, "idleTime:" + idleTime);
    }

    /**
     * US selects LB, MILE and INCH; any other value, including UK and null, selects KG, KM and CM,
     * since null fails the == US test.
     */
    public void setUnit(Unit unit) {
        if (unit == Unit.US) {
            this.weightUnit = WeightUnit.LB;
            this.distanceUnit = DistanceUnit.MILE;
            this.heightUnit = HeightUnit.INCH;
        } else {
            this.weightUnit = WeightUnit.KG;
            this.distanceUnit = DistanceUnit.KM;
            this.heightUnit = HeightUnit.CM;
        }
    }

    /**
     * Returns US only when all three units are imperial, and any mix counts as UK. For example, LB
     * weight with KM distance returns UK, so setUnit(getUnit()) turns that mix into all metric.
     */
    public Unit getUnit() {
        if (this.weightUnit == WeightUnit.LB
                && this.distanceUnit == DistanceUnit.MILE
                && this.heightUnit == HeightUnit.INCH) {
            return Unit.US;
        }
        return Unit.UK;
    }
}
