/*
 * Keeps one process-wide SQLiteOpenHelper for goUp.sqlite. On first write-open, if no openable
 * file is at the private path, it copies a prebuilt file from the assets folder db. setUp then
 * brings an older file's schema forward through a chain of hand-written steps. The schema level is
 * not the helper's own version, which is always 1 and whose onCreate and onUpgrade only log, but
 * an int stored under goUpDBVersion in the MyPreferences SharedPreferences. Every step reaches its
 * database through getInstance, which must run first because its constructor also sets the static
 * DB_PATH that all path methods read. The rest of the class copies the live file to and from
 * removable storage and empties a fixed set of tables.
 */
package com.cynerix.goup.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import com.cynerix.goup.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class GoUpDB extends SQLiteOpenHelper {

	/**
	 * Connection opened only by openDataBase and kept apart from the one the helper caches; close
	 * shuts this one before the helper's own.
	 */
	private SQLiteDatabase myDataBase;

    /**
     * Static directory with a trailing slash, written by every constructor call; until one has run
     * it is null, and getDatabasePath then yields the text nullgoUp.sqlite.
     */
    private static String DB_PATH;
    /**
     * Assets subfolder; copyDatabase opens db/goUp.sqlite under it.
     */
    private static String DB_ASSET = "db";
    /**
     * One name serves as the helper's database name, the asset file name, the private file name
     * and the name of the removable-storage copy, so all four must agree.
     */
    private static String DB_NAME = "goUp.sqlite";

    /**
     * For the singleton this is the context first passed to getInstance, held for as long as the
     * process keeps the singleton.
     */
    private Context myContext;

    /**
     * Level stamped on an install that has neither a stored level nor a database file. Such an
     * install runs no step, so every table and column the steps add has to be in the asset file
     * already. A new step needs this value raised, a new upgradeFromXToY method and a matching
     * block at the end of setUp's chain.
     */
    private static final int CURRENT_VERSION = 68;
    /**
     * Per-instance flag set after the first setUp pass whether or not every step passed, so a
     * failed step is retried only by a new instance, for example after the process restarts.
     */
    private boolean hasSetUp = false;
    
    public static final String TAG = "GoUpDB";
    /**
     * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and
     * resources.
     *
     * @param context
     */
    public GoUpDB(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        // Registers the database name with helper version 1; since onCreate and onUpgrade only
        // log, this number never drives a schema change.
        super(context, name, factory, version);
        // SDK_INT is an int widened to double for this comparison, so API levels 5 and up take the
        // dataDir branch, and lower levels build the path from the package name.
        if (android.os.Build.VERSION.SDK_INT >= 4.2) {
        	DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        }
        else {
        	DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        DLog.e(TAG, "" + DB_PATH);
        this.myContext = context;
    }

    /**
     * V13 to V15.
     * Create table cloud
     * @return true when success.
     */
    private boolean upgradeFrom13To15() {
    	// Moves a stored level of 13 straight to 15 by creating cloud, with user_id as its INTEGER
    	// PRIMARY KEY, so there is one row per user. Like every single-statement step, any
    	// exception is caught and logged and the step returns false. The CREATE has no IF NOT
    	// EXISTS, so a file that already holds cloud stays at level 13.
    	boolean ret = false;
    	
        // Reached through the singleton rather than this, so the step acts on the singleton's
        // connection even if called on another instance. If getWritableDatabase returns null,
        // execSQL throws inside the try below, and the step returns false.
        SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL =  "CREATE TABLE 'cloud' " + 
                "('last_upload_time' DATETIME, 'last_download_time' DATETIME, " + 
                "'user_id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE )";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom13To15 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom13To15 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    //add ble_version to device table
    private boolean upgradeFrom15To16() {
    	// Adds a nullable ble_version column to device; rows already there read NULL for it.
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL =  "ALTER TABLE device ADD COLUMN ble_version VARCHAR";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom15To16 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom15To16 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    //add notification table
    private boolean upgradeFrom16To17() {
    	// Creates notification with a two-column primary key, so each user and type pair has one
    	// is_on row, and a second insert of the same pair fails on the key.
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL =  "CREATE  TABLE 'notification' " + 
                "('user_id' INTEGER NOT NULL , 'type' INTEGER NOT NULL , 'is_on' INTEGER NOT NULL , " + 
                "PRIMARY KEY ('user_id', 'type'))";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom16To17 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom16To17 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom17To18() {
    	// Adds hr_record to run with an empty-string default, so runs stored earlier read ''
    	// rather than NULL. If the column is already there, the ALTER fails, the step returns
    	// false and setUp stops at 17 on every later pass.
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL =  "ALTER TABLE run ADD COLUMN hr_record TEXT DEFAULT ''";
        
    	DLog.e(TAG, createTableSQL);
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom17To18 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom17To18 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom18To19() {
    	// Creates location keyed by run_id, so at most one coordinates text exists per run.
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL =  "CREATE TABLE 'location' " + 
                "('run_id' INTEGER PRIMARY KEY NOT NULL , " + 
                "'coordinates' TEXT DEFAULT null)";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom17To18 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom17To18 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom19To20() {
    	// Creates reminder keyed by event_id and user_id together, holding start, end and alarm
    	// times as DOUBLE plus interval, repeat and one INTEGER flag per weekday.
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL =  "CREATE TABLE 'reminder' " + 
                "('event_id' INTEGER NOT NULL , 'user_id' INTEGER NOT NULL , 'start_time' DOUBLE, " + 
                "'end_time' DOUBLE, 'alarm_time' DOUBLE, 'interval_time' INTEGER, 'repeat' INTEGER, " + 
                "'monday' INTEGER, 'tuesday' INTEGER, 'wednesday' INTEGER, 'thursday' INTEGER, " + 
                "'friday' INTEGER, 'saturday' INTEGER, 'sunday' INTEGER, 'name' TEXT, " + 
                "PRIMARY KEY ('event_id', 'user_id'))";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom19To20 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom19To20 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom20To21() {
    	// Adds complete_by to settings. SQLite accepts NOT NULL on an added column only together
    	// with a non-null default, and that default, 0, is what existing rows receive.
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL =  "ALTER TABLE settings ADD COLUMN complete_by INTEGER NOT NULL DEFAULT 0";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom20To21 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom20To21 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom21To22() {
    	boolean ret = false;
    	// Creates phone_loss with one row per user for its is_on, distance and vibration values.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
    	String createTableSQL = "CREATE  TABLE 'phone_loss' " + 
                "('user_id' INTEGER PRIMARY KEY  NOT NULL , 'is_on' INTEGER, 'distance' INTEGER, " + 
                "'vibration' INTEGER)";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom21To22 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom21To22 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom22To23() {
    	boolean ret = false;
    	// Adds nickname to user as NOT NULL with '' as the default, so existing users get an empty
    	// nickname instead of failing the constraint.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        
        String createTableSQL = "ALTER TABLE user ADD COLUMN nickname TEXT NOT NULL DEFAULT ''";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom22To23 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom22To23 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }

    private boolean upgradeFrom23To24() {
    	boolean ret = false;
    	// Creates heart_rate_settings with one row per user, three min and max zone pairs and the
    	// selected zone index.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "CREATE  TABLE 'heart_rate_settings' ('user_id' INTEGER PRIMARY KEY  NOT NULL ,"
    			+ " 'zone1_min' INTEGER, 'zone1_max' INTEGER, 'zone2_min' INTEGER, 'zone2_max' INTEGER,"
    			+ " 'zone3_min' INTEGER, 'zone3_max' INTEGER, 'selected_zone_index' INTEGER)";
    	
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom23To24 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom23To24 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom24To25() {
    	boolean ret = false;
    	// Adds enabled to reminder with default 1, so every reminder stored before this step reads
    	// as enabled.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	String updateTableSQL = "ALTER TABLE 'reminder' ADD COLUMN 'enabled' INTEGER NOT NULL DEFAULT 1";
    	
    	DLog.e(TAG, updateTableSQL);
    	try { 
    		db.execSQL(updateTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom24To25 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom24To25 failed");
    		ret = false;
    		
    	}
    	return ret;
    }
    
    private boolean upgradeFrom25To26() {
    	boolean ret = false;
    	// Creates heart_rate with no primary key, so the same day and time can be stored more than
    	// once; the step two places later adds user_id to it.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	String createTableSQL = "CREATE TABLE 'heart_rate' ('day' DATETIME, 'time' DATETIME, 'hr' INTEGER)";
    	
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom25To26 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom25To26 failed");
    		ret = false;
    		
    	}
    	return ret;
    }
    
    private boolean upgradeFrom26To27() {
    	boolean ret = false;
    	// Adds goal_exercise_distance to settings, NOT NULL with default 0 for existing rows.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	String updateTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'goal_exercise_distance' DOUBLE NOT NULL DEFAULT 0";
    	
    	DLog.e(TAG, updateTableSQL);
    	try { 
    		db.execSQL(updateTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom26To27 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom26To27 failed");
    		ret = false;
    		
    	}
    	return ret;
    }
    
    private boolean upgradeFrom27To28() {
    	boolean ret = false;
    	// Adds a nullable user_id to heart_rate; readings stored before this step hold NULL there
    	// and match no equality test on user_id.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	String updateTableSQL = "ALTER TABLE 'heart_rate' ADD COLUMN 'user_id' INTEGER";
    	
    	DLog.e(TAG, updateTableSQL);
    	try { 
    		db.execSQL(updateTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom27To28 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom27To28 failed");
    		ret = false;
    		
    	}
    	return ret;
    }
    
    private boolean upgradeFrom28To29() {
    	boolean ret = false;
    	// Creates a table mapping each user_id to one external id declared UNIQUE, so two local
    	// users cannot hold the same external id.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	String createTableSQL = "CREATE  TABLE 'user_lenovo' " + 
    			"('user_id' INTEGER PRIMARY KEY  NOT NULL , 'lenovo_id' VARCHAR NOT NULL  UNIQUE)";
    	
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom28To29 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom28To29 failed");
    		ret = false;
    		
    	}
    	return ret;
    }
    
    private boolean upgradeFrom29To30() {
    	boolean ret = false;
    	// Creates the first user_sync layout, keyed by user and sync type with a required sync_on
    	// time; the step from 33 to 34 drops it and rebuilds it with other columns.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        String createTableSQL = "CREATE TABLE user_sync " + 
                "('user_id' INTEGER NOT NULL , 'sync_type' INTEGER NOT NULL , " + 
                "'sync_on' DATETIME NOT NULL , PRIMARY KEY ('user_id', 'sync_type'))";
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom29To30 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom29To30 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom30To31() {
    	boolean ret = false;
    	// Adds last_sync_settings_time to settings with a NULL default for existing rows.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        String createTableSQL = "ALTER TABLE settings ADD COLUMN 'last_sync_settings_time' DATETIME DEFAULT null";
        DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom30To31 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom30To31 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom31To32() {
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        // Creates page_view, which keys its count on the page, operation and date together, so
        // each such triple has one row.
        String createTableSQL = "CREATE TABLE 'page_view' ('page' INTEGER NOT NULL " +
        		", 'operation' INTEGER NOT NULL , 'date' DATETIME NOT NULL , 'count' " +
        		"INTEGER NOT NULL , PRIMARY KEY ('page', 'operation', 'date'))";
        
    	DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "upgradeFrom31To32 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "upgradeFrom31To32 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom32To33() {
    	boolean ret = false;
    	// Adds cloud_on and web_log_on to settings, both defaulting to 1. A failure of the first
    	// ALTER is only logged, and the result depends on the second alone. A rerun where cloud_on
    	// already exists can therefore still pass once web_log_on is added.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
        String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN " + 
                "'cloud_on' INTEGER DEFAULT 1"; 
        DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "upgradeFrom31To32 success");
        }
        catch (Exception e) {
        	DLog.e(TAG, "upgradeFrom31To32 failed");
        	
        }
        
        createTableSQL = "ALTER TABLE 'settings' ADD COLUMN " + 
                "'web_log_on' INTEGER DEFAULT 1"; 
        DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "upgradeFrom31To32 success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "upgradeFrom31To32 failed");
        	ret = false;
        	
        }
    	
    	return ret;
    }
    
    private boolean upgradeFrom33To34() {
    	boolean ret = false;
    	// Replaces user_sync by dropping it and creating it anew with web_sync_on and app_sync_on,
    	// so rows stored under the old layout are lost. A failed DROP, for example when the table
    	// is absent, is only logged and the CREATE still runs; the result depends on the CREATE
    	// alone.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();

    	String createTableSQL = "drop table user_sync"; 
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "Drop table upgradeFrom31To32 success");
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "DROP tableupgradeFrom31To32 failed");
    		
    	}
    	
    	createTableSQL = "CREATE TABLE 'user_sync' " + 
    			"('user_id' INTEGER NOT NULL , 'sync_type' INTEGER NOT NULL , " + 
    			"'web_sync_on' DATETIME DEFAULT NULL , 'app_sync_on' DATETIME DEFAULT NULL, " + 
    			"PRIMARY KEY ('user_id', 'sync_type'))"; 
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom33To34 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom33To34 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    	
    }
    
    private boolean upgradeFrom34To35() {
    	boolean ret = false;
    	// Creates connection_log, a keyless list of date and result pairs, so repeated identical
    	// entries are kept.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	String createTableSQL = "CREATE TABLE 'connection_log' " + 
    			"('date' DATETIME, 'result' INTEGER)"; 
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom34To35 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom34To35 failed");
    		ret = false;
    		
    	}
    	return ret;
    }
    
    private boolean upgradeFrom35To36() {
    	boolean ret = false;
    	// Creates third_party_cloud, keyed by user, provider id and sync type, and then
    	// third_party_cloud_token, keyed by user and provider id. The second CREATE is tried only
    	// when the first passed.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	// Its steps are one transaction, so a failed one leaves none behind to fail the retry.
    	db.beginTransaction();
    	
    	
    	String createTableSQL = "CREATE  TABLE 'third_party_cloud' " + 
    			"('user_id' INTEGER NOT NULL , 'third_party_id' INTEGER NOT NULL , " + 
    			"'sync_type' INTEGER NOT NULL , 'sync_time' DATETIME, " + 
    			"PRIMARY KEY ('user_id', 'third_party_id', 'sync_type'))"; 
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom35To36 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom35To36 failed");
    		ret = false;
    		
    	}
    	
    	if (ret) {
    		createTableSQL = "CREATE  TABLE 'third_party_cloud_token' " + 
    				"('user_id' INTEGER NOT NULL , 'third_party_id' INTEGER NOT NULL , " + 
    				"'token' TEXT NOT NULL DEFAULT '', PRIMARY KEY ('user_id', 'third_party_id'))"; 
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "upgradeFrom35To36 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "upgradeFrom35To36 failed");
        		ret = false;
        		
        	}
    	}
    	
    	// The commit rests on the last value of ret, which is true only when both CREATEs ran and
    	// passed.
    	if (ret) {
    		db.setTransactionSuccessful();
    	}
    	db.endTransaction();
    	return ret;
    }
    

    private boolean upgradeFrom36To37() {
    	boolean ret = false;
    	// Adds language, goal_daily_distance_m and goal_daily_distance_mile to settings in that
    	// order, each NOT NULL with default 0; each ALTER is tried only if the one before it
    	// passed.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	// Its steps are one transaction, so a failed one leaves none behind to fail the retry.
    	db.beginTransaction();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'language' INTEGER NOT NULL  DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom36To37 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom36To37 failed");
    		ret = false;
    		
    	}
    	
    	if (ret) {
    		createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'goal_daily_distance_m' INTEGER NOT NULL  DEFAULT 0";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "INSERT upgradeFrom36To37 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "INSERT upgradeFrom36To37 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'goal_daily_distance_mile' FLOAT NOT NULL DEFAULT 0";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "INSERT upgradeFrom36To37 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "INSERT upgradeFrom36To37 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		db.setTransactionSuccessful();
    	}
    	db.endTransaction();
    	return ret;
    }
    

    private boolean upgradeFrom37To38() {
    	boolean ret = false;
    	// Creates track_data, one row per run holding speed, heart-rate and coordinate texts with
    	// their time interval. It then creates run_lap, keyed by run_id and lap_no, with an
    	// optional lap_run_id per lap.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	// Its steps are one transaction, so a failed one leaves none behind to fail the retry.
    	db.beginTransaction();
    	String createTableSQL = "CREATE TABLE 'track_data' " + 
    			"('run_id' INTEGER PRIMARY KEY  NOT NULL , 'speed_record' TEXT, " + 
    			"'hr_record' TEXT, 'coordinates' TEXT, 'time_interval' INTEGER)";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "INSERT upgradeFrom37To38 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "INSERT upgradeFrom37To38 failed");
    		ret = false;
    		
    	}
    	
    	if (ret) {
    		createTableSQL = "CREATE TABLE 'run_lap' " + 
        			"('run_id' INTEGER NOT NULL , 'lap_no' INTEGER NOT NULL , " + 
        			"'lap_run_id' INTEGER, PRIMARY KEY ('run_id', 'lap_no'))";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "INSERT upgradeFrom37To38 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "INSERT upgradeFrom37To38 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		db.setTransactionSuccessful();
    	}
    	db.endTransaction();
    	return ret;
    }
    
    private boolean upgradeFrom38To39() {
    	boolean ret = false;
    	// Adds auto_lap to settings, NOT NULL with default 2, which existing rows receive.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'auto_lap' INTEGER NOT NULL  DEFAULT 2";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom38To39 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom38To39 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom39To40() {
    	boolean ret = false;
    	// Adds map to settings, NOT NULL with default 0.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'map' INTEGER NOT NULL  DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom39To40 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom39To40 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom40To41() {
    	boolean ret = false;
    	// Creates user_web_user, holding one required web_user_id per local user_id.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "CREATE TABLE 'user_web_user' " + 
    			"('user_id' INTEGER PRIMARY KEY  NOT NULL , 'web_user_id' INTEGER NOT NULL )";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom40To41 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom40To41 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom41To42() {
    	boolean ret = false;
    	// The main qualifier names SQLite's primary database, the same file as the unqualified
    	// run; this adds averager_hr as a nullable integer.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'run' ADD COLUMN 'averager_hr' integer";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom41To42 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom41To42 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom42To43() {
    	boolean ret = false;
    	// Adds max_hr to run; runs stored earlier read NULL for it.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'run' ADD COLUMN 'max_hr' integer";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom42To43 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom42To43 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom43To44() {
    	boolean ret = false;
    	// Adds max_pace to run; runs stored earlier read NULL for it.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'run' ADD COLUMN 'max_pace' integer";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom43To44 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom43To44 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom44To45() {
    	boolean ret = false;
    	// Adds in_zone_time to run, declared datetime, NULL for existing runs.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'run' ADD COLUMN 'in_zone_time' datetime";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom44To45 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom44To45 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom45To46() {
    	boolean ret = false;
    	// Creates current_track, current_location and current_lap, each with a single INTEGER
    	// PRIMARY KEY. Failures of the first two CREATEs are only logged, and the result rests on
    	// current_lap alone. A rerun after a partial pass is therefore held back only by the last
    	// table.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	
    	String createTableSQL = "CREATE TABLE 'current_track' " + 
    			"('track_id' INTEGER PRIMARY KEY  NOT NULL , 'heart_rate' INTEGER, " + 
    			"'speed' DOUBLE, 'height' DOUBLE, 'lap_no' INTEGER)";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom45To46 success");
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom45To46 failed");
    		
    	}
    	
    	db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	createTableSQL = "CREATE TABLE 'current_location' " + 
    			"('track_id' INTEGER PRIMARY KEY  NOT NULL , 'latitude' DOUBLE, 'longitude' DOUBLE)";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom45To46 success");
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom45To46 failed");
    		
    	}
    	
    	// In current_lap, trimmed and user_id default to 0, so inserts that leave them out store 0
    	// rather than NULL.
    	createTableSQL = "CREATE TABLE 'current_lap' (" +
    			"'lap_id' INTEGER PRIMARY KEY  NOT NULL ," +
    			"'state' INTEGER," +
    			"'lap_no' INTEGER," +
    			"'start_time' DATETIME," +
    			"'end_time' DATETIME," +
    			"'distance' DOUBLE," +
    			"'calories_burned' INTEGER," +
    			"'in_zone_time' DATETIME," +
    			"'recovery_hr' INTEGER," +
    			"'time_interval' INTEGER," +
    			"'trimmed' INTEGER DEFAULT (0) ," +
    			"'last_update_time' DATETIME," +
    			"'exercise_time' DOUBLE, " +
    			"'user_id' INTEGER DEFAULT 0)";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom45To46 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom45To46 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom46To47() {
    	boolean ret = false;
    	// Adds a nullable hr_version integer to device.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'device' ADD COLUMN 'hr_version' integer";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom46To47 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom46To47 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom47To48() {
    	boolean ret = false;
    	// Adds a nullable file_name text to track_data.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'track_data' ADD COLUMN 'file_name' TEXT";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom47To48 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom47To48 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom48To49() {
    	boolean ret = false;
    	// Creates temp_track_point. Its AUTOINCREMENT point_id keeps rising and is not reused
    	// after deletes. All other columns are NOT NULL with no default, so each insert has to
    	// supply time, speed, heart rate, latitude and longitude.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	
    	String createTableSQL = "CREATE  TABLE 'temp_track_point' " + 
    			"('point_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " + 
    			"'point_time' DATETIME NOT NULL , 'speed' FLOAT NOT NULL , " + 
    			"'heart_rate' INTEGER NOT NULL , 'latitude' DOUBLE NOT NULL , " + 
    			"'longitude' DOUBLE NOT NULL )";
    	
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom48To49 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom48To49 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom49To50() {
    	boolean ret = false;
    	// Adds latitude and longitude to current_track. Only the longitude ALTER decides the
    	// result, so an already present latitude column does not block the step.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'current_track' ADD COLUMN 'latitude' DOUBLE";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom49To50 success");
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom49To50 failed");
    		
    	}
    	
    	createTableSQL = "ALTER TABLE 'current_track' ADD COLUMN 'longitude' DOUBLE";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom49To50 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom49To50 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom50To51() {
    	boolean ret = false;
    	// Adds a nullable show_face integer to settings.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'show_face' INTEGER";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom50To51 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom50To51 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom51To52() {
    	boolean ret = false;
    	// Adds goal_activity_time to settings with default 0.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'settings' ADD COLUMN 'goal_activity_time' DOUBLE DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom51To52 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom51To52 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom52To53() {
    	boolean ret = false;
    	// Adds a nullable heart_beat_heart_rate integer to current_track.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'current_track' ADD COLUMN 'heart_beat_heart_rate' INTEGER";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom52To53 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom52To53 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom53To54() {
    	boolean ret = false;
    	// Adds heart_rate1 to temp_track_point; unlike the table's first columns it is nullable,
    	// so inserts may leave it out.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'temp_track_point' ADD COLUMN 'heart_rate1' INTEGER";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom53To54 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom53To54 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom54To55() {
    	boolean ret = false;
    	// Adds a nullable hr_record1 text to track_data beside hr_record.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'track_data' ADD COLUMN 'hr_record1' TEXT";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom54To55 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom54To55 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom55To56() {
    	boolean ret = false;
    	// Creates schedule keyed by an AUTOINCREMENT s_id, with no uniqueness on its other fields,
    	// so one user may hold several rows with the same schedule_no.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "CREATE  TABLE 'main'.'schedule' ( 'start_time' DATETIME, 'end_time' DATETIME, "
    			+ "'schedule_type' INTEGER, 'reminder' INTEGER, 'schedule_name_length' INTEGER, "
    			+ "'schedule_name' TEXT,  'total_schedule' INTEGER, 'schedule_no' INTEGER, "
    			+ "'user_id' INTEGER, 's_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL )";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom55To56 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom55To56 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom56To57() {
    	boolean ret = false;
    	// Adds gmt_time to settings with a NULL default for existing rows.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'main'.'settings' ADD COLUMN 'gmt_time' DATETIME DEFAULT null";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom56To57 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom56To57 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom57To58() {
    	boolean ret = false;
    	// Adds altitude to settings; a DATETIME declaration gets NUMERIC affinity in SQLite, so
    	// the default 0 and any number written later are stored as numbers.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'altitude' DATETIME DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom57To58 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom57To58 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom58To59() {
    	boolean ret = false;
    	// Adds sea_level to settings with the same DATETIME declaration and default 0 as altitude.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'sea_level' DATETIME DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom58To59 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom58To59 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom59To60() {
    	boolean ret = false;
    	// Adds track_record to settings with default 1.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'track_record' INTEGER DEFAULT 1";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom59To60 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom59To60 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom60To61() {
    	boolean ret = false;
    	// Adds temperature_unit to settings with default 0.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'temperature_unit' INTEGER DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom60To61 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom60To61 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom61To62() {
    	boolean ret = false;
    	// Adds auto_sync to settings with default 0.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'auto_sync' INTEGER DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom61To62 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom61To62 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom62To63() {
    	boolean ret = false;
    	// Adds day_and_time (text, default '') and then display_time and vibration (integers,
    	// default 0) to settings; each ALTER is tried only when the one before it passed.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	// Its steps are one transaction, so a failed one leaves none behind to fail the retry.
    	db.beginTransaction();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'day_and_time' TEXT DEFAULT ''";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom62To63 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom62To63 failed");
    		ret = false;
    		
    	}
    	
    	if (ret) {
    		createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'display_time' INTEGER DEFAULT 0";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "upgradeFrom62To63 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "upgradeFrom62To63 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'vibration' INTEGER DEFAULT 0";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "upgradeFrom62To63 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "upgradeFrom62To63 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		db.setTransactionSuccessful();
    	}
    	db.endTransaction();
    	return ret;
    }
    
    private boolean upgradeFrom63To64() {
    	boolean ret = false;
    	// Adds gps_state to run with default 0.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'run' ADD COLUMN 'gps_state' INTEGER DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom63To64 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom63To64 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom64To65() {
    	boolean ret = false;
    	// Adds camera to settings with default 0.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'camera' INTEGER DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom64To65 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom64To65 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom65To66() {
    	boolean ret = false;
    	// Adds point_index, home_altitude, office_altitude and favourite_altitude to settings in
    	// that order, all defaulting to 0; the first failing ALTER skips the rest.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	// Its steps are one transaction, so a failed one leaves none behind to fail the retry.
    	db.beginTransaction();
    	
    	String createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'point_index' INTEGER DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom65To66 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom65To66 failed");
    		ret = false;
    		
    	}
    	
    	if (ret) {
    		createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'home_altitude' DOUBLE DEFAULT 0";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "upgradeFrom65To66 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "upgradeFrom65To66 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'office_altitude' DOUBLE DEFAULT 0";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "upgradeFrom65To66 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "upgradeFrom65To66 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		createTableSQL = "ALTER TABLE 'settings' ADD COLUMN 'favourite_altitude' DOUBLE DEFAULT 0";
        	DLog.e(TAG, createTableSQL);
        	try { 
        		db.execSQL(createTableSQL); 
        		DLog.e(TAG, "upgradeFrom65To66 success");
        		ret = true;
        	}
        	catch (Exception e) {
        		DLog.e(TAG, "upgradeFrom65To66 failed");
        		ret = false;
        		
        	}
    	}
    	
    	if (ret) {
    		db.setTransactionSuccessful();
    	}
    	db.endTransaction();
    	return ret;
    }
    
    private boolean upgradeFrom66To67() {
    	boolean ret = false;
    	// Creates battery_record with no primary key. Each reading's time is stored both as
    	// date_time and as separate year to second integers, and battery_value defaults to 0.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
    	String createTableSQL = "CREATE TABLE 'battery_record' " +
    			"('user_id' INTEGER NOT NULL , 'date_time' DATETIME, 'year' INTEGER, " +
    			"'month' INTEGER, 'day' INTEGER, 'hour' INTEGER, 'minute' INTEGER, " +
    			"'second' INTEGER, 'battery_value' INTEGER DEFAULT 0)";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom66To67 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom66To67 failed");
    		ret = false;
    		
    	}
    	
    	return ret;
    }
    
    private boolean upgradeFrom67To68() {
    	boolean ret = false;
    	// Adds altitude to current_track with default 0; passing this step brings the level to
    	// CURRENT_VERSION.
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
    	
		
		String createTableSQL = "ALTER TABLE 'current_track' ADD COLUMN 'altitude' DOUBLE DEFAULT 0";
    	DLog.e(TAG, createTableSQL);
    	try { 
    		db.execSQL(createTableSQL); 
    		DLog.e(TAG, "upgradeFrom67To68 success");
    		ret = true;
    	}
    	catch (Exception e) {
    		DLog.e(TAG, "upgradeFrom67To68 failed");
    		ret = false;
    		
    	}
    	
    	
    	return ret;
    }
    
    /**
     * Raises the schema level kept in preferences toward CURRENT_VERSION in one pass, runs each
     * step whose start level matches, then writes back the level reached. Needs getInstance to
     * have run already, because the file check and every step read DB_PATH and the singleton.
     */
    public void setUp() {
    	
    	// Later calls on the same instance do nothing, even when the first pass stopped early.
    	if (hasSetUp == false) {
    		
        	// The file is checked before any step opens the database. A step's getWritableDatabase
        	// copies the asset in when nothing openable is there, which would make a fresh install
        	// look like one that predates the stored level.
        	File f = new File(this.getDatabasePath());
        	boolean fileExist = f.exists();
            SharedPreferences settings = myContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // 0 means no level has ever been stored.
            int version = settings.getInt("goUpDBVersion", 0);
            // With no stored level, an existing file counts as level 13, the start of the chain. A
            // missing file counts as CURRENT_VERSION: no step runs, and the asset is copied in by
            // the first write-open later. Example: updating from a build that kept no level, with
            // goUp.sqlite present, runs every step from 13 to 15 up to 67 to 68.
            if (version == 0) {
            	if (fileExist) {
            		version = 13;
            	}
            	else {
            		version = CURRENT_VERSION;
            	}
            }
            
            // Each block runs its step only when version equals its start level and raises version
            // only on success, so the steps run in ascending order within one pass. A failure
            // leaves version at that level, and every later test is false. Example: stored 40 with
            // the 45 to 46 step failing runs 40 to 45, stops and stores 45. Levels that no block
            // starts from, such as 14 or 1 to 12, are written back unchanged.
            if (version == 13) {
            	boolean isUpgradeSuc = upgradeFrom13To15();
            	if (isUpgradeSuc) {
            		version = 15;
            	}
            }
            DLog.e(TAG, "version:" + version);
            // The log above shows 13 when the cloud step failed, and 15 or higher when it passed
            // or was not needed.
            if (version == 15) {
            	boolean isUpgradeSuc = upgradeFrom15To16();
            	if (isUpgradeSuc) {
            		version = 16;
            	}
            }
            if (version == 16) {
            	boolean isUpgradeSuc = upgradeFrom16To17();
            	if (isUpgradeSuc) {
            		version = 17;
            	}
            }
            if (version == 17) {
            	boolean isUpgradeSuc = upgradeFrom17To18();
            	if (isUpgradeSuc) {
            		version = 18;
            	}
            }
            if (version == 18) {
            	boolean isUpgradeSuc = upgradeFrom18To19();
            	if (isUpgradeSuc) {
            		version = 19;
            	}
            }
            if (version == 19) {
            	boolean isUpgradeSuc = upgradeFrom19To20();
            	if (isUpgradeSuc) {
            		version = 20;
            	}
            }
            if (version == 20) {
            	boolean isUpgradeSuc = upgradeFrom20To21();
            	if (isUpgradeSuc) {
            		version = 21;
            	}
            }
            if (version == 21) {
            	boolean isUpgradeSuc = upgradeFrom21To22();
            	if (isUpgradeSuc) {
            		version = 22;
            	}
            }
            if (version == 22) {
            	boolean isUpgradeSuc = upgradeFrom22To23();
            	if (isUpgradeSuc) {
            		version = 23;
            	}
            }
            if (version == 23) {
            	boolean isUpgradeSuc = upgradeFrom23To24();
            	if (isUpgradeSuc) {
            		version = 24;
            	}
            }
            if (version == 24) {
            	boolean isUpgradeSuc = upgradeFrom24To25();
            	if (isUpgradeSuc) {
            		version = 25;
            	}
            }
            if (version == 25) {
            	boolean isUpgradeSuc = upgradeFrom25To26();
            	if (isUpgradeSuc) {
            		version = 26;
            	}
            }
            if (version == 26) {
            	boolean isUpgradeSuc = upgradeFrom26To27();
            	if (isUpgradeSuc) {
            		version = 27;
            	}
            }
            if (version == 27) {
            	boolean isUpgradeSuc = upgradeFrom27To28();
            	if (isUpgradeSuc) {
            		version = 28;
            	}
            }
            if (version == 28) {
            	boolean isUpgradeSuc = upgradeFrom28To29();
            	if (isUpgradeSuc) {
            		version = 29;
            	}
            }
            if (version == 29) {
            	boolean isUpgradeSuc = upgradeFrom29To30();
            	if (isUpgradeSuc) {
            		version = 30;
            	}
            }
            if (version == 30) {
            	boolean isUpgradeSuc = upgradeFrom30To31();
            	if (isUpgradeSuc) {
            		version = 31;
            	}
            }
            if (version == 31) {
            	boolean isUpgradeSuc = upgradeFrom31To32();
            	if (isUpgradeSuc) {
            		version = 32;
            	}
            }
            if (version == 32) {
            	boolean isUpgradeSuc = upgradeFrom32To33();
            	if (isUpgradeSuc) {
            		version = 33;
            	}
            }
            if (version == 33) {
            	boolean isUpgradeSuc = upgradeFrom33To34();
            	if (isUpgradeSuc) {
            		version = 34;
            	}
            }
            if (version == 34) {
            	boolean isUpgradeSuc = upgradeFrom34To35();
            	if (isUpgradeSuc) {
            		version = 35;
            	}
            }
            if (version == 35) {
            	boolean isUpgradeSuc = upgradeFrom35To36();
            	if (isUpgradeSuc) {
            		version = 36;
            	}
            }
            if (version == 36) {
            	boolean isUpgradeSuc = upgradeFrom36To37();
            	if (isUpgradeSuc) {
            		version = 37;
            	}
            }
            if (version == 37) {
            	boolean isUpgradeSuc = upgradeFrom37To38();
            	if (isUpgradeSuc) {
            		version = 38;
            	}
            }
            if (version == 38) {
            	boolean isUpgradeSuc = upgradeFrom38To39();
            	if (isUpgradeSuc) {
            		version = 39;
            	}
            }
            if (version == 39) {
            	boolean isUpgradeSuc = upgradeFrom39To40();
            	if (isUpgradeSuc) {
            		version = 40;
            	}
            }
            if (version == 40) {
            	boolean isUpgradeSuc = upgradeFrom40To41();
            	if (isUpgradeSuc) {
            		version = 41;
            	}
            }
            if (version == 41) {
            	boolean isUpgradeSuc = upgradeFrom41To42();
            	if (isUpgradeSuc) {
            		version = 42;
            	}
            }
            if (version == 42) {
            	boolean isUpgradeSuc = upgradeFrom42To43();
            	if (isUpgradeSuc) {
            		version = 43;
            	}
            }
            if (version == 43) {
            	boolean isUpgradeSuc = upgradeFrom43To44();
            	if (isUpgradeSuc) {
            		version = 44;
            	}
            }
            if (version == 44) {
            	boolean isUpgradeSuc = upgradeFrom44To45();
            	if (isUpgradeSuc) {
            		version = 45;
            	}
            }
            if (version == 45) {
            	boolean isUpgradeSuc = upgradeFrom45To46();
            	if (isUpgradeSuc) {
            		version = 46;
            	}
            }
            if (version == 46) {
            	boolean isUpgradeSuc = upgradeFrom46To47();
            	if (isUpgradeSuc) {
            		version = 47;
            	}
            }
            if (version == 47) {
            	boolean isUpgradeSuc = upgradeFrom47To48();
            	if (isUpgradeSuc) {
            		version = 48;
            	}
            }
            if (version == 48) {
            	boolean isUpgradeSuc = upgradeFrom48To49();
            	if (isUpgradeSuc) {
            		version = 49;
            	}
            }
            if (version == 49) {
            	boolean isUpgradeSuc = upgradeFrom49To50();
            	if (isUpgradeSuc) {
            		version = 50;
            	}
            }
            if (version == 50) {
            	boolean isUpgradeSuc = upgradeFrom50To51();
            	if (isUpgradeSuc) {
            		version = 51;
            	}
            }
            if (version == 51) {
            	boolean isUpgradeSuc = upgradeFrom51To52();
            	if (isUpgradeSuc) {
            		version = 52;
            	}
            }
            if (version == 52) {
            	boolean isUpgradeSuc = upgradeFrom52To53();
            	if (isUpgradeSuc) {
            		version = 53;
            	}
            }
            if (version == 53) {
            	boolean isUpgradeSuc = upgradeFrom53To54();
            	if (isUpgradeSuc) {
            		version = 54;
            	}
            }
            if (version == 54) {
            	boolean isUpgradeSuc = upgradeFrom54To55();
            	if (isUpgradeSuc) {
            		version = 55;
            	}
            }
            
            if (version == 55) {
            	boolean isUpgradeSuc = upgradeFrom55To56();
            	if (isUpgradeSuc) {
            		version = 56;
            	}
            }
            
            if (version == 56) {
            	boolean isUpgradeSuc = upgradeFrom56To57();
            	if (isUpgradeSuc) {
            		version = 57;
            	}
            }
            if (version == 57) {
            	boolean isUpgradeSuc = upgradeFrom57To58();
            	if (isUpgradeSuc) {
            		version = 58;
            	}
            }
            if (version == 58) {
            	boolean isUpgradeSuc = upgradeFrom58To59();
            	if (isUpgradeSuc) {
            		version = 59;
            	}
            }
            if (version == 59) {
            	boolean isUpgradeSuc = upgradeFrom59To60();
            	if (isUpgradeSuc) {
            		version = 60;
            	}
            }
            if (version == 60) {
            	boolean isUpgradeSuc = upgradeFrom60To61();
            	if (isUpgradeSuc) {
            		version = 61;
            	}
            }
            if (version == 61) {
            	boolean isUpgradeSuc = upgradeFrom61To62();
            	if (isUpgradeSuc) {
            		version = 62;
            	}
            }
            if (version == 62) {
            	boolean isUpgradeSuc = upgradeFrom62To63();
            	if (isUpgradeSuc) {
            		version = 63;
            	}
            }
            if (version == 63) {
            	boolean isUpgradeSuc = upgradeFrom63To64();
            	if (isUpgradeSuc) {
            		version = 64;
            	}
            }
            if (version == 64) {
            	boolean isUpgradeSuc = upgradeFrom64To65();
            	if (isUpgradeSuc) {
            		version = 65;
            	}
            }
            if (version == 65) {
            	boolean isUpgradeSuc = upgradeFrom65To66();
            	if (isUpgradeSuc) {
            		version = 66;
            	}
            }
            if (version == 66) {
            	boolean isUpgradeSuc = upgradeFrom66To67();
            	if (isUpgradeSuc) {
            		version = 67;
            	}
            }
            if (version == 67) {
            	boolean isUpgradeSuc = upgradeFrom67To68();
            	if (isUpgradeSuc) {
            		version = 68;
            	}
            }
            
            // The level reached is stored even after a failed step, so the next pass starts from
            // the failed step and does not repeat the earlier ones.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("goUpDBVersion", version);

            // Commit the edits!
            editor.commit();
            // The flag is raised only after the level is written, and a failure is not recorded
            // anywhere, so only a new instance tries the failed step again.
            hasSetUp = true;
    	}
    }
    
    /**
     * Adds goal_distance (default 1000) and height_unit (default 0) to settings, both NOT NULL. A
     * failure of the first ALTER is only logged; the result follows the height_unit ALTER alone.
     */
    private boolean upgradeFrom1To12() {
    	boolean ret = false;
    	SQLiteDatabase db = GoUpDB.getInstance(myContext).getWritableDatabase();
        String createTableSQL = "ALTER TABLE settings ADD COLUMN goal_distance INTEGER NOT NULL DEFAULT 1000";
        DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom1To12 goal_distance success");
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom1To12 goal_distance failed");
        }
        
        createTableSQL = "ALTER TABLE settings ADD COLUMN height_unit INTEGER NOT NULL DEFAULT 0";
        DLog.e(TAG, createTableSQL);
        try { 
        	db.execSQL(createTableSQL); 
        	DLog.e(TAG, "INSERT upgradeFrom1To12 height_unit success");
        	ret = true;
        }
        catch (Exception e) {
        	DLog.e(TAG, "INSERT upgradeFrom1To12 height_unit failed");
        	ret = false;
        }
    	
    	return ret;
    }
    
    //------------------------------init instance----------------------------------------
    
    private static GoUpDB instance = null;
    
    /**
     * Builds the single helper lazily under the class lock, so concurrent first calls cannot
     * create two. Only the first caller's context is kept; contexts passed later are ignored.
     */
    public static synchronized GoUpDB getInstance(Context context)
    {
        if (instance == null)
        {
            // The helper version stays 1; schema levels live in preferences and are handled by
            // setUp.
            instance = new GoUpDB(context, DB_NAME, null, 1);
        }
        return instance;
    }
    //-----------------------------------------------------------------------------------
    
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {

        // Returns the helper's connection, copying the asset in first when the file at DB_PATH
        // cannot be opened read-write. Any exception from the copy or the open is swallowed and
        // null is returned, so callers receive null rather than an error.
        SQLiteDatabase db = null;
        // checkDatabase opens and closes its own probe connection, so every call here costs one
        // extra open of the file.
        boolean dbExist = checkDatabase();

        if (!dbExist) {
            try {
                // The copy runs before the helper opens the path, so the helper finds the asset's
                // tables instead of creating an empty database file there.
                copyDatabase();
                db = super.getWritableDatabase();
            } catch (Exception e) {
            }
        } else {
            db = super.getWritableDatabase();
        }

        return db;
    }

    /**
     * Full path of the database file, built from the static DB_PATH; it is only meaningful once a
     * constructor has run.
     */
    private String getDatabasePath() {
        return DB_PATH + DB_NAME;
    }

    /**
     * Ensures an openable file exists. If none does, the helper opens its path, which creates an
     * empty database, and copyDatabase then overwrites that file with the asset bytes. A copy
     * failure is rethrown as an Error, which callers that catch Exception do not catch.
     */
    public void createDatabase() throws IOException {
        boolean dbExist = checkDatabase();
        if (!dbExist) {
            //By calling this method and empty database will be created into the default system path
            //of your application so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase();

            try {
                copyDatabase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDatabase() {
        // Existence is judged by whether SQLite can open the path read-write. A missing file
        // throws SQLiteException and gives false, and any other SQLiteException from the open
        // gives false too, after which getWritableDatabase copies the asset over that path.
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            //database does't exist yet.
        }

        if (checkDB != null) {
            // The probe connection is closed at once, so it does not stay open beside the helper's
            // own connection.
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder,
     * from where it can be accessed and handled. This is done by transferring byte stream.
     */
    private void copyDatabase() throws IOException {
        // Streams db/goUp.sqlite from the assets to DB_PATH plus DB_NAME; FileOutputStream creates
        // the target or truncates a file already there.
        InputStream myInput = myContext.getAssets().open(DB_ASSET + "/" + DB_NAME);
        File dir = new File(DB_PATH);
        if (!dir.exists()) {
            // mkdir creates only the last directory level, so this depends on the app's data
            // directory already existing; its boolean result is not checked.
            dir.mkdir();
        }
        String outFileName = getDatabasePath();
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer byte to inputfile to outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end and may fill less than the 1024-byte buffer, so only length
        // bytes are written each time. Example: a 2500-byte asset is written as 1024, 1024 and 452
        // bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Backs up the private file only when it can be opened, into the directory chosen by
     * isRemovableSDCardAvailable; canCreateFile does the copy, and its return value is not looked
     * at here.
     */
    public void copyDataBase2SDCard() {
    	boolean dbExist = checkDatabase();
    	if (dbExist) {
    		String sdPath = isRemovableSDCardAvailable();
    		if (sdPath != null) {
    			canCreateFile(sdPath);
    		}
    	}
    }

    /**
     * Restores the private file from the copy of the same name in the directory
     * isRemovableSDCardAvailable returns. When that lookup gives null, the source path becomes
     * null/goUp.sqlite, and opening it throws FileNotFoundException, which the catch below only
     * logs.
     */
    public void copyDataBase2Phone() {
    	String sdPath = isRemovableSDCardAvailable();
    	String sdFileName = sdPath + File.separator + DB_NAME;
    	DLog.e(TAG, "copyDataBase2Phone sd file exists");
    	try {
			copySDCardDB2Phone(sdFileName);
			DLog.e(TAG, "copyDataBase2Phone1111111");
		} catch (IOException e) {
			e.printStackTrace();
			DLog.e(TAG, "copyDataBase2Phone2222222" + e.getMessage());
		}
    	
    }
    
    /**
     * The input is opened first, so a missing backup throws before the database file is touched.
     * Once the output stream opens, the target is truncated and rewritten byte for byte from the
     * backup, in the same 1024-byte chunks as copyDatabase.
     */
    private void copySDCardDB2Phone(String sdFileName) throws IOException {
    	InputStream myInput = new FileInputStream(sdFileName);
		String outFileName = getDatabasePath();
		OutputStream myOutput = new FileOutputStream(outFileName);

		//transfer byte to inputfile to outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		DLog.e(TAG, "copySDCardDB2Phone stream close");
    }
    
    /**
     * Starts from the primary external storage path. On builds whose DEVICE or MANUFACTURER string
     * contains a certain vendor name, it may switch to one of two card paths, then logs and
     * returns the choice.
     */
    private String getSDPath() {
    	String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	String dirExternalsd = "/external_sd";
    	String samsungext1 = null;
    	String samsungext2 = null;
    	if (android.os.Build.DEVICE.contains("samsung") || android.os.Build.MANUFACTURER.contains("samsung"))
    	 {
    	samsungext1 = Environment.getExternalStorageDirectory().getParent() + "/extSdCard";
    	samsungext2 = Environment.getExternalStorageDirectory().getAbsolutePath() + dirExternalsd;
    	// The first candidate is the extSdCard directory beside primary storage; it is taken only
    	// if it is a directory and a test file in it can be opened for writing.
    	File f = new File(samsungext1);
    	if (f.exists() && f.isDirectory())
    	 {
    	// probe that the directory is writable
    	try {
    	File TestFile = new File(f,"test");
    	// Opening the stream creates or empties a file named test; FileNotFoundException means the
    	// directory can't be written, and the path stays as it was.
    	new FileOutputStream(TestFile);
    	filepath = Environment.getExternalStorageDirectory().getParent() + "/extSdCard";
    	} catch (FileNotFoundException fnfe1) {
    	}
    	 }
    	else {
    	// The external_sd subfolder of primary storage is tried only when extSdCard is not an
    	// existing directory; if extSdCard exists but can't be written, the primary path is kept.
    	f = new File(samsungext2);
    	if (f.exists() && f.isDirectory())
    	{
    	// probe that the directory is writable
    	try {
    	File TestFile = new File(f,"test");
    	new FileOutputStream(TestFile);
    	filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + dirExternalsd;
    	} catch (FileNotFoundException fnfe1) {
    	}
    	}
    	}
    	 }
    	DLog.e(TAG, "file path: " + filepath);

    	return filepath;
    }
    
    /**
     * Opens a separate read-write connection to the same file and assigns it to myDataBase; close
     * closes only the last one assigned. If the file can't be opened, SQLiteException, a subclass
     * of the declared SQLException, propagates to the caller.
     */
    public void openDataBase() throws SQLException {

        //Open the database
        String myPath = getDatabasePath();
        DLog.e(TAG, "openDataBase " + myPath);
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

    }

    @Override
    public synchronized void close() {

        // Closes the openDataBase connection first and then the helper's own; myDataBase still
        // holds the closed connection afterward.
        if (myDataBase != null) {
            myDataBase.close();
        }

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Only logs: a new file gets its tables from the asset copy, not from here.
    	DLog.e(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Never changes the schema; with the helper version fixed at 1, schema steps are driven by
    	// setUp instead.
    	DLog.e(TAG, "onUpgrade");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        DLog.e(TAG, "onOpen");
    }
    
    /**
     * Empties ten tables in turn, with no transaction. Each failing DELETE, for example on a
     * missing table, is logged and the next still runs, so a failure part-way leaves the earlier
     * tables empty. Tables such as cloud, reminder, heart_rate and temp_track_point keep their
     * rows. If getWritableDatabase returns null, every execSQL throws inside its try, so nothing
     * is deleted and nothing propagates.
     */
    public void clearDatabase() {
    	SQLiteDatabase db = getWritableDatabase();
        // String.format with no arguments and no format specifiers returns the text unchanged.
        String deleteSQL = String.format("DELETE FROM activity");
        DLog.e("", "" + deleteSQL);
        try {
            db.execSQL(deleteSQL);
            DLog.e("", "DELETE activity success");
        } catch (Exception e) {
            DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM activity_detail");
        DLog.e("", "" + deleteSQL);
        try {
            db.execSQL(deleteSQL);
            DLog.e("", "DELETE FROM activity_detail success");
        } catch (Exception e) {
            DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM run");
        DLog.e("", "" + deleteSQL);
        try {
            db.execSQL(deleteSQL);
            DLog.e("", "DELETE FROM run success");
        } catch (Exception e) {
            DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM sleep");
        DLog.e("", "" + deleteSQL);
        try {
            db.execSQL(deleteSQL);
            DLog.e("", "DELETE FROM sleep success");
        } catch (Exception e) {
            DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM settings");
        DLog.e("", "" + deleteSQL);
        try {
            db.execSQL(deleteSQL);
            DLog.e("", "DELETE FROM settings success");
        } catch (Exception e) {
            DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM user");
        DLog.e("", "" + deleteSQL);
        try {
            db.execSQL(deleteSQL);
            DLog.e("", "DELETE FROM user success");
        } catch (Exception e) {
            DLog.e("", "DELETE failed");
        }
        
        // From here on the statement itself is no longer logged before it runs, only its outcome.
        deleteSQL = String.format("DELETE FROM track_data");
        try {
        	db.execSQL(deleteSQL);
        	DLog.e("", "DELETE FROM track_data success");
        } catch (Exception e) {
        	DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM schedule");
        try {
        	db.execSQL(deleteSQL);
        	DLog.e("", "DELETE FROM schedule success");
        } catch (Exception e) {
        	DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM third_party_cloud");
        try {
        	db.execSQL(deleteSQL);
        	DLog.e("", "DELETE FROM third_party_cloud success");
        } catch (Exception e) {
        	DLog.e("", "DELETE failed");
        }
        
        deleteSQL = String.format("DELETE FROM battery_record");
        try {
        	db.execSQL(deleteSQL);
        	DLog.e("", "DELETE FROM battery_record success");
        } catch (Exception e) {
        	DLog.e("", "DELETE failed");
        }
    }
    
    /**
     * Picks one directory for backup and restore. The five environment variables are stored in a
     * map by index. On KITKAT and later, getExternalFilesDirs lists the app-specific external
     * directories, the first being on primary storage; below KITKAT the list stays null.
     */
    @SuppressLint("NewApi")
	public String isRemovableSDCardAvailable()
	{
		String directory = null;
		String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
		String EXTERNAL_STORAGE_DOCOMO = System.getenv("EXTERNAL_STORAGE_DOCOMO");
		String EXTERNAL_SDCARD_STORAGE = System.getenv("EXTERNAL_SDCARD_STORAGE");
		String EXTERNAL_SD_STORAGE = System.getenv("EXTERNAL_SD_STORAGE");
		String EXTERNAL_STORAGE = System.getenv("EXTERNAL_STORAGE");
		Map<Integer, String> listEnvironmentVariableStoreSDCardRootDirectory = null;
		File[] externalStorageList = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			externalStorageList = myContext.getExternalFilesDirs(null);
		}
		
		listEnvironmentVariableStoreSDCardRootDirectory = new HashMap<Integer, String>();
		listEnvironmentVariableStoreSDCardRootDirectory.put(0, SECONDARY_STORAGE);
		listEnvironmentVariableStoreSDCardRootDirectory.put(1, EXTERNAL_STORAGE_DOCOMO);
		listEnvironmentVariableStoreSDCardRootDirectory.put(2, EXTERNAL_SDCARD_STORAGE);
		listEnvironmentVariableStoreSDCardRootDirectory.put(3, EXTERNAL_SD_STORAGE);
		listEnvironmentVariableStoreSDCardRootDirectory.put(4, EXTERNAL_STORAGE);
		
		// The break is unconditional, so the result is decided on the first turn. A non-null
		// second app-specific directory wins; otherwise the map's entry 0, SECONDARY_STORAGE, is
		// returned, which is null when that variable is unset. Example: with directories on
		// primary storage and on a card, the card one is returned; with only the primary one, the
		// SECONDARY_STORAGE value is returned.
		for (int i = 0; i<listEnvironmentVariableStoreSDCardRootDirectory.size(); i++) {
			if (externalStorageList != null && externalStorageList.length > 1 && externalStorageList[1] != null) {
				directory = externalStorageList[1].getAbsolutePath();
			}
			else {
				directory = listEnvironmentVariableStoreSDCardRootDirectory.get(i);
			}
			// only the first candidate is used
			break;
		}
		return directory;
	}
    
    /**
     * Copies the live database file to directory/goUp.sqlite and returns directory on success, or
     * null when any exception occurs. Example: directory /mnt/card writes /mnt/card/goUp.sqlite.
     */
    public String canCreateFile(String directory) {
    	String FILE_DIR = directory + File.separator + DB_NAME;
    	File tempFlie = null;
    	try {
	    	File file = new File(FILE_DIR);
			// The target is opened before the database, so an unwritable or null directory throws
			// FileNotFoundException and returns null before getWritableDatabase can run or copy
			// the asset.
			FileOutputStream myOutput = new FileOutputStream(file);
			
			SQLiteDatabase db = getWritableDatabase();
			// The source path is taken from the open connection, so the copy reads the very file
			// the helper is using, as it is on disk at that moment.
			String outFileName = db.getPath();
			InputStream myInput = new FileInputStream(outFileName);
			
			//transfer byte to inputfile to outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			
			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
			
			DLog.e(TAG, "Can write file on this directory: " + FILE_DIR);
			
			if (file != null && file.exists() && file.isFile()) {
				return directory;
			}
			return directory;
			
    	}
    	catch (Exception e) {
    		DLog.e(TAG,  "Write file error: " + e.getMessage());
    	}
    	finally {
    		if (tempFlie != null && tempFlie.exists() && tempFlie.isFile()) {
			}
    	}
        // Reached only through the catch; when the try completes, it returns directory.
        return null;
    }
}
