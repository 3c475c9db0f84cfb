/*
 * Holds one user's settings: profile values, a lower/upper bound pair, and three heart-rate zones,
 * each with a min and a max, plus the index of the selected zone. The zone accessors work through
 * selectedZoneIndex. getCurrentMin and getCurrentMax read the selected zone. setCurrentMin and
 * setCurrentMax write to it and also copy the value into lowerBound or upperBound. The age is
 * computed from dateOfBirth through AndUtils. Instances are built from defaults, from every value,
 * or as a copy of another instance.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.AndUtils;

import java.util.Date;
import java.util.TimeZone;

public class SettingsForHrBand {

    private int age;
    private int weight;
    private int height;
    private int upperBound;
    private int lowerBound;
    private Language language;
    private Unit unit;
    private HrLevel hrLevel;
    private Sex sex;
    private Date dateOfBirth;

    /**
     * Zones are addressed as index 0, 1 and 2 by the index and "current" accessors. The defaults
     * make them adjoin: 120-140, 140-160 and 160-180.
     */
    private int zone1Min;
    private int zone1Max;
    private int zone2Min;
    private int zone2Max;
    private int zone3Min;
    private int zone3Max;
    /**
     * Picks the zone that getCurrentMin/Max and setCurrentMin/Max act on. Nothing in this class
     * keeps it within 0..2.
     */
    private int selectedZoneIndex;


    /**
     * Starts with zone 0 selected, so getCurrentMin and getCurrentMax return 120 and 140 until the
     * selection or the zones change.
     */
    public SettingsForHrBand() {
        age = 18;
        weight = 60;
        height = 175;
        lowerBound = 60;
        upperBound = 120;
        language = Language.ENGLISH;
        unit = Unit.US;
        hrLevel = HrLevel.LEVEL1;
        sex = Sex.MALE;
        dateOfBirth = AndUtils.getDateByInt(1990, 1, 1, TimeZone.getDefault());
        zone1Min = 120;
        zone1Max = 140;
        zone2Min = 140;
        zone2Max = 160;
        zone3Min = 160;
        zone3Max = 180;
        selectedZoneIndex = 0;
    }

    /**
     * The arguments are ordered lowerBound before upperBound, and all three zone minimums before
     * the three maximums. Callers must follow that order, because every value is an int and a swap
     * still compiles.
     */
    public SettingsForHrBand(int age, int weight, int height, int lowerBound, int upperBound, Language language, Unit unit, HrLevel hrLevel, Sex sex, Date date, int zone1Min, int zone2Min, int zone3Min, int zone1Max, int zone2Max, int zone3Max, int selectedZoneIndex) {
        this.age = age;
        this.weight = weight;
        this.height = height;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.language = language;
        this.unit = unit;
        this.hrLevel = hrLevel;
        this.sex = sex;
        this.dateOfBirth = date;
        this.zone1Min = zone1Min;
        this.zone1Max = zone1Max;
        this.zone2Min = zone2Min;
        this.zone2Max = zone2Max;
        this.zone3Min = zone3Min;
        this.zone3Max = zone3Max;
        this.selectedZoneIndex = selectedZoneIndex;
    }

    /**
     * Copies every field. The enums and ints are values, but dateOfBirth is copied as a reference,
     * so both objects share one Date instance.
     */
    public SettingsForHrBand(SettingsForHrBand settings) {
        this.age = settings.age;
        this.weight = settings.weight;
        this.height = settings.height;
        this.lowerBound = settings.lowerBound;
        this.upperBound = settings.upperBound;
        this.language = settings.language;
        this.unit = settings.unit;
        this.hrLevel = settings.hrLevel;
        this.sex = settings.sex;
        this.dateOfBirth = settings.dateOfBirth;
        this.zone1Min = settings.zone1Min;
        this.zone1Max = settings.zone1Max;
        this.zone2Min = settings.zone2Min;
        this.zone2Max = settings.zone2Max;
        this.zone3Min = settings.zone3Min;
        this.zone3Max = settings.zone3Max;
        this.selectedZoneIndex = settings.selectedZoneIndex;

    }


    /**
     * Computes the age from dateOfBirth through AndUtils.getAge each time it is called, instead of
     * returning the age field.
     */
    public int getAge() {
        return AndUtils.getAge(dateOfBirth);
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound1) {
        this.lowerBound = lowerBound1;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public HrLevel getHrLevel() {
        return hrLevel;
    }

    public void setHrLevel(HrLevel hrLevel) {
        this.hrLevel = hrLevel;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Returns 0 when selectedZoneIndex is outside 0..2, because getMaxAtIndex falls through to its
     * default.
     */
    public int getCurrentMax() {
        return getMaxAtIndex(selectedZoneIndex);
    }

    public int getCurrentMin() {
        return getMinAtIndex(selectedZoneIndex);
    }

    /**
     * Maps index 0, 1 and 2 to zone1Max, zone2Max and zone3Max, and returns 0 for any other index.
     * With the defaults, index 1 gives 160 and index 5 gives 0.
     */
    public int getMaxAtIndex(int index) {
        int max = 0;
        switch (index) {
            case 0:
                max = zone1Max;
                break;
            case 1:
                max = zone2Max;
                break;
            case 2:
                max = zone3Max;
                break;
            default:
                break;
        }
        return max;
    }

    /**
     * Works the same way as getMaxAtIndex but for minimums. With the defaults, index 2 gives 160
     * and -1 gives 0.
     */
    public int getMinAtIndex(int index) {
        int min = 0;
        switch (index) {
            case 0:
                min = zone1Min;
                break;
            case 1:
                min = zone2Min;
                break;
            case 2:
                min = zone3Min;
                break;
            default:
                break;
        }
        return min;
    }

    /**
     * Writes to the selected zone's minimum. For example, with index 2 selected,
     * setCurrentMin(150) sets zone3Min to 150 and lowerBound to 150.
     */
    public void setCurrentMin(int value) {
        switch (selectedZoneIndex) {
            case 0:
                zone1Min = value;
                break;
            case 1:
                zone2Min = value;
                break;
            case 2:
                zone3Min = value;
                break;
            default:
                break;
        }
        // This runs whatever the index is, so lowerBound always holds the last value given here.
        // With an index outside 0..2, only lowerBound changes.
        lowerBound = value;
    }

    /**
     * Mirrors setCurrentMin for the maximum. It writes the selected zone's max and always sets
     * upperBound to the same value.
     */
    public void setCurrentMax(int value) {
        switch (selectedZoneIndex) {
            case 0:
                zone1Max = value;
                break;
            case 1:
                zone2Max = value;
                break;
            case 2:
                zone3Max = value;
                break;
            default:
                break;
        }
        upperBound = value;
    }

    public int getZone1Max() {
        return zone1Max;
    }

    public void setZone1Max(int zone1Max) {
        this.zone1Max = zone1Max;
    }

    public int getZone2Max() {
        return zone2Max;
    }

    public void setZone2Max(int zone2Max) {
        this.zone2Max = zone2Max;
    }

    public int getZone3Max() {
        return zone3Max;
    }

    public void setZone3Max(int zone3Max) {
        this.zone3Max = zone3Max;
    }

    public int getZone1Min() {
        return zone1Min;
    }

    public void setZone1Min(int zone1Min) {
        this.zone1Min = zone1Min;
    }

    public int getZone2Min() {
        return zone2Min;
    }

    public void setZone2Min(int zone2Min) {
        this.zone2Min = zone2Min;
    }

    public int getZone3Min() {
        return zone3Min;
    }

    public void setZone3Min(int zone3Min) {
        this.zone3Min = zone3Min;
    }

    public int getSelectedZoneIndex() {
        return selectedZoneIndex;
    }

    /**
     * No range check is made. An index outside 0..2 makes the current getters return 0 and the
     * current setters update only the bounds.
     */
    public void setSelectedZoneIndex(int selectedZoneIndex) {
        this.selectedZoneIndex = selectedZoneIndex;
    }

    /**
     * The default constructor selects LEVEL1. MANUAL is declared first, so it has ordinal 0.
     */
    public enum HrLevel {
        MANUAL,
        LEVEL1,
        LEVEL2,
        LEVEL3,
    }

    /**
     * ENGLISH is the default and is declared first.
     */
    public enum Language {
        ENGLISH,
        FRENCH,
        SPANISH,
        ITALIAN,
        GERMAN,
        DUTCH,
        PORTUGUESE,
        SIMPLIFIED_CHINESE,
        TRADITIONAL_CHINESE,
    }

    /**
     * The default constructor selects US.
     */
    public enum Unit {
        UK,
        US,
    }

    public enum Sex {
        FEMALE,
        MALE,
    }
}
