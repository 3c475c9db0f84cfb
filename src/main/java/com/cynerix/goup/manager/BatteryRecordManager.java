/*
 * Stores and reads battery level samples for the current user in the battery_record table. save
 * splits a Date into year, month, day, hour, minute and second columns using the deprecated Date
 * getters, and getBatteryRecord matches on those same columns to return one day's samples, newest
 * first, as BatteryRecord objects. setUp must run first to supply the context used to open GoUpDB.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.BatteryRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BatteryRecordManager {

	private String TAG = "BatteryRecordManager";

	public static synchronized BatteryRecordManager getInstance() {
		if (instance == null) {
			instance = new BatteryRecordManager();
		}
		
		return instance;
	}
	
	public void setUp(Context context) {
		// Only the first context is kept, and later calls leave it unchanged.
		if (this.context == null) {
			this.context = context;
		}
	}
	
	public List<BatteryRecord>  getBatteryRecord (Date date, Mode mode) {
		List<BatteryRecord> records = new ArrayList<BatteryRecord>();
		User user = Session.getInstance().user;
		Settings settingItem = Session.getInstance().settings;
		int year, month, day;
		String sql;
		switch (mode) {
		
		// Every Mode value lands in this default branch, so MODE_00, MODE_15 and MODE_30 return
		// the same rows.
		default:
			// getYear counts years since 1900 and getMonth is 0-based, matching how save stores
			// them, so a day in March is queried as month 2.
			year = date.getYear();
			month = date.getMonth();
			day = date.getDate();
			
			// With no user or settings loaded, the empty list is returned without opening the
			// database.
			if (user == null || settingItem == null) {
				break;
			}
			
			SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
			sql = "select battery_value, date_time FROM battery_record WHERE minute%1<=2 and year= " + year + " and month=" + month + " and day=" + day + " and user_id=" + user.userID + " ORDER BY date_time DESC";
			DLog.e(TAG, sql);
			Cursor cursor = db.rawQuery(sql, null);
			
			while(cursor.moveToNext()) {
				int batteryValue = cursor.getInt(0);
				// The date_time text is parsed back with dateFromString, the counterpart of the
				// stringFromDate call in save.
				Date dateTime = AndUtils.dateFromString(cursor.getString(1));
				records.add(new BatteryRecord(dateTime, batteryValue));
			}
			cursor.close();
			
			break;
		}
		
		return records;
	}
	
	public void save(Date date, int batteryValue) {
		SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
		User user = Session.getInstance().user;
		String dateTime = AndUtils.stringFromDate(date);
		int year_value = date.getYear();
		int month_value = date.getMonth();
		int day_value = date.getDate();
		int hour_value = date.getHours();
		int minute_value = date.getMinutes();
		int second_value = date.getSeconds();
		// Locale.US keeps the %d digits in ASCII; a logged-in user is required because user.userID
		// is read directly.
		String sql = String.format(Locale.US, "INSERT INTO battery_record (date_time, battery_value, year, month, day,hour, minute, second, user_id) values ('%s', %d, %d, %d, %d, %d, %d, %d, %d)", dateTime, batteryValue,year_value, month_value, day_value, hour_value, minute_value, second_value, user.userID);
		DLog.e(TAG, sql);
		db.execSQL(sql);
	}
	
	public enum Mode {
		MODE_00,
		MODE_15,
		MODE_30
	}
	
	private static BatteryRecordManager instance;
	private Context context;
	/**
	 * Defaults to MODE_15; getBatteryRecord takes its mode as a parameter and does not read this
	 * field.
	 */
	public Mode mode = Mode.MODE_15;
}
