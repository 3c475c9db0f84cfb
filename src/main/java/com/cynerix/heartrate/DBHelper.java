/*
 * Opens one process-wide SQLite database file, db.sqlite, and creates in it a settings table whose
 * columns hold body data, heart-rate bounds, three zones and display choices, each with a default.
 * getInstance hands out a single lazily built helper, onCreate builds the table the first time the
 * file is opened, and onUpgrade only logs.
 */
package com.cynerix.heartrate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynerix.goup.util.DLog;

public class DBHelper extends SQLiteOpenHelper {
	private Context context;
	private String TAG = "DBHelper";
	private static DBHelper instance;
	//use db.sqlite file for application
	private static String DB_NAME = "db.sqlite";
	
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one helper. The context from that
	 * first call is the one kept, and contexts passed on later calls are ignored.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context,DB_NAME, null,1);
		}
		
		return instance;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		DLog.e(TAG, "on create");
		// The default zones sit end to end: 120–140, 140–160 and 160–180. zone_index and the
		// enum-coded columns (language, unit, sex, hr_level) default to 0.
		String sql = "CREATE  TABLE 'settings' ('user_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE  DEFAULT 0, 'age' INTEGER DEFAULT 18, 'weight' INTEGER DEFAULT 60, "+
				"'height' INTEGER DEFAULT 175, 'lower_bound' INTEGER DEFAULT 60, 'upper_bound' INTEGER DEFAULT 120, 'zone_1_max' INTEGER DEFAULT 140, "
						+ "'zone_1_min' INTEGER DEFAULT 120, 'zone_2_max' INTEGER DEFAULT 160, 'zone_2_min' INTEGER DEFAULT 140, "
						+ "'zone_3_max' INTEGER DEFAULT 180, 'zone_3_min' INTEGER DEFAULT 160, 'zone_index' INTEGER DEFAULT 0, "
						+ "'language' INTEGER DEFAULT 0, 'unit' INTEGER DEFAULT 0, 'sex' INTEGER DEFAULT 0, 'hr_level' INTEGER DEFAULT 0, "
						+ "'date_of_birth' TEXT DEFAULT '')";
		DLog.e(TAG, "sql: "+sql);
		// A failure here is logged and passed on, so the database is not marked created without
		// its settings table and the next open tries again.
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			DLog.e(TAG, "exception");
			throw e;
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DLog.e(TAG, "onUpgrade");
	}

	
}
