/*
 * Decodes sea-level and altitude values from a raw byte packet and writes them to the current
 * user's row in the settings table. parseAltiData also updates the Session settings object before
 * writing, while parseData only writes to the database. Both paths build the same UPDATE
 * statement, and a database error is logged and swallowed.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;

import java.util.Locale;

public class AltiSettingsManager {
	public static final String TAG = "AltiSettingsManager";
	
	/**
	 * Lazily creates the single shared instance; synchronized so that concurrent first calls get
	 * the same object.
	 */
	public static synchronized AltiSettingsManager getInstance() {
		if (instance == null) {
			instance = new AltiSettingsManager();
		}
		
		return instance;
	}
	
	public void parseData(byte[] rawData) {
		// Bytes 4 and 5 form an unsigned little-endian 16-bit value in tenths: byte 4 = 0x34 and
		// byte 5 = 0x12 give 0x1234 = 4660, which is 466.0. The array needs at least 10 bytes, or
		// an ArrayIndexOutOfBoundsException is thrown.
		double newSeaLevel = ((rawData[5] & 0xFF) << 8 | (rawData[4] & 0xFF)) / 10.0;
		// Bytes 6 to 9 form a little-endian 32-bit int in tenths; byte 9 lands in the sign bit, so
		// a value of 0x80 or more there yields a negative altitude.
		double newAltitude = ((rawData[9] & 0xFF) << 24 | (rawData[8] & 0xFF) << 16 | (rawData[7] & 0xFF) << 8 | (rawData[6] & 0xFF)) / 10.0;
		
		DLog.e(TAG, "update sea level: " + newSeaLevel + " altitude: " + newAltitude);
		updateAltiSettings(newSeaLevel, newAltitude);
	}
	
	private void updateAltiSettings(double newSeaLevel, double newAltitude) {
		User user = Session.getInstance().user;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = "";
		// Locale.ENGLISH keeps the decimal separator as '.' in %f whatever the device locale; %f
		// writes six decimals.
		sql = String.format(Locale.ENGLISH, 
	            "UPDATE settings SET sea_level=%f, altitude=%f WHERE user_id=%d",
	            newSeaLevel, newAltitude, user.userID);
		
		DLog.e(TAG, sql);
	
		try {
			db.execSQL(sql);
			DLog.e(TAG, "save success");
		}
		catch (Exception e) {
			DLog.e(TAG, "save failed");
		}
	}
	
	public void parseAltiData(byte[] rawData) {
		double sealevel = ((rawData[5] & 0xFF) << 8 | (rawData[4] & 0xFF)) / 10.0;
		double altitude = ((rawData[9] & 0xFF) << 24 | (rawData[8] & 0xFF) << 16 | (rawData[7] & 0xFF) << 8 | (rawData[6] & 0xFF)) / 10.0;
		
		
		// Session.settings must already be loaded; the object is changed in place, so every holder
		// of that reference sees the new values.
		Settings setting = Session.getInstance().settings;
		setting.seaLevel = sealevel;
		setting.altitude = altitude;
		Session.getInstance().settings = setting;
		
		addAltiSettings(sealevel, altitude);
		
		DLog.e(TAG, "add sea level: " + sealevel + " altitude: " + altitude);
	}
	
	private void addAltiSettings(double newSeaLevel, double newAltitude) {
		User user = Session.getInstance().user;
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		String sql = "";
		sql = String.format(Locale.ENGLISH, 
	            "UPDATE settings SET sea_level=%f, altitude=%f WHERE user_id=%d",
	            newSeaLevel, newAltitude, user.userID);
		
		DLog.e(TAG, sql);
	
		try {
			db.execSQL(sql);
			DLog.e(TAG, "save success");
		}
		catch (Exception e) {
			DLog.e(TAG, "save failed");
		}
	}
	
	private static AltiSettingsManager instance;
	private Context context;
}
