/*
 * Moves user settings between the device's byte frames, the shared Session, and two SQLite tables,
 * settings and calibration, all keyed by user id. The parse methods decode frames into
 * Session.settings, Session.user and Session.calibration. addSettings and addCalibration insert a
 * row for a user, save updates that row, and loadSettings and loadCalibration read it back.
 * Because save only updates, the matching add call has to have run for that user first. setUp has
 * to run before any database method, because each one opens GoUpDB with the stored context.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.Settings.AutoLap;
import com.cynerix.goup.model.Settings.DateFormat;
import com.cynerix.goup.model.Settings.DistanceUnit;
import com.cynerix.goup.model.Settings.HeightUnit;
import com.cynerix.goup.model.Settings.Language;
import com.cynerix.goup.model.Settings.Location;
import com.cynerix.goup.model.Settings.Map;
import com.cynerix.goup.model.Settings.TimeFormat;
import com.cynerix.goup.model.Settings.Unit;
import com.cynerix.goup.model.Settings.WeightUnit;
import com.cynerix.goup.model.User;
import com.cynerix.goup.model.User.Gender;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsManager {

	public static final String TAG = "SettingsManager";
	/**
	 * Set only by setUp and passed to GoUpDB.getInstance on every database call; it stays null
	 * until setUp runs.
	 */
	private Context context;
	/**
	 * Created lazily by getInstance, so every caller shares one manager and one stored context.
	 */
	private static SettingsManager instance;
	
	/**
	 * Synchronized, so two threads calling at the same time cannot each create their own instance.
	 */
	public static synchronized SettingsManager getInstance()
    {        
        if ( instance == null )
        	instance = new SettingsManager();
     
        return instance;
    }

	/**
	 * Call this before any add, load or save method; later calls replace the context used for the
	 * following queries.
	 */
	public void setUp(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns at once when the Session holds no settings; otherwise it only reads the frame length
	 * and changes no state.
	 */
	public void parseData(byte[] data) {

		Settings settings = Session.getInstance().settings;
		
		if (settings == null)
			return;
		
		int len = data.length;
		
	}
	
	/**
	 * Decodes the full settings frame in up to four nested sections, at lengths 40, 60, 80 and 100
	 * bytes. A frame shorter than 40 bytes changes nothing. Each longer section reads the Settings
	 * and User that the section before it stored in the Session, and then stores them back.
	 */
	@SuppressWarnings("unused")
	public void parseAllSettingsData(byte[] data) {
		
		// Both capability flags stay false when DeviceManager has no DeviceInfo yet, so the unit
		// switch and the inch/pound fields further down are then skipped.
		boolean supportInchLb = false;
		boolean canStoreLB = false;
        DeviceManager deviceManager = DeviceManager.getInstance();
        DeviceInfo deviceInfo = deviceManager.deviceInfo;
        if (deviceInfo!=null) {
   		    supportInchLb = deviceInfo.supportInchLB();
   		    canStoreLB = deviceInfo.canStoreLB();    
        }		
		

		DLog.e("", "parseAllSettingsData(A)" + data.length);
		DLog.e("", "parseAllSettingsData(A1)" + AndUtils.stringFromBytes(data));
		
		// The first 40 bytes hold the display mode, units, gender, body data, sleep and alarm
		// fields and the daily goals.
		if(data.length>=40){
			DLog.e("", "parseAllSettingsData(B)");							
			int b0 = data[0] & 0xff;
			int b1 = data[1] & 0xff;
			int b2 = data[2] & 0xff;
			int b3 = data[3] & 0xff;
			int b4 = data[4] & 0xff;
			int b5 = data[5] & 0xff;
			int b6 = data[6] & 0xff;
			int b7 = data[7] & 0xff;
			int b8 = data[8] & 0xff;
			int b9 = data[9] & 0xff;

			// Each byte is masked to 0..255, so an age byte of 120 is stored as 99 and never goes
			// higher.
			int age = data[10] & 0xff;
			if(age > 99){
				age  = 99;
			}
			
			int height = data[11] & 0xff;
			
			// Weight is little-endian across bytes 12 and 13: for example 0x2C, 0x01 gives 0x012C,
			// which is 300.
			int weight = ((data[12] & 0xff) | (data[13] & 0xff) << 8);
			
			int idleTimeOn = data[14] & 0xff;
			
			// flag bits of byte 20
			int sleepAuto = ((data[20] & 0xff) >> 7) & 1;
			int alarmOn = ((data[20] & 0xff) >> 6) & 1;
			int vibrationOn = ((data[20] & 0xff) >> 5) & 1;
			int dateFormat = ((data[20] & 0xff) >> 4) & 1;
			
			int timeToBedHour = data[21] & 0xff;
			int timeToBedMin = data[22] & 0xff;
			int wakeUpTimeHour = data[23] & 0xff;
			int wakeUpTimeMin = data[24] & 0xff;
			int windowTime =  data[25] & 0xff;
			int sleepGoalHour = data[26] & 0xff;
			int sleepGoalMin = data[27] & 0xff;
			// Goal steps is a three-byte little-endian value: 0x10, 0x27, 0x00 gives 0x002710,
			// which is 10000.
			int goalSteps = ((data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16);
			int goalCalorie =  ((data[31] & 0xff) | (data[32] & 0xff) << 8);
			int idleTimeHour = data[33] & 0xff;
			int idleTimeMin = data[34] & 0xff;
			
			DLog.e(TAG, "sleep auto : " + sleepAuto);
			DLog.e(TAG, "goal steps : " + goalSteps);
			DLog.e(TAG, "window : " + windowTime);

			// If the Session has no settings or user yet, fresh objects are filled instead and
			// stored at the end of this section, so later sections can count on both.
			Settings s = Session.getInstance().settings;
			User u = Session.getInstance().user;
			
			if (s==null)
				s = new Settings();
			
			if (u==null)
				u = new User();
			
			s.display = b7;
			
			if ( b8 >= 0 && b8 < DistanceUnit.values().length )
				s.distanceUnit = DistanceUnit.values()[b8];			
			
			// A zero byte means female; any other value is taken as male.
			if(b9 == 0){
			    u.gender = Gender.FEMALE;
			}else{
				u.gender = Gender.MALE;
			}
			
			u.deviceAge = age;
			
			u.height = height;
			u.weight = weight;
			
			// Several device flags read the opposite way from the stored field. With byte 20 at
			// 0xA0 (bits 7 and 5 set), sleepAuto becomes 0, alarmOn becomes true and vibrationOn
			// becomes false.
			if(sleepAuto == 0){
				s.sleepAuto = 1;
			}else{
				s.sleepAuto = 0;
			}
			
			// Hour and minute bytes are turned into seconds since midnight: 22 and 30 give
			// 22*60+30 = 1350 minutes, which is 81000 seconds. The window and idle time use the
			// same conversion.
			long timeToBed = timeToBedHour * 60 + timeToBedMin;
			s.timeToBed = timeToBed * 60;
			
			long wakeUpTime = wakeUpTimeHour * 60 + wakeUpTimeMin;
			s.wakeUpTime = wakeUpTime * 60;
			s.window = windowTime * 60;
			
			long sleepGoalM = sleepGoalHour * 60 + sleepGoalMin;
			s.goalSleep = sleepGoalM * 60;
		    
			s.goalSteps = goalSteps;
		    s.goalCalories = goalCalorie;
		    
		    s.idleTime = (idleTimeHour * 60 + idleTimeMin) * 60;
		    s.display = b7;
		    
		    // For alarm and vibration a flag value of 0 means on, but for idle time only a byte of
		    // exactly 1 means on.
		    s.alarmOn = (alarmOn == 0);
		    s.idleTimeOn = (idleTimeOn == 1);
		    s.vibrationOn = (vibrationOn == 0);
		  
			// An out-of-range time-format byte keeps FORMAT_12. The date format comes from a
			// single bit, so it is always 0 or 1.
			TimeFormat timeFormat = TimeFormat.FORMAT_12;
		    if (b6>=0 && b6 < TimeFormat.values().length)
		    	timeFormat = TimeFormat.values()[b6];
		    
		    s.timeFormat = timeFormat;
		    
		    DateFormat nowDateFormat = DateFormat.FORMAT_MMDD;
		    if (dateFormat>=0 && dateFormat < DateFormat.values().length)
		    	nowDateFormat = DateFormat.values()[dateFormat];
		    
		    s.dateFormat = nowDateFormat;
		    
		    // Only devices that can store pounds get their unit system set: KM picks UK, and any
		    // other distance unit picks US.
		    if(canStoreLB){
			    if(s.distanceUnit == DistanceUnit.KM){
			        s.setUnit(Unit.UK);
			    }else{
				    s.setUnit(Unit.US);
			    }
		    }
		    
		    s.print();
	        // Publishing both objects here lets the sections below read them back from the
	        // Session.
	        Session.getInstance().settings = s;
	        Session.getInstance().user = u;
		}
       
		// Bytes 40 to 59 carry the hourly alert, the phone alert window, inch and pound values,
		// wrist location, distance goal, language and camera.
		if(data.length>=60){
			Settings s = Session.getInstance().settings;
			User u = Session.getInstance().user;
			int hourlyAlerton = data[40] & 0xff;  // 1: on
			s.hourlyAlertOn = hourlyAlerton == 1;
			
			int phoneAlertStartTimeHour = data[41] & 0xff;
			int phoneAlertStartTimeMin = data[42] & 0xff;
			int phoneAlertEndTimeHour = data[43] & 0xff;
			int phoneAlertEndTimeMin = data[44] & 0xff;
			
			// The phone alert start and end times are also stored as seconds since midnight, in
			// the same way as the sleep times.
			long phoneAlertStartTime = phoneAlertStartTimeHour * 60 + phoneAlertStartTimeMin;
			
			s.phoneAlertStartTime = phoneAlertStartTime * 60;
			
			long phoneAlertEndTime = phoneAlertEndTimeHour * 60 + phoneAlertEndTimeMin;
			s.phoneAlertEndTime = phoneAlertEndTime * 60;
			
			DLog.e(TAG, "hourlyAlertOn:" + s.hourlyAlertOn);
			DLog.e(TAG, "startTimeHour:" + phoneAlertStartTimeHour);
			DLog.e(TAG, "startTimeMin:" + phoneAlertStartTimeMin);
			DLog.e(TAG, "endTimeHour:" + phoneAlertEndTimeHour);
			DLog.e(TAG, "endTimeMin:" + phoneAlertEndTimeMin);
			
			
			// The inch and pound values only overwrite height and weight when the stored unit is
			// already INCH or LB, so metric users keep the values decoded from bytes 11 to 13.
			if(supportInchLb){
				int disInchHeight =  data[45] & 0xff;
				int disInchLbWeight =  ((data[46] & 0xff) | (data[47] & 0xff) << 8);
				
				if(s.heightUnit == HeightUnit.INCH){
                   u.height = disInchHeight;
				}
				if(s.weightUnit == WeightUnit.LB){
			        u.weight = disInchLbWeight;
				}
			}
			
			int wristIndex = data[48] & 0xff;
			if(wristIndex >= 0 && wristIndex < Location.values().length){
				s.location = Location.values()[wristIndex];
			}
			
			// The distance goal is a little-endian count of meters in bytes 50 and 51, capped at
			// 65535. The mile figure is derived from it by AndUtils.
			int goalKmM = (data[50] & 0xff) | (data[51] & 0xff) << 8;
			DLog.e(TAG, "goalDistance(A)" + goalKmM);
			
			s.goalDailyDistanceM = goalKmM;
			s.goalDailyDistanceMile = AndUtils.mCovertToMile(goalKmM);
			
			int languageIndex = data[52] & 0xff;
			
			// A language index past the end of the enum falls back to ENGLISH instead of failing.
			if(languageIndex < Language.values().length){
				s.language = Language.values()[languageIndex];
			}else{
				s.language = Language.ENGLISH;
			}
			
			// Only bit 1 of byte 53 is tested: 0x03 gives 2, so the camera is on, while 0x01 gives
			// 0, so it is off.
			int cameraOn =  data[53] & 2;
			s.camera = (cameraOn != 0); 
			
			DLog.e(TAG, "b53: " + data[53] + "camera: "+cameraOn);
			
			
			Session.getInstance().settings = s;
	        Session.getInstance().user = u;
		}
		
		// When the frame reaches 80 bytes, the language in byte 72 replaces the one already taken
		// from byte 52, because this section runs later.
		if(data.length>=80){
			Settings s = Session.getInstance().settings;
			User u = Session.getInstance().user;
				
			// language setting
			int languageSetting = data[72] & 0xff;
			
			if(languageSetting < Language.values().length){
				s.language = Language.values()[languageSetting];
			}else{
				s.language = Language.ENGLISH;
			}
			
			int autoLap = data[73] & 0xff;
			
			if(autoLap < AutoLap.values().length){
				s.autoLap = AutoLap.values()[autoLap];
			}else{
				s.autoLap = AutoLap.DISTANCE_1KM;
			}
			
			int showFaceOn = data[74] & 0xff;
			
			// A zero byte means the face display is shown. The same inverted sense is kept in the
			// database's show_face column.
			s.showFaceOn =     (showFaceOn == 0); 
			
			// The temperature unit is kept as the raw byte, with no range check or enum mapping.
			int temperatureUnit = data[76] & 0xff;
			
			s.temperatureUnit = temperatureUnit;
			
			Session.getInstance().settings = s;
		    Session.getInstance().user = u; 
		}
		
		// Bytes 80 to 85 hold the device clock as year, month, day, hour, minute and second.
		if(data.length>=100){
			Settings s = Session.getInstance().settings;
			User u = Session.getInstance().user;
			
			int year =   data[80] & 0xff;
			int month =  data[81] & 0xff;
			int day =    data[82] & 0xff;
			int hour =   data[83] & 0xff;
			int minute = data[84] & 0xff;
			int second = data[85] & 0xff;
			
			// The year byte counts from 2000, so byte values 0..255 cover the years 2000 to 2255.
			year = 2000 + year;
			
			// The clock is built without a time zone and later written to gmt_time by the same
			// no-time-zone formatter, so the stored text round-trips.
			s.gmtDate = AndUtils.getDateByIntNoTimeZone(year, month, day, hour, minute, second);
			DLog.e(TAG, "settings.gmtDate" + AndUtils.stringFromDateNoTimeZone(s.gmtDate));
			
			Session.getInstance().settings = s;
		    Session.getInstance().user = u; 
		}
	}
	
	/**
	 * Inserts one settings row for the user's id, filled from the given Settings. Every enum is
	 * stored by its ordinal, so reordering any of these enums changes the meaning of rows already
	 * stored.
	 */
	public void addSettings(Settings s, User u) {
		
		int timeFormat = s.timeFormat.ordinal();
		int distance   = s.distanceUnit.ordinal();
		int weight     = s.weightUnit.ordinal();
		// Always written empty; loadSettings turns an empty last_sync_time back into a null date.
		String lastSyncTime = "";

		long timeToBed = s.timeToBed;
		long wakeUpTime = s.wakeUpTime;
		long goalSleep = s.goalSleep;
		int  goalSteps = s.goalSteps;
		int  goalCalories = s.goalCalories;
		int  window = s.window;
    	int  sleepAuto = s.sleepAuto;
		int  display = s.display;
		int  alarmOn = s.alarmOn ? 1 : 0;
		long idleTime = s.idleTime;
		int  idleTimeOn = s.idleTimeOn ? 1 : 0;
		int  vibrationOn = s.vibrationOn ? 1 : 0;
		int  dateFormat = s.dateFormat.ordinal();
		long goalExerciseTime = s.goalExerciseTime;
		int  goalDistance = s.goalDistance;
		
		int hourlyAlertOn = s.hourlyAlertOn ? 1 : 0;
		long phoneAlertStartTime =  s.phoneAlertStartTime;
		long phoneAlertEndTime = s.phoneAlertEndTime;
		int heightUnit = s.heightUnit.ordinal();
		int wristIndex = s.location.ordinal();
		int language = s.language.ordinal();
		float goalDailyDistanceM = s.goalDailyDistanceM;
		float goalDailyDistanceMile = s.goalDailyDistanceMile;
		
		int autoLap = s.autoLap.ordinal();
		
		int map = s.map.ordinal();
		
		
		// Stored inverted: 0 means the face is shown and 1 means hidden, which matches the == 0
		// test in loadSettings.
		int showFaceOn = s.showFaceOn ? 0 : 1;
		
		String gmtTime = AndUtils.stringFromDateNoTimeZone(s.gmtDate);
		double altitude = s.altitude;
		double  seaLevel = s.seaLevel;
		
		int temperatureUnit = s.temperatureUnit;
		
		int autoSync = s.autoSync ? 1 : 0;
		
		int camera = s.camera ? 1 : 0;
		
		int pointIndex = s.pointIndex;
		
		double homeAltitude = s.homeAltitude;
		double officeAltitude = s.officeAltitude;
		double favouriteAltitude = s.favouriteAltitude;
		
		// day_and_time goes through the time-zone-aware formatter, while gmt_time uses the
		// no-time-zone one; loadSettings parses each with its matching reader.
		String syncTime = AndUtils.stringFromDate(s.dayAndTime);
		
		int displayTime = s.displayTime;
		
		int vibration = s.vibration ? 1 : 0;
		
		
		DLog.e(TAG,"add settings show face" + showFaceOn);
		
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase(); 		
		
		// Locale.ENGLISH makes %f write a dot as the decimal separator, so the SQL text stays
		// valid on devices set to comma locales. This insert sets neither goal_activity_time nor
		// track_record; those two columns are written only by save.
		String sql = String.format(Locale.ENGLISH, 
				"INSERT INTO settings (user_id, time_format, distance_unit, weight_unit, last_sync_time, " +
				"time_to_bed, wake_up_time, goal_sleep, goal_steps, goal_calories, window, sleep_auto, display, " +
				"alarm_on, idle_time, idle_time_on, goal_exercise_time, vibration_on, date_format, goal_distance, " +
				"hourly_alert_on, phone_alert_start_time, phone_alert_end_time, height_unit, " +
				"location, language, goal_daily_distance_m, goal_daily_distance_mile, auto_lap, map, show_face, " +
				"gmt_time, altitude, sea_level, temperature_unit, auto_sync, day_and_time, display_time, vibration, camera, point_index," +
				"home_altitude, office_altitude, favourite_altitude" +
				") values (" +
				"%d, %d, %d, %d, '%s', " +
				"%d, %d, %d, %d, %d, %d, %d, %d, " +
				"%d, %d, %d, %d, %d, %d, %d, " +
				"%d, %d, %d, %d, " +
				"%d, %d, %f, %f, %d, %d, %d," +
				"'%s', %f, %f, %d, %d, '%s', %d, %d, %d, %d, " +
				"%f, %f, %f)",

				u.userID, timeFormat, distance, weight, lastSyncTime, 
				timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display,
				alarmOn, idleTime, idleTimeOn, goalExerciseTime, vibrationOn, dateFormat, goalDistance, hourlyAlertOn, phoneAlertStartTime, 
				phoneAlertEndTime, heightUnit, wristIndex, language, 
				goalDailyDistanceM, goalDailyDistanceMile, autoLap, map, showFaceOn,
				gmtTime,  altitude,  seaLevel,  temperatureUnit,  autoSync, syncTime, displayTime, vibration, camera, pointIndex,
				homeAltitude, officeAltitude, favouriteAltitude
				); 
		
        DLog.e(TAG, sql + "");
		// A failing insert is only logged, so the caller gets no exception or return value telling
		// it the row was not added.
		try {
			db.execSQL(sql);
			DLog.e("", "INSERT settings success");
		} catch (Exception e) {
			DLog.e("", "INSERT settings failed");
		}
	}
	
	/**
	 * Inserts a calibration row with zero walk and run strides. save(Calibration, User) can only
	 * update strides once this row exists.
	 */
	public void addCalibration(User u) {
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase(); 		
		
		String sql = String.format(Locale.US,
				"INSERT INTO calibration (user_id, walk_stride, run_stride) values (%d, 0, 0)",
				u.userID
				); 
		
        DLog.e("", sql + "");
		try {
			db.execSQL(sql);
			DLog.e("", "INSERT calibration success");
		} catch (Exception e) {
			DLog.e("", "INSERT calibration failed");
		}
	}

	/**
	 * Returns null when no row matches the user's id. Otherwise it builds a Settings object from
	 * the first row, where each enum ordinal that is too large falls back to a default.
	 */
	public Settings loadSettings(User u) {
		DLog.e(TAG, "loadSettings(A)");
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase(); 
		
		String sql = String.format(Locale.US,
				"SELECT time_format, distance_unit, weight_unit, last_sync_time, " +
				"time_to_bed, wake_up_time, goal_sleep, goal_steps, goal_calories, window, sleep_auto, display, " +
				"alarm_on, idle_time, idle_time_on, goal_exercise_time, vibration_on, date_format, goal_distance, " +
				"hourly_alert_on, phone_alert_start_time, phone_alert_end_time, height_unit, " +
				"location, language, goal_daily_distance_m, goal_daily_distance_mile, auto_lap, map, show_face, " +
				"goal_activity_time, gmt_time, altitude, sea_level, track_record, temperature_unit, auto_sync, day_and_time, display_time, vibration, camera, " +
				"point_index, home_altitude, office_altitude, favourite_altitude" +
				" FROM settings WHERE user_id = %d",
				u.userID);
		Cursor c = db.rawQuery(sql, null);
		
		Settings s = null;
		
		// Only the first matching row is read, even if the user id is not unique in the table.
		if(c.moveToNext()) {
			DLog.e(TAG, "loadSettings(B)");
			// Columns are read by position, so the order of the getter calls below has to match
			// the SELECT list exactly; adding a column means changing both in step.
			int i = 0;

			int timeFormat    = c.getInt(i++);
			int distanceUnit  = c.getInt(i++);
			int weightUnit    = c.getInt(i++);
			String lastSyncDateString = c.getString(i++);

			long timeToBed = c.getLong(i++);
			long wakeUpTime = c.getLong(i++);
			long goalSleep = c.getLong(i++);
			int  goalSteps = c.getInt(i++);
			int  goalCalories = c.getInt(i++);
			int  window = c.getInt(i++);
			int sleepAuto = c.getInt(i++);
			int display = c.getInt(i++);
			boolean alarmOn = c.getInt(i++) == 1;
			long idleTime = c.getLong(i++);
			boolean idleTimeOn = c.getInt(i++) == 1;
			long goalExerciseTime = c.getLong(i++);
			boolean vibrationOn = c.getInt(i++) == 1;
			int dateFormat = c.getInt(i++);
			int goalDistance = c.getInt(i++);
			
			boolean hourlyAlertOn = c.getInt(i++) == 1;
			long phoneAlertStartTime = c.getLong(i++);
			long phoneAlertEndTime = c.getLong(i++);
			int heightUnit = c.getInt(i++);
			int wristIndex = c.getInt(i++);
			int language = c.getInt(i++);
			float goalDailyDistanceM = c.getFloat(i++);
			float goalDailyDistanceMile = c.getFloat(i++);
			int autoLap = c.getInt(i++);
			int map = c.getInt(i++);
			
			
			// show_face and track_record both hold 0 for on, mirroring how save and addSettings
			// invert them.
			boolean showFaceOn = c.getInt(i++) == 0;
			
			
			long goalActivityTime = c.getLong(i++);
			Date gmtDate = AndUtils.dateFromStringNoTimeZone(c.getString(i++));
			double altitude = c.getDouble(i++);
			double seaLevel = c.getDouble(i++);

			boolean trackRecord = c.getInt(i++) == 0;

			int temperatureUnit = c.getInt(i++);
			
			boolean autoSync = c.getInt(i++) == 1 ;
			
			Date dayAndTime = AndUtils.dateFromString(c.getString(i++));
			
			int displayTime = c.getInt(i++);
			
			boolean vibration = c.getInt(i++) == 1 ;
			
			boolean camera = c.getInt(i++) == 1 ;
			
			int pointIndex = c.getInt(i++); 
			
			double homeAltitude = c.getDouble(i++);
			double officeAltitude = c.getDouble(i++);
			double favouriteAltitude = c.getDouble(i++);
			
			DLog.e(TAG, "distanceUnitInt:" + distanceUnit);
			DLog.e(TAG, "heightUnitInt:" + heightUnit);
			
			// An empty or null last_sync_time stays a null lastSyncDate instead of being parsed.
			Date lastSyncDate = null;
			if (lastSyncDateString != null && !lastSyncDateString.equals(""))
				lastSyncDate = AndUtils.dateFromString(lastSyncDateString);
			
			// Each enum starts at a default and is replaced only when the stored ordinal is below
			// the enum's size.
			TimeFormat nowTimeFormat = TimeFormat.FORMAT_12;
		    if (timeFormat < TimeFormat.values().length)
		    	nowTimeFormat = TimeFormat.values()[timeFormat];
		    
		    DistanceUnit nowDistanceUnit = DistanceUnit.KM;
		    if (distanceUnit < DistanceUnit.values().length)
		    	nowDistanceUnit = DistanceUnit.values()[distanceUnit];
		    
		    DLog.e(TAG, "distanceUnit:" + nowDistanceUnit);
		    
		    WeightUnit nowWeightUnit = WeightUnit.KG;
		    if (weightUnit < WeightUnit.values().length)
		    	nowWeightUnit = WeightUnit.values()[weightUnit];
		    
		    DateFormat nowDateFormat = DateFormat.FORMAT_MMDD;
		    if (dateFormat < DateFormat.values().length)
		    	nowDateFormat = DateFormat.values()[dateFormat];
		    
		    HeightUnit nowHeightUnit = HeightUnit.CM;
		    
		    DLog.e(TAG, "user id: " + u.userID);
		    DLog.e(TAG, "heightUnitInt: " + heightUnit + "  HeightUnit.values().length: " + HeightUnit.values().length);
		    
		    if (heightUnit < HeightUnit.values().length)
		    	nowHeightUnit = HeightUnit.values()[heightUnit];
		    
		    Location nowLocationUnit = Location.LEFT_HAND;
		    if (wristIndex < Location.values().length)
		    	nowLocationUnit = Location.values()[wristIndex];
		    
		    Language nowLanguage = Language.ENGLISH;
		    if (language < Language.values().length)
		    	nowLanguage = Language.values()[language];
		    
		    AutoLap nowAutoLapUnit = AutoLap.DISTANCE_1KM;
		    if (autoLap < AutoLap.values().length)
		    	nowAutoLapUnit = AutoLap.values()[autoLap];
		    
		    Map nowMapUnit = Map.GOOGLE;
		    if (map < Map.values().length)
		    	nowMapUnit = Map.values()[map];
		    
		    
		    
			s = new Settings(nowTimeFormat, nowDistanceUnit, nowWeightUnit, 
					         nowHeightUnit, lastSyncDate, timeToBed, wakeUpTime, goalSleep, goalSteps, 
					         goalCalories, window, sleepAuto, display, 
					         idleTime, alarmOn, idleTimeOn, vibrationOn, nowDateFormat, 
					         goalExerciseTime, goalActivityTime, goalDistance, 
					         hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, 
					         nowLocationUnit, nowLanguage,
					         goalDailyDistanceM, goalDailyDistanceMile, nowAutoLapUnit, nowMapUnit, 
					         showFaceOn, gmtDate, altitude, seaLevel, 
					         trackRecord, temperatureUnit, autoSync, dayAndTime, displayTime, vibration,
					         camera, pointIndex, homeAltitude, officeAltitude,
					         favouriteAltitude);
		}
		// The cursor is closed whether or not a row was found, and s stays null when none was.
		c.close();
		return s;
	}

	/**
	 * Returns null when the user has no calibration row; otherwise it returns the walk and run
	 * strides from the first row.
	 */
	public Calibration loadCalibration(User u) {
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase(); 
		
		String sql = String.format(Locale.US,
				"SELECT walk_stride, run_stride FROM calibration WHERE user_id = %d",
				u.userID);
		Cursor c = db.rawQuery(sql, null);
		
		Calibration calibration = null;
		
		if(c.moveToNext()) {

			int i = 0;

			int walkStride = c.getInt(i++);
			int runStride = c.getInt(i++);
			
			calibration = new Calibration(walkStride, runStride);
		}
		c.close();
		return calibration;
	}

	/**
	 * Updates the user's existing settings row with every field, including goal_activity_time and
	 * track_record, which the insert leaves out. If no row exists for the user id, the UPDATE
	 * changes nothing.
	 */
	public void save(Settings s, User u) {
		
		int timeFormat = s.timeFormat.ordinal();
		int distance   = s.distanceUnit.ordinal();
		int weight     = s.weightUnit.ordinal();
		String lastSyncTime = "";
		
		// A null lastSyncDate is written as an empty string, which loadSettings reads back as
		// null.
		if(s.lastSyncDate != null){
			lastSyncTime     = AndUtils.stringFromDate(s.lastSyncDate);
		}
			
		long timeToBed = s.timeToBed;
		long wakeUpTime = s.wakeUpTime;
		long goalSleep = s.goalSleep;
		int  goalSteps = s.goalSteps;
		int  goalCalories = s.goalCalories;
		long  window = s.window;
    	int  sleepAuto = s.sleepAuto;
		int  display = s.display;
		int  alarmOn = s.alarmOn ? 1 : 0;
		long idleTime = s.idleTime;
		int  idleTimeOn = s.idleTimeOn ? 1 : 0;
		long goalExerciseTime = s.goalExerciseTime;
		long goalActivityTime = s.goalActivityTime;
		
		int vibrationOn = s.vibrationOn ? 1 : 0;
		int dateFormat = s.dateFormat.ordinal();
		int goalDistance = s.goalDistance;
		
		int heightUnit = s.heightUnit.ordinal();
		
		DLog.e(TAG, "save settings height unit: " + heightUnit + " user id: " + u.userID);
		
		int hourlyAlertOn = s.hourlyAlertOn ? 1 : 0;
		long phoneAlertStartTime =  s.phoneAlertStartTime;
		long phoneAlertEndTime = s.phoneAlertEndTime;
		
		int location = s.location.ordinal();
		int language = s.language.ordinal();
		float goalDailyDistanceM = s.goalDailyDistanceM;
		float goalDailyDistanceMile = s.goalDailyDistanceMile;
		
		int autoLap = s.autoLap.ordinal();
		
		int map = s.map.ordinal();
		
		int showFaceOn = s.showFaceOn ? 0 : 1;
		
		String gmtTime = AndUtils.stringFromDateNoTimeZone(s.gmtDate);
		double altitude = s.altitude;
		double  seaLevel = s.seaLevel;
		// Inverted like show_face, so true is stored as 0.
		int trackRecord = s.trackRecord ? 0 : 1;
		
		int temperatureUnit = s.temperatureUnit;
		
		int autoSync = s.autoSync ? 1 : 0;
		
		int camera = s.camera ? 1 : 0;
		
		int pointIndex = s.pointIndex;
		
		double homeAltitude = s.homeAltitude;
		double officeAltitude = s.officeAltitude;
		double favouriteAltitude = s.favouriteAltitude; 
		
		String dayAndTime = AndUtils.stringFromDate(s.dayAndTime);
		
		int displayTime = s.displayTime;
		
		int vibration = s.vibration ? 1 : 0; 
		
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase(); 
		
		// Like the insert, this uses Locale.ENGLISH so the floating-point values are written with
		// a dot.
		String sql = String.format(Locale.ENGLISH, 
				"UPDATE settings SET " +
				"time_format=%d, distance_unit=%d, weight_unit=%d, last_sync_time='%s', " +
				"time_to_bed=%d, wake_up_time=%d, goal_sleep=%d, goal_steps=%d, goal_calories=%d, window=%d, sleep_auto=%d, display=%d, " +
				"alarm_on=%d, idle_time=%d, idle_time_on=%d, goal_exercise_time=%d, goal_activity_time=%d, vibration_on=%d, date_format=%d, goal_distance=%d, " +
				"hourly_alert_on=%d, phone_alert_start_time=%d, phone_alert_end_time=%d, height_unit=%d, " +
				"location=%d, language=%d, goal_daily_distance_m=%f, goal_daily_distance_mile=%f, auto_lap=%d, map=%d, show_face=%d, " +
				"gmt_time='%s', altitude=%f , sea_level=%f, track_record=%d, temperature_unit=%d, auto_sync=%d,day_and_time='%s', display_time=%d, vibration=%d, camera=%d, " +
				"point_index=%d, home_altitude=%f,office_altitude=%f, favourite_altitude=%f " +
				"WHERE user_id=%d",
				
				timeFormat, distance, weight, lastSyncTime,
				timeToBed, wakeUpTime, goalSleep, goalSteps, goalCalories, window, sleepAuto, display,
				alarmOn, idleTime, idleTimeOn, goalExerciseTime, goalActivityTime, vibrationOn, dateFormat, goalDistance,
				hourlyAlertOn, phoneAlertStartTime, phoneAlertEndTime, heightUnit,
				location, language,  goalDailyDistanceM, goalDailyDistanceMile, autoLap, map, showFaceOn,
				gmtTime,  altitude,  seaLevel,  trackRecord,  temperatureUnit , autoSync, dayAndTime, displayTime, vibration, camera, 
				pointIndex, homeAltitude,   officeAltitude,  favouriteAltitude, u.userID
				);
        
		DLog.e(TAG, sql);
		
		DLog.e(TAG, "save settings show face :" + showFaceOn);
		
		try {
			db.execSQL(sql);
			DLog.e(TAG, "save success");
		} catch (Exception e) {
			DLog.e(TAG, "save failed");
		}
	}

	/**
	 * Frames shorter than 20 bytes are ignored. Otherwise bytes 6 and 7 give the walking and
	 * running stride, each 0..255.
	 */
	public void parseStride(byte[] bytes) {
        if(bytes.length>=20){
        	int walkingStride = bytes[6] & 0xff;
        	int runningStride = bytes[7] & 0xff;
        	DLog.e(TAG,"parseStride:"+ walkingStride+" runStride:"+runningStride);
        	
        	User user = Session.getInstance().user;
        	Calibration calibration = Session.getInstance().calibration;
        	
        	// The strides are changed and saved only when the Session already holds both a user
        	// and a calibration; otherwise the decoded values are dropped.
        	if(user!=null && calibration!=null){
        		calibration.walkStride = walkingStride;
            	calibration.runStride  = runningStride;
            	save(calibration, user);
        	}
        }
	}

	/**
	 * Writes both strides for the user's existing calibration row; addCalibration has to have
	 * inserted that row first.
	 */
	public void save(Calibration calibration,User u) {
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase(); 
		
		int walkingStride = calibration.walkStride;
		int runningStride = calibration.runStride;
		
		String sql = String.format(Locale.US, "UPDATE calibration SET " +
				"walk_stride=%d, run_stride=%d WHERE user_id = %d",
				walkingStride, runningStride, u.userID);
		
		try {
			db.execSQL(sql);
			DLog.e(TAG, "save success");
		} catch (Exception e) {
			DLog.e(TAG, "save failed");
		}
	}

	/**
	 * Decodes a short frame holding the device date and time, a vibration flag and a display time,
	 * and merges them into the session settings.
	 */
	public void parseOnePacketData(byte[] data) {
		
		// The year byte counts from 2000, as in the other frames that carry a date.
		int year = 2000 + (data[0] & 0xff);
		int month =    data[1] & 0xff;
		int day =      data[2] & 0xff;
		int hour =     data[3] & 0xff;
		int min =      data[4] & 0xff;
		int sec =      data[5] & 0xff;
		int vibration = data[6] & 0xff;
		// little-endian 16-bit value in bytes 7 and 8
		int display = (data[7] & 0xff) | (data[8] & 0xff) << 8;
		
		// The session settings take the fields set below and keep the others; without any, a fresh
		// Settings starts from the defaults.
		Settings s = Session.getInstance().settings != null ? Session.getInstance().settings : new Settings();
		
		// Unlike the no-time-zone clock in parseAllSettingsData, this date is built in the phone's
		// default time zone, which matches the formatter save uses for day_and_time.
		Date d = AndUtils.getDateByInt(year, month, day, hour, min, sec, TimeZone.getDefault());
		s.dayAndTime = d;
		s.displayTime = display;
		// Only a byte of exactly 1 turns vibration on; any other value turns it off.
		s.vibration = vibration == 1;
		DLog.e(TAG, "parseSW2Settings: " + s.vibration );
		Session.getInstance().settings = s; 
		
	}
}
