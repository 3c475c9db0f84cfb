/*
 * Holds the identity and feature flags of one connected device and answers feature questions about
 * it. The constructors store the identity fields and reset the HR, height, GPS, sleep and speed
 * features to their none or false values. updateGpsWatchValues later overwrites those features
 * from integer codes, mapping the two function codes onto enum constants by position. Most query
 * methods compare model with fixed lists, some combine getDeviceType, which is derived from name,
 * with numeric version thresholds, and a few reuse isBleOptical, supportGpsOptical and
 * bleOpticalSupportActivitySleep. Nothing is cached, so every answer reflects the fields' current
 * values at call time.
 */
package com.cynerix.goup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceInfo {

    public static final String TAG = "DeviceInfo";

    /**
     * Values come only from getDeviceType, which derives them from name; the version thresholds in
     * supportVibration, supportInchLB, hasWeatherBug and similar checks are keyed on this type
     * rather than on model.
     */
    public enum DeviceType {
        UNKNOWN, CRACKER, FIT_GEAR, SMART_GEAR, SMART_HRM
    }

    /**
     * Declaration order is a contract: setHrFunction indexes values() with the device's integer
     * code, so 0 is No_HR_Fuc, 1 is HR_2_4_G and so on up to 5 for HR_Ble. Reordering or inserting
     * constants changes how every incoming code is read.
     */
    public enum HrFunction {
        No_HR_Fuc, HR_2_4_G, HR_5_3_K, HR_ANT, HR_skin, HR_Ble
    }

    /**
     * Same positional contract as HrFunction, read by setHeightFunction: codes 0, 1 and 2 map to
     * the three constants in declaration order.
     */
    public enum HeightFunction {
        No_Height_Fuc, Height_Gps, Height_Pressure;
    }

    public String deviceID;
    public String name;
    public String model;
    /**
     * Numeric version compared against fixed thresholds such as 43, 54, 125, 126, 145, 154 and 210
     * by the capability checks; getNoOfSettingsPackets also singles out version 0 for two models.
     */
    public int version;
    public Date date;
    public String serialNo;
    /**
     * The shortest constructor sets this to -1; the other two take it from the caller.
     */
    public int userID;
    /**
     * Both shorter constructors pass 0 here, so it is only meaningful when the full constructor is
     * used or the field is assigned later.
     */
    public int batteryLevel;

    public String bleVersion;

    /**
     * Starts as No_HR_Fuc from the constructor; within this class only setHrFunction, directly or
     * through updateGpsWatchValues, changes it.
     */
    public HrFunction hrFunction;
    public HeightFunction heightFunction;
    /**
     * These four flags start false in the constructor and are set together by
     * updateGpsWatchValues.
     */
    public boolean hasAGPS;
    public boolean hasGps;
    public boolean hasSleep;
    public boolean hasSpeed;
    /**
     * Neither this nor hasHrm is assigned by any constructor, so both start at the Java default of
     * false until set from outside.
     */
    public  boolean isBikeWatch;

    /**
     * Reachable both directly and through isHasHrm and setHasHrm; nothing in this class derives it
     * from model.
     */
    public boolean hasHrm;

    /**
     * Stored as given by every constructor and printed by toString; no check in this class reads
     * it.
     */
    public String hr_version;


    //type of language
    public static  enum DeviceLanguage{
    	ENGLISH,
    	CHINESE_ENGLISH,
    	SEVEN_COUNTRIES;
    }
    /**
     * Delegates to the full constructor with batteryLevel 0, userID -1 and an empty bleVersion.
     */
    public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, String hr_version) {
        this(deviceID, name, model, version, date, serialNo, 0, -1, "", hr_version);
    }

    /**
     * Like the shortest constructor but keeps the caller's userID; batteryLevel is still 0 and
     * bleVersion empty.
     */
    public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int userID, String hr_version) {
        this(deviceID, name, model, version, date, serialNo, 0, userID, "", hr_version);
    }

    /**
     * The argument order puts batteryLevel before userId, and both shorter constructors rely on
     * those positions when passing 0 and their userID value; swapping them would silently store
     * the wrong numbers.
     */
    public DeviceInfo(String deviceID, String name, String model, int version, Date date, String serialNo, int batteryLevel, int userId, String bleVersion, String hr_version) {
        this.deviceID = deviceID;
        this.name = name;
        this.model = model;
        this.version = version;
        this.date = date;
        this.serialNo = serialNo;
        this.userID = userId;
        this.batteryLevel = batteryLevel;
        this.bleVersion = bleVersion;

        // Resetting the features here means an object that never receives updateGpsWatchValues
        // reports no HR or height function and no AGPS, GPS, sleep or speed feature.
        hrFunction = HrFunction.No_HR_Fuc;
        heightFunction = HeightFunction.No_Height_Fuc;
        hasSleep = false;
        hasAGPS = false;
        hasGps = false;
        hasSpeed = false;
        this.hr_version = hr_version;
    }

    /**
     * Walks an exact-match chain and then falls back to a substring test, so any model containing
     * "M16" anywhere returns true even if it is not listed: "M16-999" is true through the last
     * branch, while "M15-999" reaches no branch and stays false. A null model gives false. Adding
     * an M14 or M15 model needs its own equals branch.
     */
    public boolean supportFullyAutoSleep() {
        boolean support = false;

        if (model != null && model.equals("M15-365")) {
            support = true;
        }else if (model != null && model.equals("M15-366")) {
            support = true;
        }else if (model != null && model.equals("M15-144")) {
            support = true;
        }else if (model != null && model.equals("M15-628")) {
            support = true;
        }else if (model != null && model.equals("M15-402")) {
            support = true;
        }else if (model != null && model.equals("M15-309")) {
        	support = true;
        }else if (model != null && model.equals("M15-250")) {
            support = true;
        }else if (model != null && model.equals("M15-3322")) {
            support = true;
        }else if (model != null && model.equals("M15-522D")) {
            support = true;
        }else if (model != null && model.equals("M15-408D")) {
            support = true;
        }else if (model != null && model.equals("M15-460D")) {
            support = true;
        }else if (model != null && model.equals("M15-332")) {
            support = true;
        }else if (model != null && model.equals("M15-615D")) {
            support = true;
        }else if (model != null && model.equals("M15-630D")) {
            support = true;
        }else if (model != null && model.equals("M16-080D")) {
            support = true;
        }else if (model != null && model.equals("M16-330D")) {
            support = true;
        }else if (model != null && model.equals("M15-702D")) {
            support = true;
        }else if (model != null && model.equals("M15-703D")) {
            support = true;
        }else if (model != null && model.equals("M15-704D")) {
            support = true;
        }else if (model != null && model.equals("M16-091D")) {
            support = true;
        }else if(model != null && model.equals("M16-088D")){
            support = true;
        }else if(model != null && model.equals("M16-408")){
            support = true;
        }else if(model != null && model.equals("M16-232D")){
            support = true;
        }else if(model != null && model.equals("M15-646D")){
            support = true;
        }else if(model != null && model.equals("M15-303")){
            support = true;
        }else if(model != null && model.equals("M15-307")){
            support = true;
        }else if(model != null && model.equals("M15-248")){
            support = true;
        }else if (model != null && model.equals("M16-678")) {
        	support = true;
        }else if(model != null && model.equals("M16-151")){//HRM
        	support = true;
        }else if(model != null && model.equals("M16-152")){//HRM
        	support = true;
        }else if(model != null && model.equals("M16-188D")){
            support = true;
        }else if(model != null && model.equals("M15-460D")){
            support = true;
        }
        else if(model != null && model.equals("M16-355")){
            support = true;
        }
        else if(model != null && model.equals("M16-368")){
            support = true;
        }
        else if(model != null && model.equals("M16-378")){
            support = true;
        }
        else if(model != null && model.equals("M16-370")){
            support = true;
        }
        else if(model != null && model.equals("M16-460")){
            support = true;
        }else if(model != null &&model.equals("M16-336D")){
        	support = true;
        }else if(model != null && model.equals("M16-457")){
            support = true;
        }else if(model != null && model.equals("M16-470")){
            support = true;
        }else if(model != null && model.equals("M14-1393")){
            support = true;
        }else if(model != null && model.equals("M14-1395")){
            support = true;
        }else if(model != null && model.equals("M16-366D")){
            support = true;
        }
        else if(model != null && model.equals("M16-651")){
            support = true;
        }
        else if(model != null && model.equals("M16-652")){
            support = true;
        }
        else if(model != null && model.equals("M16-653")){
            support = true;
        }
        else if(model != null && model.equals("M16-654")){
            support = true;
        }
        else if(model != null && model.equals("M16-566")){
            support = true;
        }
        else if(model != null && model.equals("M16-567")){
            support = true;
        }
        else if(model != null && model.equals("M16-759")){
            support = true;
        }
        else if(model != null && model.equals("M16-760")){
            support = true;
        }
        else if(model != null && model.equals("M16-761")){
            support = true;
        }
        else if(model != null && model.equals("M16-762")){
            support = true;
        }
        else if(model != null && model.equals("M16-512")){
            support = true;
        }
        else if(model != null && model.contains("M16")){
        	support = true;
        }
        
        return support;
    }

    /**
     * Takes raw integer codes: the first two go through the range-checked setters, and each of the
     * other four becomes true only when it is exactly 1, so 0, 2 or -1 all give false. Example:
     * (3, 2, 1, 0, 1, 1) yields HR_ANT, Height_Pressure, AGPS on, GPS off, sleep on and speed on.
     */
    public void updateGpsWatchValues(int hr_fuc, int height_fuc, int hasAGPS, int hasGPS, int hasSleep, int hasSpeed) {
        setHrFunction(hr_fuc);
        setHeightFunction(height_fuc);
        this.hasAGPS = hasAGPS == 1 ? true : false;
        this.hasGps = hasGPS == 1 ? true : false;
        this.hasSleep = hasSleep == 1 ? true : false;
        this.hasSpeed = hasSpeed == 1 ? true : false;
    }

    /**
     * Out-of-range codes fall back to No_HR_Fuc instead of letting the array index throw
     * ArrayIndexOutOfBoundsException: with six constants, codes 0 to 5 are accepted, while 6 or -1
     * become No_HR_Fuc.
     */
    public void setHrFunction(int value) {
        if (value < 0 || value >= HrFunction.values().length) {
            hrFunction = HrFunction.No_HR_Fuc;
        } else {
            hrFunction = HrFunction.values()[value];
        }
    }

    /**
     * Accepts codes 0 to 2; anything else, for example 3 or -1, becomes No_Height_Fuc rather than
     * throwing.
     */
    public void setHeightFunction(int value) {
        if (value < 0 || value >= HeightFunction.values().length) {
            heightFunction = HeightFunction.No_Height_Fuc;
        } else {
            heightFunction = HeightFunction.values()[value];
        }
    }

    /**
     * Matches name by exact, case-sensitive equality, except for the last branch, which tests a
     * prefix. The starting value is SMART_GEAR, so any non-empty name that is not listed is
     * treated as SMART_GEAR and only a null or empty name gives UNKNOWN. Example: "Cracker" gives
     * CRACKER, but "cracker" falls through every branch and gives SMART_GEAR.
     */
    public DeviceType getDeviceType() {
        DeviceType type = DeviceType.SMART_GEAR;

        // Null is tested first so that none of the later equals or startsWith calls runs on a null
        // name.
        if (name == null || name.equals("")) {
            type = DeviceType.UNKNOWN;
        } else if (name.equals("Led watch")) {
            type = DeviceType.FIT_GEAR;
        } else if (name.equals("Body sensor")) {
            type = DeviceType.CRACKER;
        } else if (name.equals("Newco watch")) {
            type = DeviceType.SMART_GEAR;
        } else if (name.equals("Cracker")) {
            type = DeviceType.CRACKER;
        } else if (name.equals("Fit Gear")) {
            type = DeviceType.FIT_GEAR;
        } else if (name.equals("Smart Gear")) {
            type = DeviceType.SMART_GEAR;
        } else if (name.equals("SOLEUS GO!")) {
            type = DeviceType.SMART_GEAR;
        } else if (name.equals("iFit Active")) {
            type = DeviceType.SMART_GEAR;
        } else if (name.equals("Timex")) {
            type = DeviceType.SMART_GEAR;
        } else if (name.equals("iFit Act")) {
            type = DeviceType.CRACKER;
        } else if (name.equals("Soleus PUSH")) {
            type = DeviceType.CRACKER;
        } else if (name.startsWith("Smart HRM")) {
            type = DeviceType.SMART_HRM;
        }

        return type;
    }

    /**
     * Builds a newline-separated key:value dump. The locals shadow the fields, so each value is
     * read through this, and null fields print as "null" through string concatenation.
     * batteryLevel, bleVersion, hasSpeed, hasHrm and isBikeWatch are not included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String deviceID = "deviceID:" + this.deviceID;
        String name = "\nname:" + this.name;
        String model = "\nmodel:" + this.model;
        String version = "\nversion:" + this.version;
        String date = "\ndate:" + this.date;
        String serialNo = "\nserialNo:" + this.serialNo;
        String userID = "\nuserID:" + this.userID;

        String hr_fuc = "\nhr_fuc:" + this.hrFunction;
        String height_fuc = "\nheight_fuc:" + this.heightFunction;

        String hasAGPS = "\nhas agps:" + this.hasAGPS;
        String hasGps = "\nhas gps:" + this.hasGps;
        String sleep = "\nhas sleep:" + this.hasSleep;
        String hrVersion = "\nhr_version:" + this.hr_version;
        builder.append(deviceID);
        builder.append(name);
        builder.append(model);
        builder.append(version);
        builder.append(date);
        builder.append(serialNo);
        builder.append(userID);
        builder.append(hr_fuc);
        builder.append(height_fuc);
        builder.append(hasAGPS);
        builder.append(hasGps);
        builder.append(sleep);
        builder.append(hrVersion);

        return builder.toString();
    }

    /**
     * Keyed on name, unlike getNoOfSettingsPackets, which is keyed on model. The default is true;
     * the first listed name is false below version 125 (124 gives false, 125 gives true), and the
     * Cracker name is false at any version. A null name gives true.
     */
    public boolean hasThreeSettingsPackets() {
        boolean hasThreeSettingsPackets = true;

        if (name != null && name.equals("SOLEUS GO!") && version < 125) {
            hasThreeSettingsPackets = false;
        } else if (name != null && name.equals("Cracker")) {
            hasThreeSettingsPackets = false;
        }

        return hasThreeSettingsPackets;
    }

    public boolean supportCalibration() {
        boolean support = true;

        if (this.getDeviceType() == DeviceType.SMART_GEAR) {
            support = true;

        }
        else if (this.getDeviceType() == DeviceType.FIT_GEAR && version >= 54) {
            support = true;
        } else if (this.getDeviceType() == DeviceType.CRACKER && version >= 43) {
            support = true;
        }

        return support;
    }

    public boolean supportCalories() {
    	
        return false;
    }
    
    public boolean canStoreLB() {
    	boolean support = true;

        if (this.getDeviceType() == DeviceType.SMART_GEAR && version >= 125) {

        } else if (this.getDeviceType() == DeviceType.FIT_GEAR && version >= 54) {

        } else if (this.getDeviceType() == DeviceType.CRACKER && version >= 43) {

        }
        return support;
    }

    /**
     * Only SMART_GEAR from version 125 and FIT_GEAR from version 54 qualify; CRACKER and UNKNOWN
     * are false at any version. Example: a FIT_GEAR device at version 53 gives false, and at 54
     * gives true.
     */
    public boolean supportVibration() {
        boolean support = false;

        if (this.getDeviceType() == DeviceType.SMART_GEAR && version >= 125) {
            support = true;
        } else if (this.getDeviceType() == DeviceType.FIT_GEAR && version >= 54) {
            support = true;
        }

        return support;
    }

    /**
     * Smart Gear from version 126, Cracker from version 64.
     */
    public boolean supportInchLB() {
        boolean support = false;

        // The type comes from name through getDeviceType, so the thresholds apply to name matches:
        // a CRACKER name at version 63 gives false and at 64 gives true, while FIT_GEAR never
        // qualifies.
        if (this.getDeviceType() == DeviceType.SMART_GEAR && version >= 126) {
            support = true;
        }

        if (this.getDeviceType() == DeviceType.CRACKER && version >= 64) {
            support = true;
        }

        return support;
    }

    public boolean supportSleepTarget() {
        boolean support = false;

        if (this.getDeviceType() == DeviceType.SMART_GEAR && version >= 145) {
            support = false;
        }

        return support;
    }

    /**
     * Exact match on two models; any other or null model gives false, and version is not
     * consulted.
     */
    public boolean supportUsername() {
        boolean support = false;

        if (model != null && (model.equals("M13-1521") || model.equals("M14-168"))) {
            support = true;
        }

        return support;
    }

    /**
     * Inclusive upper bound: a SMART_GEAR device at version 154 returns true, at 155 false. Any
     * other type returns false at any version.
     */
    public boolean hasWeatherBug() {
        boolean hasBug = false;

        if (this.getDeviceType() == DeviceType.SMART_GEAR && version <= 154) {
            hasBug = true;
        }

        return hasBug;
    }

    /**
     * For SMART_GEAR devices model must be non-null, since equals is called on it directly and a
     * null model throws NullPointerException there. The result depends only on the device type: it
     * is true unless getDeviceType returns SMART_GEAR.
     */
    public boolean alwaysChangeStride() {
        boolean alwaysChangeStride = true;

        if (this.getDeviceType() == DeviceType.SMART_GEAR) {
            // Both the plain spelling and the spelling with a trailing space are matched, because
            // equals compares every character.
            if ((model.equals("M14-168") || model.equals("M14-168 ")) && version >= 153) {
                alwaysChangeStride = false;
            } else if (model.equals("M13-1666") && version >= 158) {
                alwaysChangeStride = false;
            } else if (model.equals("M13-1540") && version >= 166) {
                alwaysChangeStride = false;
            } else {
                alwaysChangeStride = false;
            }
        }

        return alwaysChangeStride;
    }

    /**
     * This and the following model checks up to getNoOfSettingsPackets call model.equals without a
     * null guard, so model must be set before calling them or a NullPointerException is thrown.
     */
    public boolean supportGB2312() {
        boolean support = false;

        if ((model.equals("M14-690D"))) {
            support = true;
        }

        return support;
    }

    /**
     * Only M14-690D has a version floor here (209 gives false, 210 gives true); every other listed
     * model qualifies at any version. M14-690D is also true for supportGB2312 at any version.
     */
    public boolean supportUTF8() {
        boolean support = false;

        if (model.equals("M14-690D") && version >= 210) {
            support = true;
        } else if (model.equals("M15-365")) {
            support = true;
        } else if (model.equals("M15-144")) {
            support = true;
        } else if (model.equals("M15-146")) {
            support = true;
        } else if (model.equals("M15-250")) {
            support = true;
        } else if (model.equals("M15-402")) {
            support = true;
        } else if (model.equals("M15-332")) {
            support = true;
        }else if (model.equals("M16-457")) {
        	support = true;
        }else if (model.equals("M16-460")) {
        	support = true;
        }else if (model.equals("M16-472")) {
        	support = true;
        }else if (model.equals("M16-470")) {
        	support = true;
        }else if (model.equals("M16-474")) {
        	support = true;
        }else if (model.equals("M16-759")) {
        	support = true;
        }else if (model.equals("M16-760")) {
        	support = true;
        }else if (model.equals("M16-761")) {
        	support = true;
        }else if (model.equals("M16-762")) {
        	support = true;
        }else if (model.equals("M16-566")) {
        	support = true;
        }else if (model.equals("M16-567")) {
        	support = true;
        }else if (model.equals("M16-512")) {
        	support = true;
        }


        return support;
    }
    
    /**
     * Exact match on a single model; version is ignored.
     */
    public boolean supportUpgrade() {
    	boolean support = false;

    	if ((model.equals("M14-690D"))) {
    		support = true;
    	}

    	return support;
    }
    /**
     * Two models qualify. M14-351D also makes supportSoleusExecriseNoSpeed true, while M15-047,
     * the model checked by supportSoleusExecriseNoHr, is not in this list.
     */
    public boolean supportSoleusExecrise() {
    	boolean support = false;

    	if ((model.equals("M14-351D")) || model.equals("M15-176D")) {
    		support = true;
    	}

    	return support;
    }
    public boolean supportSoleusExecriseNoSpeed() {
    	boolean support = false;

    	if ((model.equals("M14-351D"))) {
    		support = true;
    	}

    	return support;
    }
    public boolean supportSoleusExecriseNoHr() {
    	boolean support = false;

    	if ((model.equals("M15-047"))) {
    		support = true;
    	}

    	return support;
    }

    /**
     * Any unlisted model gives the default of 3. Most listed models give 4, M13-470 gives 2 and
     * M16-160 gives 1. Matching is by exact equality, so the model must agree character for
     * character, and model must not be null.
     */
    public int getNoOfSettingsPackets() {
        int noOfPackets = 3;

        if (model.equals("M14-690D")) {
            noOfPackets = 4;
        } else if (model.equals("M14-380D")) {
            noOfPackets = 4;
        }else if (model.equals("M14-1280-213")) {
        	noOfPackets = 4;
        	
        }else if (model.equals("M15-176D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-266D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-265D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-267D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-525D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-522D")) {
            noOfPackets = 4;
        }

        else if (model.equals("M15-646D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-615D")) {
            noOfPackets = 4;
        }else if (model.equals("M15-630D")) {
            noOfPackets = 4;
        }else if (model.equals("M16-080D")) {
            noOfPackets = 4;
        }else if (model.equals("M16-330D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-702D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-703D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M15-704D")) {
            noOfPackets = 4;
        }
        else if (model.equals("M16-091D")) {
            noOfPackets = 4;
        }else if(model.equals("M16-088D")){
            noOfPackets = 4;
        }else if(model.equals("M16-408")){
            noOfPackets = 4;
        }else if(model.equals("M16-232D")){
            noOfPackets = 4;
        }else if(model.equals("M15-376D")){
            noOfPackets = 4;
        }else if(model.equals("M14-352D")){
            noOfPackets = 4;
        }else if(model.equals("M14-351D")){
            noOfPackets = 4;
        }else if(model.equals("M15-335D")){
            noOfPackets = 4;
        }else if(model.equals("M15-047")){
            noOfPackets = 4;
        }else if(model.equals("M14-442")){
            noOfPackets = 4;
        }else if(model.equals("M14-877")){
            noOfPackets = 4;
        }else if(model.equals("M14-841")){
            noOfPackets = 4;
        }else if(model.equals("M14-1393")){
        	noOfPackets = 4;
        	// Version 0 drops this model back to 3: M14-1393 at version 0 gives 3, at version 1
        	// gives 4.
        	if(version == 0){
        		noOfPackets = 3;
        	}
        }else if(model.equals("M14-1394")){
        	noOfPackets = 4;
        }else if(model.equals("M14-1395")){
        	noOfPackets = 4;
        	// Same version-0 rule as M14-1393 above.
        	if(version == 0){
        		noOfPackets = 3;
        	}
        }else if(model.equals("M15-250")){
            noOfPackets = 4;
        }else if(model.equals("M15-332")){
            noOfPackets = 4;
        }else if(model.equals("M16-188D")){
            noOfPackets = 4;
        }else if(model.equals("M15-460D")){
            noOfPackets = 4;
        }
        else if(model.equals("M16-460")){
            noOfPackets = 4;
        }
        else if(model.equals("M16-457")){
            noOfPackets = 4;
        }
        else if(model.equals("M16-470")){
            noOfPackets = 4;
        }else if(model.equals("M13-470")){
        	noOfPackets = 2;
        }
        else if (model.equals("M16-160")) {// SW2
        	// The same model string is tested by isSW2, but that check uses contains, so a longer
        	// model embedding it is SW2 there yet gets the default of 3 here.
        	noOfPackets = 1;
        }
        else if (model.equals("M15-628")) {
        	noOfPackets = 4;
        }
        else if (model.equals("M15-627")) {
        	noOfPackets = 4;
        }
        else if (model.equals("M15-626")) {
        	noOfPackets = 4;
        }
        else if (model.equals("M15-248")) {
        	noOfPackets = 4;
        }
        else if (model.equals("M16-678")) {
        	noOfPackets = 4;
        }
        else if(model.equals("M16-759")){
            noOfPackets = 4;
        }
        else if(model.equals("M16-760")){
            noOfPackets = 4;
        }
        else if(model.equals("M16-761")){
            noOfPackets = 4;
        }
        else if(model.equals("M16-762")){
            noOfPackets = 4;
        }
        return noOfPackets;
    }

    public int getResetYear() {
        return 2014;
    }

    /**
     * Null-guarded exact matches. Every listed analog model except M14-728 also gets 4 packets
     * from getNoOfSettingsPackets; M14-728 gets the default of 3.
     */
    public boolean isAnalog() {
        boolean isAnalog = false;

        if (model != null && model.equals("M14-728")) {
            isAnalog = true;
        } else if (model != null && model.equals("M15-248")) {
            isAnalog = true;
        }
        else if (model != null && model.equals("M15-626")) {
        	isAnalog = true;
        }
        else if (model != null && model.equals("M15-627")) {
        	isAnalog = true;
        }else if (model != null && model.equals("M15-628")) {
        	isAnalog = true;
        }else if (model != null && model.equals("M16-678")) {
        	isAnalog = true;
        }
        return isAnalog;
    }

    /**
     * Works as an opt-out list: true unless model is exactly one of the two listed, and a null
     * model gives true.
     */
    public boolean supportNotification() {
        boolean support = true;

        if (model != null && model.equals("M16-330D")) {
            support = false;
        }else if (model != null && model.equals("M16-336D")) {
            support = false;
        }
        return support;
    }

    /**
     * Fixed answer with no model or version test.
     */
    public boolean supportSound() {
        boolean support = false;
        return support;
    }

    /**
     * Fixed answer with no model or version test.
     */
    public boolean supportSyncByDate() {
        boolean support = true;
        return support;
    }

    /**
     * Mostly exact matches, but four entries use contains, so a model such as "M16-328-A" matches
     * through "M16-328", while "M16-334-A" misses the exact "M16-334" entry and gives false. A
     * null model gives false.
     */
    public boolean supportGps() {
        boolean support = false;

        if (model != null && model.equals("M14-380D")) {
            support = true;
        } else if (model != null && model.equals("M15-176D")) {
            support = true;
        }
        else if (model != null && model.equals("M14-351D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-266D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-267D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-525D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-522D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-646D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-615D")) {
            support = true;
        }else if (model != null && model.equals("M15-630D")) {
            support = true;
        }else if (model != null && model.equals("M16-080D")) {
            support = true;
        }else if (model != null && model.equals("M16-330D")) {
            support = true;
        }else if (model != null && model.equals("M15-702D")) {
            support = true;
        }else if (model != null && model.equals("M15-703D")) {
            support = true;
        }else if (model != null && model.equals("M15-704D")) {
            support = true;
        }else if (model != null && model.equals("M16-088D")) {
            support = true;
        }else if (model != null && model.equals("M16-408")) {
            support = true;
        }else if(model != null && model.equals("M15-376D")){
            support = true;
        }else if(model != null && model.equals("M15-265D")){
            support = true;
        }else if(model != null && model.equals("M15-335D")){
            support = true;
        }else if(model != null && model.equals("M15-250")){
            support = true;
        }else if(model != null && model.equals("M16-188D")){
            support = true;
        }else if(model != null && model.equals("M16-336D")){
            support = true;
        }else if(model != null && model.contains("M14-1073")){
            support = true;
        }else if(model != null && model.contains("M16-328")){
            support = true;
        }else if(model != null && model.contains("M16-341")){
            support = true;
        }else if(model != null && model.contains("M16-345")){
            support = true;
        }else if(model != null && model.equals("M15-408")){
            support = true;
        }else if(model != null && model.equals("M15-402")){
            support = true;
        }else if(model != null && model.equals("M16-334")){
            support = true;
        }else if(model != null && model.equals("M16-366D")){
            support = true;
        }

        return support;
    }

    /**
     * A separate list from supportGps and isBleOptical; support3Dsensor requires this to be true.
     * A null model gives false.
     */
    public boolean supportGpsOptical() {
        boolean support = false;

        if (model != null && model.equals("M14-380D")) {
            support = true;
        } else if (model != null && model.equals("M15-176D")) {
            support = true;
        }
        else if (model != null && model.equals("M14-351D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-266D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-267D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-525D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-522D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-646D")) {
            support = true;
        }
        else if (model != null && model.equals("M15-615D")) {
            support = true;
        }else if (model != null && model.equals("M15-630D")) {
            support = true;
        }else if (model != null && model.equals("M16-080D")) {
            support = true;
        }else if (model != null && model.equals("M16-330D")) {
            support = true;
        }else if (model != null && model.equals("M15-702D")) {
            support = true;
        }else if (model != null && model.equals("M15-703D")) {
            support = true;
        }else if (model != null && model.equals("M15-704D")) {
            support = true;
        }else if (model != null && model.equals("M16-091D")) {
            support = true;
        }else if (model != null && model.equals("M16-088D")) {
            support = true;
        }else if (model != null && model.equals("M16-408")) {
            support = true;
        }
        else if(model != null && model.equals("M15-376D")){
            support = true;
        }else if(model != null && model.equals("M15-265D")){
            support = true;
        }else if(model != null && model.equals("M15-335D")){
            support = true;
        }else if(model != null && model.equals("M14-383D")){
            support = true;
        }
        else if(model != null && model.equals("M14-351D")){
            support = true;
        }
        else if(model != null && model.equals("M14-352D")){
            support = true;
        }
        else if(model != null && model.equals("M14-361D")){
            support = true;
        }
        else if(model != null && model.equals("M14-360D")){
            support = true;
        }else if(model != null && model.equals("M15-250")){
            support = true;
        }else if(model != null && model.equals("M16-188D")){
        	support = true;
        }
        
        return support;
    }
    
    /**
     * Gives the same answer as isBleOptical for every model, including false for a null model.
     */
    public boolean supportTrackRecord(){
    	boolean support = false;
    	
    	if(isBleOptical()){
    		support = true;
    	}
    	
    	return support;
    }
    
    /**
     * True for any device that is not BLE optical, and for BLE optical devices only when
     * bleOpticalSupportActivitySleep also holds. Examples: an unlisted or null model gives true
     * through the first branch; M14-380D is BLE optical and in the activity-sleep list, so true;
     * M15-176D is BLE optical but not in that list, so false.
     */
    public boolean supportCalibrate(){
    	boolean support = false;
    	
    	if(!isBleOptical()){
    		support = true;
    	}else if(isBleOptical() && bleOpticalSupportActivitySleep()){
    		support = true;
    	}
    	
    	return support;
    }
    
    /**
     * Needs all three conditions: in the GPS optical list, speed supported, and not in the
     * activity-sleep list. M15-176D passes all three and gives true; M14-380D is in the
     * activity-sleep list and gives false; M14-351D fails supportSpeed and gives false; a null
     * model fails supportGpsOptical.
     */
    public boolean support3Dsensor(){
    	boolean support = false;
    	
    	if(supportGpsOptical() && supportSpeed()){
    		if(!bleOpticalSupportActivitySleep()){
    			support = true;
    		}
    	}
    	
    	return support;
    }

    /**
     * Returns a new list on each call, filled in the order the entries are added. A null model
     * returns an empty list; any other model gets at least one entry, and unlisted models get
     * ENGLISH only. M14-1394 is the one case without ENGLISH. Example: M16-512 yields ENGLISH,
     * SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE in that order.
     */
    public List<Settings.Language> getSupportLanguages(){
    	List<Settings.Language> languages=new ArrayList<Settings.Language>();
    	if (model != null) {
		   if (model.equals("M14-1393")||model.equals("M15-267D")||model.equals("M15-525D")||
			   model.equals("M15-615D")||model.equals("M15-630D")||model.equals("M16-080D")||
			   model.equals("M16-330D")||model.equals("M15-702D")||model.equals("M15-703D")||
			   model.equals("M15-704D")||model.equals("M16-091D")||model.equals("M16-088D")||
			   model.equals("M16-408")||model.equals("M16-232D")||model.equals("M15-522D")||
			   model.equals("M15-646D")||model.equals("M15-460D")||model.equals("M15-376D")) {
			   languages.add(Settings.Language.ENGLISH);
			   languages.add(Settings.Language.FRENCH);
			   languages.add(Settings.Language.SPANISH);
			   languages.add(Settings.Language.ITALIAN);
			   languages.add(Settings.Language.GERMAN);
			   languages.add(Settings.Language.DUTCH);
			   languages.add(Settings.Language.PORTUGUESE);
		   }else if(model.equals("M14-1394")){
			   languages.add(Settings.Language.SIMPLIFIED_CHINESE);
		   }else if(model.equals("M14-1395")||model.equals("M15-365")||model.equals("M16-460")||
				   model.equals("M15-309")||model.equals("M16-457")||model.equals("M16-566")||
				   model.equals("M16-567")||model.equals("M16-759")||model.equals("M16-760")||
				   model.equals("M16-761")||model.equals("M16-762")){
			   languages.add(Settings.Language.ENGLISH);
			   languages.add(Settings.Language.SIMPLIFIED_CHINESE);
		   }
		   else if(model.equals("M15-266D")){
			   languages.add(Settings.Language.ENGLISH);
			   languages.add(Settings.Language.GERMAN);
		   }else if(model.equals("M15-265D")||model.equals("M16-470")){
			   languages.add(Settings.Language.ENGLISH);
		   }
		   else if(model.equals("M15-335D")){
			   languages.add(Settings.Language.ENGLISH);
			   languages.add(Settings.Language.GERMAN);
		   }else if(model.equals("M16-512")){
			   languages.add(Settings.Language.ENGLISH);
			   languages.add(Settings.Language.SIMPLIFIED_CHINESE);
			   languages.add(Settings.Language.TRADITIONAL_CHINESE);
		   }
		   else{
			   languages.add(Settings.Language.ENGLISH);
		    }
    	}
    	return languages;
    }
    /**
     * Maps model to one of the codes "ML", "C", "CE" or "E", with "E" for any unlisted non-null
     * model; a null model leaves the initial empty string. Its model sets are separate from
     * getSupportLanguages and do not line up one to one: M16-151 gets "CE" here but only ENGLISH
     * there, and M15-309 gets "E" here but two languages there, so both methods need updating
     * together.
     */
    public String getSupportLanguagesType(){
    	String type="";
    	if (model != null) {
    	if (model.equals("M14-1393")) {//ML
 		   type="ML";
 		}else if(model.equals("M14-1394")){//CHINESE SIMPLIFY
			   type="C";
			}else if(model.equals("M14-1395")||model.equals("M15-365")||model.equals("M16-151")||model.equals("M16-460")){//CE
			   type="CE";
			}else if(model.equals("M15-266D")||model.equals("M15-335D")||model.equals("M15-267D")||model.equals("M15-525D")||model.equals("M15-522D")||
					model.equals("M15-646D")||model.equals("M15-615D")||model.equals("M15-630D")||model.equals("M16-080D")||
				    model.equals("M16-330D")||model.equals("M15-702D")||model.equals("M15-703D")||model.equals("M15-704D")||
				    model.equals("M16-091D")||model.equals("M16-088D")||model.equals("M16-408")||model.equals("M15-460D")||
				    model.equals("M16-232D")||model.equals("M15-376D")){//ML
			   type="ML";
			}else{
			   type="E";
			}
    	}
 		return type;
    }
    /**
     * Plain accessor pair for hasHrm; the value is whatever was last assigned, false if never set.
     */
    public boolean isHasHrm() {
        return hasHrm;
    }

    public void setHasHrm(boolean hasHrm) {
        this.hasHrm = hasHrm;
    }
    
    /**
     * Exact matches. supportTrackRecord, supportCalibrate and supportSpeed all build on this, so
     * adding a model here changes all three answers. A null model gives false.
     */
    public boolean isBleOptical() {
    	boolean support = false;
    	
    	if (model != null && model.equals("M14-351D")) {
            support = true;
        }else if (model != null && model.equals("M14-352D")) {
             support = true;
        }else if (model != null && model.equals("M14-361D")) {
             support = true;
        }else if (model != null && model.equals("M14-380D")) {
            support = true;
        }else if (model != null && model.equals("M14-360D")) {
            support = true;
        }else if (model != null && model.equals("M14-383D")) {
            support = true;
        }else if (model != null && model.equals("M15-176D")) {
            support = true;
        }else if (model != null && model.equals("M15-266D")) {
        	support = true;
        }else if (model != null && model.equals("M15-265D")) {
            support = true;
        }else if (model != null && model.equals("M15-267D")) {
            support = true;
        }else if (model != null && model.equals("M14-351D")) {
            support = true;
        }else if (model != null && model.equals("M15-615D")) {
            support = true;
        }else if (model != null && model.equals("M15-630D")) {
            support = true;
        }else if (model != null && model.equals("M16-080D")) {
            support = true;
        }else if (model != null && model.equals("M16-330D")) {
            support = true;
        }else if (model != null && model.equals("M15-702D")) {
            support = true;
        }else if (model != null && model.equals("M15-703D")) {
            support = true;
        }else if (model != null && model.equals("M15-704D")) {
            support = true;
        }else if (model != null && model.equals("M16-091D")) {
            support = true;
        }else if (model != null && model.equals("M16-088D")) {
            support = true;
        }else if (model != null && model.equals("M16-408")) {
            support = true;
        }else if (model != null && model.equals("M16-232D")) {
            support = true;
        }else if (model != null && model.equals("M15-525D")) {
            support = true;
        }else if (model != null && model.equals("M15-522D")) {
            support = true;
        }else if (model != null && model.equals("M16-188D")) {
            support = true;
        }else if(model != null && model.equals("M15-335D")){
            support = true;
        }else if(model != null && model.equals("M15-376D")){
            support = true;
        }else if(model != null && model.equals("M15-265D")){
            support = true;
        }else if(model != null && model.equals("M15-335D")){
            support = true;
        }else if(model != null && model.equals("M15-3322")){
            support = true;
        }else if(model != null && model.equals("M15-460D")){
            support = true;
        }
    	
    	return support;
    }
    
    /**
     * BLE optical models minus two exceptions: M14-351D and M14-360D are BLE optical yet give
     * false, while M15-176D gives true. Non-optical and null models give false.
     */
    public boolean supportSpeed() {
    	
    	boolean support = false;
    	
    	if (model != null && isBleOptical() && !model.equals("M14-351D") && !model.equals("M14-360D")) {
    		support = true;
    	}
    	
    	return support;
    }
    /**
     * Works as an opt-out by substring: any model containing M14-351D gives false; null and all
     * other models give true.
     */
    public boolean supportStride() {
    	
    	boolean support = true;
    	
    	if (model != null && model.contains("M14-351D")) {
    		support = false;
    	}
    	
    	return support;
    }
    /**
     * Defaults to true and gives false when model contains any listed code as a substring. Because
     * contains is used, a longer string embedding a code, such as "M16-4601", also matches
     * "M16-460" and gives false. A null model gives true.
     */
    public boolean supportHeartRate() {
    	
    	boolean support = true;
    	
    	if (model != null && model.contains("M14-1125")) {
    		support = false;
    	}else if (model != null && model.contains("M14-1298")) {
    		support = false;
    	}else if (model != null && model.contains("M14-680")) {
    		support = false;
    	}else if (model != null && model.contains("M14-1188")) {
    		support = false;
    	}else if (model != null && model.contains("M15-426")) {
    		support = false;
    	}else if (model != null && model.contains("M16-355")) {
    		support = false;
    	}else if (model != null && model.contains("M16-368")) {
    		support = false;
    	}else if (model != null && model.contains("M16-378")) {
    		support = false;
    	}else if (model != null && model.contains("M16-370")) {
    		support = false;
    	}else if (model != null && model.contains("M16-396")) {
    		support = false;
    	}else if (model != null && model.contains("M16-460")) {
    		support = false;
    	}else if (model != null && model.contains("M16-654")) {
    		support = false;
    	}else if (model != null && model.contains("M16-653")) {
    		support = false;
    	}else if (model != null && model.contains("M16-652")) {
    		support = false;
    	}else if (model != null && model.contains("M16-651")) {
    		support = false;
    	}else if (model != null && model.contains("M16-480")) {
    		support = false;
    	}else if (model != null && model.contains("M16-481")) {
    		support = false;
    	}else if (model != null && model.contains("M16-482")) {
    		support = false;
    	}else if (model != null && model.contains("M16-483")) {
    		support = false;
    	}else if (model != null && model.contains("M16-759")) {
    		support = false;
    	}else if (model != null && model.contains("M16-512")) {
    		support = false;
    	}else if (model != null && model.contains("M16-888")) {
    		support = false;
    	}
    	
    	return support;
    }
    
    /**
     * A substring list kept independent of isBleOptical. M15-250 is here but is not BLE optical,
     * so in supportCalibrate it already gives true through the non-optical branch. A null model
     * gives false.
     */
    public boolean bleOpticalSupportActivitySleep(){
    	boolean support = false;
    	
    	if (model != null && model.contains("M14-380D")) {
    		support = true;
    	}else if (model != null && model.contains("M15-266D")) {
    		support = true;
    	}else if (model != null && model.contains("M15-265D")) {
    		support = true;
    	}else if (model != null && model.contains("M15-267D")) {
    		support = true;
    	}else if (model != null && model.contains("M14-352D")) {
    		support = true;
    	}else if (model != null && model.contains("M14-361D")) {
    		support = true;
    	}else if (model != null && model.contains("M14-383D")) {
    		support = true;
    	}else if (model != null && model.contains("M15-335D")) {
    		support = true;
    	}else if (model != null && model.contains("M15-376D")) {
    		support = true;
    	}else if(model != null && model.contains("M15-250")){
    		support = true;
    	}else if(model != null && model.contains("M15-525D")){
    		support = true;
    	}else if(model != null && model.contains("M15-522D")){
    		support = true;
    	}else if(model != null && model.contains("M15-615D")){
    		support = true;
    	}else if(model != null && model.contains("M15-630D")){
    		support = true;
    	}else if(model != null && model.contains("M16-080D")){
    		support = true;
    	}else if(model != null && model.contains("M16-330D")){
    		support = true;
    	}else if(model != null && model.contains("M15-702D")){
    		support = true;
    	}else if(model != null && model.contains("M15-703D")){
    		support = true;
    	}else if(model != null && model.contains("M15-704D")){
    		support = true;
    	}else if(model != null && model.contains("M16-091D")){
    		support = true;
    	}else if(model != null && model.contains("M16-088D")){
    		support = true;
    	}else if(model != null && model.contains("M16-408")){
    		support = true;
    	}else if(model != null && model.contains("M16-232D")){
    		support = true;
    	}else if(model != null && model.contains("M16-188D")){
    		support = true;
    	}else if(model != null && model.contains("M15-460D")){
    		support = true;
    	}
    	return support;
    }
    
    /**
     * Exact matches on five models; M15-629 is the only one of them that isAnalog does not list.
     */
    public boolean supportSendEmail(){
    	boolean support = false;
    	
    	if(model!=null && model.equals("M15-626")){
    		support = true;
    	}else if(model!=null && model.equals("M15-248")){
    		support = true;
    	}else if(model!=null && model.equals("M15-627")){
    		support = true;
    	}else if(model!=null && model.equals("M15-629")){
    		support = true;
    	}else if(model!=null && model.equals("M16-678")){
    		support = true;
    	}
    	
    	return support;
    }
    
    /**
     * True only for models containing M14-680; the same code also makes supportHeartRate false.
     */
    public boolean notPair(){
    	boolean support = false;
    	
    	if (model != null && model.contains("M14-680")) {
    		support = true;
    	}
    	
    	return support;
    }
    
    //HRM BRAND
    public boolean supportHrmBand(){
    	// The same two models are in supportFullyAutoSleep's list, and getSupportLanguagesType
    	// gives M16-151 the "CE" code but leaves M16-152 at "E".
    	boolean support = false;

    	if(model != null && model.equals("M16-151")){//HRM
    		support = true;
    	}else if(model != null && model.equals("M16-152")){//HRM
    		support = true;
    	}
    	
    	return support;
    }
    
    /**
     * Exact matches on seven models; four of them (M16-080D, M16-330D, M16-336D, M16-366D) also
     * satisfy supportStateSetttings, which uses contains.
     */
    public boolean supportAlitSettings(){
    	boolean support = false;
    	
    	if(model != null && model.equals("M16-080D")){
    		support = true;
    	}else if(model != null && model.equals("M16-330D")){
    		support = true;
    	}else if(model != null && model.equals("M15-702D")){
    		support = true;
    	}else if(model != null && model.equals("M15-703D")){
    		support = true;
    	}else if(model != null && model.equals("M15-704D")){
    		support = true;
    	}else if(model != null && model.equals("M16-336D")){
    		support = true;
    	}else if(model != null && model.equals("M16-366D")){
    		support = true;
    	}
    	
    	return support;
    }
    
    /**
     * Works as an opt-out by substring: false only when model contains M14-1188, which
     * supportHeartRate also excludes; null and other models give true.
     */
    public boolean supportBatteryLevel(){
    	boolean support = true;
    	
    	if (model != null && model.contains("M14-1188")) {
    		support = false;
    	}
    	
    	return support;
    }
    
    /**
     * Substring match on one code, M15-426, which also makes supportHeartRate false; a null model
     * gives false.
     */
    public boolean supportAltiRunning(){
    	boolean support = false;
    	
    	if (model != null && model.contains("M15-426")) {
    		support = true;
    	}
    	
    	return support;
    }
    /**
     * Substring matches on five codes; a null model gives false.
     */
    public boolean supportStateSetttings(){
    	boolean support = false;
    	
    	if (model != null && model.contains("M16-080D")) {
    		support = true;
    	}else if (model != null && model.contains("M16-330D")) {
    		support = true;
    	}else if (model != null && model.contains("M16-188D")) {
    		support = true;
    	}else if (model != null && model.contains("M16-336D")) {
    		support = true;
    	}else if (model != null && model.contains("M16-366D")) {
    		support = true;
    	}
    	
    	return support;
    }
    
    /**
     * Uses contains, so any model embedding M16-160 counts, whereas getNoOfSettingsPackets returns
     * 1 only for the exact string.
     */
    public boolean isSW2(){
    	boolean support = false;
    	
    	if (model != null && model.contains("M16-160")) {
    		support = true;
    	}
    	
    	return support;
    }
    
    /**
     * Substring matches, so a model embedding any listed code qualifies; a null model gives false.
     * M15-309 is the only non-M16 code in this list.
     */
    public boolean supportCamera(){
    	boolean support = false;
    	
    	if (model != null && model.contains("M16-457")) {
    		support = true;
    	}else if (model != null && model.contains("M16-460")) {
    		support = true;
    	}else if (model != null && model.contains("M16-472")) {
    		support = true;
    	}else if (model != null && model.contains("M16-470")) {
    		support = true;
    	}else if (model != null && model.contains("M16-474")) {
    		support = true;
    	}else if (model != null && model.contains("M16-567")) {
    		support = true;
    	}else if (model != null && model.contains("M16-566")) {
    		support = true;
    	}else if (model != null && model.contains("M16-759")) {
    		support = true;
    	}else if (model != null && model.contains("M16-760")) {
    		support = true;
    	}else if (model != null && model.contains("M16-761")) {
    		support = true;
    	}else if (model != null && model.contains("M16-762")) {
    		support = true;
    	}else if (model != null && model.contains("M16-512")) {
    		support = true;
    	}else if (model != null && model.contains("M16-887")) {
    		support = true;
    	}else if (model != null && model.contains("M16-888")) {
    		support = true;
    	}else if (model != null && model.contains("M16-630")) {
    		support = true;
    	}else if (model != null && model.contains("M16-631")) {
    		support = true;
    	}else if (model != null && model.contains("M16-819")) {
    		support = true;
    	}else if (model != null && model.contains("M15-309")){
    		support = true;
    	}
    	
    	return support;
    }

}
