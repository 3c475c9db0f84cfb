-- goUp.sqlite at GoUpDB.CURRENT_VERSION (68): every table and column that the library's SQL names,
-- with the columns the upgrade steps add. The build makes assets/db/goUp.sqlite from this file.
CREATE TABLE 'user' ('user_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'name' TEXT NOT NULL DEFAULT '',
    'gender' INTEGER NOT NULL DEFAULT 1, 'age' INTEGER, 'height' INTEGER, 'weight' INTEGER,
    'nickname' TEXT NOT NULL DEFAULT '');
CREATE TABLE 'settings' ('user_id' INTEGER PRIMARY KEY NOT NULL, 'time_format' INTEGER, 'distance_unit' INTEGER,
    'weight_unit' INTEGER, 'last_sync_time' DATETIME, 'time_to_bed' INTEGER, 'wake_up_time' INTEGER,
    'goal_sleep' INTEGER, 'goal_steps' INTEGER, 'goal_calories' INTEGER, 'window' INTEGER, 'sleep_auto' INTEGER,
    'display' INTEGER, 'alarm_on' INTEGER, 'idle_time' INTEGER, 'idle_time_on' INTEGER, 'goal_exercise_time' INTEGER,
    'vibration_on' INTEGER, 'date_format' INTEGER, 'hourly_alert_on' INTEGER, 'phone_alert_start_time' INTEGER,
    'phone_alert_end_time' INTEGER, 'location' INTEGER,
    'goal_distance' INTEGER NOT NULL DEFAULT 1000, 'height_unit' INTEGER NOT NULL DEFAULT 0,
    'complete_by' INTEGER NOT NULL DEFAULT 0, 'goal_exercise_distance' DOUBLE NOT NULL DEFAULT 0,
    'last_sync_settings_time' DATETIME DEFAULT null, 'cloud_on' INTEGER DEFAULT 1, 'web_log_on' INTEGER DEFAULT 1,
    'language' INTEGER NOT NULL DEFAULT 0, 'goal_daily_distance_m' INTEGER NOT NULL DEFAULT 0,
    'goal_daily_distance_mile' FLOAT NOT NULL DEFAULT 0, 'auto_lap' INTEGER NOT NULL DEFAULT 2,
    'map' INTEGER NOT NULL DEFAULT 0, 'show_face' INTEGER, 'goal_activity_time' DOUBLE DEFAULT 0,
    'gmt_time' DATETIME DEFAULT null, 'altitude' DATETIME DEFAULT 0, 'sea_level' DATETIME DEFAULT 0,
    'track_record' INTEGER DEFAULT 1, 'temperature_unit' INTEGER DEFAULT 0, 'auto_sync' INTEGER DEFAULT 0,
    'day_and_time' TEXT DEFAULT '', 'display_time' INTEGER DEFAULT 0, 'vibration' INTEGER DEFAULT 0,
    'camera' INTEGER DEFAULT 0, 'point_index' INTEGER DEFAULT 0, 'home_altitude' DOUBLE DEFAULT 0,
    'office_altitude' DOUBLE DEFAULT 0, 'favourite_altitude' DOUBLE DEFAULT 0);
CREATE TABLE 'calibration' ('user_id' INTEGER PRIMARY KEY NOT NULL, 'walk_stride' INTEGER, 'run_stride' INTEGER);
CREATE TABLE 'device' ('device_id' VARCHAR PRIMARY KEY NOT NULL, 'name' VARCHAR, 'model' VARCHAR, 'version' INTEGER,
    'date' DATETIME, 'serial_no' VARCHAR, 'user_id' INTEGER, 'battery_level' INTEGER, 'ble_version' VARCHAR,
    'hr_version' integer);
CREATE TABLE 'run' ('run_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'user_id' INTEGER, 'start_time' DATETIME,
    'end_time' DATETIME, 'pace' INTEGER, 'exercise_time' INTEGER, 'rest_time' INTEGER, 'steps' INTEGER,
    'distance' INTEGER, 'calories' INTEGER, 'speed' INTEGER, 'max_speed' INTEGER, 'hr_record' TEXT DEFAULT '',
    'averager_hr' integer, 'max_hr' integer, 'max_pace' integer, 'in_zone_time' datetime, 'gps_state' INTEGER DEFAULT 0);
CREATE TABLE 'activity' ('user_id' INTEGER, 'date' DATETIME);
CREATE TABLE 'activity_detail' ('user_id' INTEGER, 'date' DATETIME);
CREATE TABLE 'sleep' ('user_id' INTEGER, 'date' DATETIME);
CREATE TABLE 'cloud' ('last_upload_time' DATETIME, 'last_download_time' DATETIME, 'user_id' INTEGER PRIMARY KEY NOT NULL UNIQUE);
CREATE TABLE 'notification' ('user_id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'is_on' INTEGER NOT NULL, PRIMARY KEY ('user_id', 'type'));
CREATE TABLE 'location' ('run_id' INTEGER PRIMARY KEY NOT NULL, 'coordinates' TEXT DEFAULT null);
CREATE TABLE 'reminder' ('event_id' INTEGER NOT NULL, 'user_id' INTEGER NOT NULL, 'start_time' DOUBLE, 'end_time' DOUBLE,
    'alarm_time' DOUBLE, 'interval_time' INTEGER, 'repeat' INTEGER, 'monday' INTEGER, 'tuesday' INTEGER,
    'wednesday' INTEGER, 'thursday' INTEGER, 'friday' INTEGER, 'saturday' INTEGER, 'sunday' INTEGER, 'name' TEXT,
    'enabled' INTEGER NOT NULL DEFAULT 1, PRIMARY KEY ('event_id', 'user_id'));
CREATE TABLE 'phone_loss' ('user_id' INTEGER PRIMARY KEY NOT NULL, 'is_on' INTEGER, 'distance' INTEGER, 'vibration' INTEGER);
CREATE TABLE 'heart_rate_settings' ('user_id' INTEGER PRIMARY KEY NOT NULL, 'zone1_min' INTEGER, 'zone1_max' INTEGER,
    'zone2_min' INTEGER, 'zone2_max' INTEGER, 'zone3_min' INTEGER, 'zone3_max' INTEGER, 'selected_zone_index' INTEGER);
CREATE TABLE 'heart_rate' ('day' DATETIME, 'time' DATETIME, 'hr' INTEGER, 'user_id' INTEGER);
CREATE TABLE 'user_lenovo' ('user_id' INTEGER PRIMARY KEY NOT NULL, 'lenovo_id' VARCHAR NOT NULL UNIQUE);
CREATE TABLE 'user_sync' ('user_id' INTEGER NOT NULL, 'sync_type' INTEGER NOT NULL, 'web_sync_on' DATETIME DEFAULT NULL,
    'app_sync_on' DATETIME DEFAULT NULL, PRIMARY KEY ('user_id', 'sync_type'));
CREATE TABLE 'page_view' ('page' INTEGER NOT NULL, 'operation' INTEGER NOT NULL, 'date' DATETIME NOT NULL,
    'count' INTEGER NOT NULL, PRIMARY KEY ('page', 'operation', 'date'));
CREATE TABLE 'connection_log' ('date' DATETIME, 'result' INTEGER);
CREATE TABLE 'third_party_cloud' ('user_id' INTEGER NOT NULL, 'third_party_id' INTEGER NOT NULL, 'sync_type' INTEGER NOT NULL,
    'sync_time' DATETIME, PRIMARY KEY ('user_id', 'third_party_id', 'sync_type'));
CREATE TABLE 'third_party_cloud_token' ('user_id' INTEGER NOT NULL, 'third_party_id' INTEGER NOT NULL,
    'token' TEXT NOT NULL DEFAULT '', PRIMARY KEY ('user_id', 'third_party_id'));
CREATE TABLE 'track_data' ('run_id' INTEGER PRIMARY KEY NOT NULL, 'speed_record' TEXT, 'hr_record' TEXT,
    'coordinates' TEXT, 'time_interval' INTEGER, 'file_name' TEXT, 'hr_record1' TEXT);
CREATE TABLE 'run_lap' ('run_id' INTEGER NOT NULL, 'lap_no' INTEGER NOT NULL, 'lap_run_id' INTEGER, PRIMARY KEY ('run_id', 'lap_no'));
CREATE TABLE 'user_web_user' ('user_id' INTEGER PRIMARY KEY NOT NULL, 'web_user_id' INTEGER NOT NULL);
CREATE TABLE 'current_track' ('track_id' INTEGER PRIMARY KEY NOT NULL, 'heart_rate' INTEGER, 'speed' DOUBLE, 'height' DOUBLE,
    'lap_no' INTEGER, 'latitude' DOUBLE, 'longitude' DOUBLE, 'heart_beat_heart_rate' INTEGER, 'altitude' DOUBLE DEFAULT 0);
CREATE TABLE 'current_location' ('track_id' INTEGER PRIMARY KEY NOT NULL, 'latitude' DOUBLE, 'longitude' DOUBLE);
CREATE TABLE 'current_lap' ('lap_id' INTEGER PRIMARY KEY NOT NULL, 'state' INTEGER, 'lap_no' INTEGER, 'start_time' DATETIME,
    'end_time' DATETIME, 'distance' DOUBLE, 'calories_burned' INTEGER, 'in_zone_time' DATETIME, 'recovery_hr' INTEGER,
    'time_interval' INTEGER, 'trimmed' INTEGER DEFAULT (0), 'last_update_time' DATETIME, 'exercise_time' DOUBLE,
    'user_id' INTEGER DEFAULT 0);
CREATE TABLE 'temp_track_point' ('point_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'point_time' DATETIME NOT NULL,
    'speed' FLOAT NOT NULL, 'heart_rate' INTEGER NOT NULL, 'latitude' DOUBLE NOT NULL, 'longitude' DOUBLE NOT NULL,
    'heart_rate1' INTEGER);
CREATE TABLE 'schedule' ('start_time' DATETIME, 'end_time' DATETIME, 'schedule_type' INTEGER, 'reminder' INTEGER,
    'schedule_name_length' INTEGER, 'schedule_name' TEXT, 'total_schedule' INTEGER, 'schedule_no' INTEGER,
    'user_id' INTEGER, 's_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);
CREATE TABLE 'battery_record' ('user_id' INTEGER NOT NULL, 'date_time' DATETIME, 'year' INTEGER, 'month' INTEGER,
    'day' INTEGER, 'hour' INTEGER, 'minute' INTEGER, 'second' INTEGER, 'battery_value' INTEGER DEFAULT 0);
