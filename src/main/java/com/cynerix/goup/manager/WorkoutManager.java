/*
 * Runs a single workout session as a process-wide singleton, and keeps the samples and totals that
 * are later saved as a run. startExercise resets the series, picks the heart-rate zone, starts
 * location updates and starts two loops on the handler. A half-second ticker counts exercise and
 * lap seconds and, every `interval` ticks, appends heart rate, speed, location, altitude and slope
 * to index-aligned lists. A one-second Timer pushes the live values to CurrentWorkoutManager,
 * which may hand back resampled series. Speed, distance, calories and similar totals arrive
 * through setters, and heart rate arrives through hrListener. After stopExercise, callSave writes
 * the run and its track through RunManager, and resetValues clears everything for the next
 * session.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cynerix.goup.listener.WorkoutManagerListener;
import com.cynerix.goup.model.Calibration;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.model.GpsTrackPoint;
import com.cynerix.goup.model.HeartRateSettings;
import com.cynerix.goup.model.LocationRecord;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.SpeedHeartRateInfo;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class WorkoutManager  {
	public static final String TAG = "WorkoutManager";
	private static WorkoutManager instance;

	private final int SEC_PER_HR = 4;
	public WorkoutManagerListener listener;
	
	/**
	 * Told through onSavedData once saveData finishes. It is assigned only by setHrListener, which
	 * ignores null.
	 */
	public WorkoutManagerListener otherHrListener;

	public CentralMode centralMode = CentralMode.HeartRate;

	/**
	 * speeds, heartRates, heartRates1, altitudes, slopes and locationRecords grow by one entry per
	 * sample, so an index means the same moment in each list. saveData and
	 * updateCurrentWorkoutManager both rely on that alignment.
	 */
	public List<Double> speeds;
	public List<Integer> heartRates;
	/**
	 * Second heart-rate series, taken from DeviceManagerByHrm when the session has an HRM and 0
	 * otherwise.
	 */
	public List<Integer> heartRates1;
	public List<Double> altitudes;
	public List<Double> slopes;
	
	/**
	 * Latest known position; updateLocation replaces it on each fix, and the ticker copies it into
	 * locationRecords at each sample.
	 */
	private LocationRecord locationRecord;
	public List<LocationRecord> locationRecords;
	public Context context;
	
	public LocationManager locationManager;
	public Location newLocation;
	public Location oldLocation;

	public int speedHeartRateInterval;
	/**
	 * Seconds between samples. It starts at 5, is replaced when CurrentWorkoutManager resamples,
	 * and goes back to 5 in resetValues.
	 */
	public int interval = 5;

	public static enum RunMode {
		RUN_MODE_IDLE,
		RUN_MODE_START,
		RUN_MODE_STOP
	};

	public RunMode runMode = RunMode.RUN_MODE_IDLE;
	private long exerciseTime = 0;
	private long lapTime = 0;
	private long inZoneTime = 0;
	private double altitude = 0;
	private double slope = 0;
	private double asc = 0, dsc = 0;
	private double tmpAltiRate = 0;
	private Date timerStartTime;
	/**
	 * Number of one-second ticks consumed since timerStartTime; it also sets the sampling phase
	 * through timerCount % interval.
	 */
	private int timerCount;
	private Date startTime;
	private Date endTime;
	private Date stopTime;
	private List<Double> distAry;
	private List<Date> hrTimeAry;
	private double lastDistanceForSpeedCalculation;
	private Date lastTimestampForSpeedCalculation;
	public Integer currentLap = 0;
	/**
	 * Minimum time between location updates, in seconds; startGetLocation multiplies it by 1000
	 * for the request.
	 */
	public Integer secondsToUpdateGPS = 5;

	private Integer locationSecCount = 0;
	
	private Settings.GpsTurnOn gpsTurnOn = Settings.GpsTurnOn.Gps_Off;

	private Integer sumHr = 0;

	public int zoneMin = 0;
	public int zoneMax = 0;
	
	private double avgSpeed = 0;
	private double maxSpeed = 0;
	private double sumSpeed = 0;

	private double avgPace = 0;
	private double maxPace = 0;
	private double sumPace = 0;

	private double sumDistance = 0;
	private Integer maxHeartRate = 0;
	private Integer avgHeartRate = 0;
	private int steps = 0;
	private double calories = 0;
	private double oldCB = 0;

	
	private double speed = 0;
	private int heartRate = 0;
	private int hr = 0;
	private int recoveryHr = 0;
	private Location location;

	public Timer timer;
	private Handler handler = new Handler();
	/**
	 * While true, the next updateStartTime call may set startTime. That call clears it, and
	 * resetValues sets it again.
	 */
	private boolean saved = true;

    /**
     * Stored unchanged in the run entry by saveData.
     */
    private int gpsState = 0;

	/**
	 * Runs on the handler each second via the Timer. The runMode check keeps held or stopped
	 * workouts from pushing track points.
	 */
	private Runnable currentWorkoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (runMode == RunMode.RUN_MODE_START) {
				updateCurrentWorkoutManager();
			}
		}
	};

	private TimerTask timerTask;

	/**
	 * Reposts itself every 30 seconds. startExercise starts the loop and stopExercise removes it.
	 */
	Runnable getBatteryLevelRunnable = new Runnable() {
		@Override
		public void run() {
			DeviceManager.getInstance().getBatteryLevel();
			handler.postDelayed(this, 30000);
			DLog.e(TAG, "get battery level");
		}
	};

	public WorkoutManager() {
	}

	/**
	 * Lazily creates the one shared instance; synchronized so two threads cannot each create one.
	 */
	public static synchronized WorkoutManager getInstance() {
		if (instance == null) {
			instance = new WorkoutManager();
		}
		return instance;
	}

	public void setListener(WorkoutManagerListener _listener) {
		listener = _listener;
	}
	
	
	public void setExerciseTime(long _exerciseTime) {
		exerciseTime = _exerciseTime;
	}
	public void setDistance(double _sumDistance) {
		sumDistance = _sumDistance;
	}
	public void setCalories(double _calories) {
		calories = _calories;
	}
	public void setGpsState(int _gpsState) {
		gpsState = _gpsState;
	}
	public void setSpeed(double _speed) {
		speed = _speed;
	}
	public void setMaxSpeed(double _maxSpeed) {
		maxSpeed = _maxSpeed;
	}
	public void setAvgSpeed(double _avgSpeed) {
		avgSpeed = _avgSpeed;
	}
	public double getDistance() {
		return sumDistance;
	}
	public void setHeartRate(int _hr) {
		heartRate = _hr;
	}
	public void setHeartRate1(int _hr) {
		hr = _hr;
	}
	public void setRecoveryHr(int _hr)
	{
		recoveryHr = _hr;
	}
	public void setMaxHeartRate(int _hr) {
		maxHeartRate = _hr;
	}
	public int getHeartRate() {
		return heartRate;
	}
	public int getRecoveryHr()
	{
		return recoveryHr;
	}
	public int getHeartRate1() {
		return hr;
	}
	public int getAvgHeartRate() {
		return avgHeartRate;
	}
	public int getMaxHeartRate() {
		return maxHeartRate;
	}
	public double getCalories() {
		return calories;
	}
	public Date getStartTime() {
		return startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public double getAvgSpeed() {
		return avgSpeed;
	}
	public double getMaxSpeed() {
		return maxSpeed;
	}
	public double getAvgPace() {
		return AndUtils.paceFromSpeedInDouble(getAvgSpeed());
	}
	public double getMaxPace() {
		return AndUtils.paceFromSpeedInDouble(getMaxSpeed());
	}
	public long getExerciseTime() {
		return exerciseTime;
	}
	public long getInZoneTime() {
		return inZoneTime;
	}
	public long getLapTime() {
		return lapTime;
	}
	
	/**
	 * Percentage of the time goal reached, truncated toward zero. For example, exerciseTime 900
	 * against a goal of 1800 gives 90000 / 1800 = 50. A missing settings object or a goal of 0 or
	 * less returns 0.
	 */
	public int getExerciseGoal() {
		int retval = 0;
		
		Settings settings = Session.getInstance().settings;
		if (settings != null && settings.goalExerciseTime > 0) {
			retval = (int)(exerciseTime * 100 / settings.goalExerciseTime);
		}
		
		return retval;
	}
	
	/**
	 * sumDistance is multiplied by 1000 to match the goal in metres. For example, 2.5 gives 2500,
	 * times 100 is 250000, and divided by a 5000 m goal that is 50 percent.
	 */
	public int getDistanceGoal() {
		int retval = 0;
		
		Settings settings = Session.getInstance().settings;
		if (settings != null && settings.goalExerciseDistanceM > 0) {
			retval = (int)(sumDistance * 1000 * 100 / settings.goalExerciseDistanceM);
			DLog.e(TAG, "sumDist:" + sumDistance);
			DLog.e(TAG, "goalExerciseDistanceM:" + settings.goalExerciseDistanceM);
		}
		
		return retval;
	}
	
	public double getSpeed() {
		return speed;
	}
	
	public double getPace() {
		return AndUtils.paceFromSpeedInDouble(getSpeed());
	}
	
	public int getSteps() {
		return steps;
	}
	
	public void setSteps(int _steps) {
		steps = _steps;
	}
	
	/**
	 * Only the first call after a save or reset takes effect; later calls are ignored until saved
	 * is true again.
	 */
	public void updateStartTime(Date date){
		if(saved)
		{
			this.startTime = date;
			saved = false;
		}
	}
	
	public void updateEndTime(Date date)
	{
		this.endTime = date;
	}

	

	/**
	 * Only the first context is kept, and the lists are created only then. altitudes and slopes
	 * stay null here until startExercise or resetValues creates them, which is why addAltitude and
	 * addSlope check for null.
	 */
	public void setUp(Context context) {
		if (this.context == null) {
			this.context = context;
			heartRates = new ArrayList<Integer>();
			heartRates1 = new ArrayList<Integer>();
			distAry = new ArrayList<Double>();
			hrTimeAry = new ArrayList<Date>();
			locationRecord = new LocationRecord(0,0);
			locationRecords = new ArrayList<LocationRecord>();
			speeds = new ArrayList<Double>();
		}
	}
	/**
	 * Reads the current zone bounds from the session's heart-rate settings. If there are none, the
	 * previous zoneMin and zoneMax are left unchanged.
	 */
	public void initHrZone() {
		if (Session.getInstance().heartRateSettings != null) {
			HeartRateSettings rateSettings = Session.getInstance().heartRateSettings;
			zoneMax = rateSettings.getCurrentMax();
			zoneMin = rateSettings.getCurrentMin();
		}
	}

	/**
	 * Last known fix from the GPS provider, falling back to the network provider. It can return
	 * null, and it needs context from setUp.
	 */
	public Location getLocation() {
		 LocationManager locManger =  (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE)); 
		 Location location = locManger.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
		 if(location==null) 
			 location = locManger.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
		 return location;
		 }
	
	/**
	 * Builds an empty Location named after the best enabled provider for a fine, low-power
	 * request. It needs locationManager, which startExercise sets.
	 */
	public Location setLocation() {
		Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);  
        criteria.setAltitudeRequired(false);  
        criteria.setBearingRequired(false);  
        criteria.setCostAllowed(true);  
        criteria.setPowerRequirement(Criteria.POWER_LOW); 
        String provideName = locationManager.getBestProvider(criteria, true);

         return new Location(provideName); 
	}
	
	public void startExercise() {
		DLog.e(TAG, "startExercise");
		stopTime = null;
		
		// Clears the previous live record before a new session starts writing to it.
		CurrentWorkoutManager.getInstance(context).deleteCurrentRecord();


		startTime = AndUtils.getNormalizedTime(new Date(), Session.getInstance().appTimeZone);

		// Speed-calculation bookkeeping starts at the workout start, with zero distance set below.
		lastTimestampForSpeedCalculation = startTime;

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		heartRates = new ArrayList<Integer>();
		heartRates1 = new ArrayList<Integer>();
		distAry = new ArrayList<Double>();
		Location location;
		// With no last known fix, an empty Location named after the best provider is used as the
		// seed instead.
		if (getLocation() == null) {
			Criteria criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);  
	        criteria.setAltitudeRequired(false);  
	        criteria.setBearingRequired(false);  
	        criteria.setCostAllowed(true);  
	        criteria.setPowerRequirement(Criteria.POWER_LOW); 
	        String provideName = locationManager.getBestProvider(criteria, true);
	        location = new Location(provideName); 
		}
		else {
			location = getLocation();
		}
		// The seed location is zeroed so the records stored before the first fix count as no fix.
		location.setLatitude(0);
		location.setLongitude(0);
		locationRecord = new LocationRecord(location, startTime);
		locationRecords = new ArrayList<LocationRecord>();
		hrTimeAry = new ArrayList<Date>();

		speeds = new ArrayList<Double>();
		altitudes = new ArrayList<Double>();
		slopes = new ArrayList<Double>();
		   
		lastDistanceForSpeedCalculation =  0;
	
		sumDistance = 0;
		speed = 0;

		Settings settings = Session.getInstance().settings;
		if (settings != null) {
			gpsTurnOn = settings.gpsTurnOn;
			// The index is used only when zoneHrs holds exactly eight values, that is, four
			// min/max pairs. A non-manual hrLevel with ordinal 2 reads zoneHrs[2] and zoneHrs[3],
			// while MANUAL reads pair 6 and 7.
			if (settings.zoneHrs != null && settings.zoneHrs.length == 8) {
				int minIndex = 6;
				int maxIndex = 7;
				if (settings.hrLevel != Settings.HrLevel.MANUAL) {
					minIndex = (settings.hrLevel.ordinal() - 1) * 2;
					maxIndex = (settings.hrLevel.ordinal() - 1) * 2  + 1; 
				}
				zoneMin = settings.zoneHrs[minIndex];
				zoneMax = settings.zoneHrs[maxIndex];
			}
		}
		// When present, the heart-rate settings override the zone just taken from Settings.
		if (Session.getInstance().heartRateSettings != null) {
			HeartRateSettings rateSettings = Session.getInstance().heartRateSettings;
			zoneMax = rateSettings.getCurrentMax();
			zoneMin = rateSettings.getCurrentMin();
		}
		
		// A device that reports GPS support keeps phone location off; otherwise phone location is
		// requested, subject to gpsTurnOn.
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		if (deviceInfo != null && deviceInfo.supportGps()) {
			turnOnGPS(false);
		}
		else {
			turnOnGPS(true);
		}

		// runMode is set before the ticker and Timer are posted, so their first runs already count
		// and sample.
		runMode = RunMode.RUN_MODE_START;
		startUpdateTime(true);
        startUpdateHr();
		startTimer();

        handler.post(getBatteryLevelRunnable);
	}

	/**
	 * Only location updates stop. The ticker and Timer keep running, but with runMode STOP they
	 * neither count seconds nor push points.
	 */
	public void holdExercise() {
        turnOnGPS(false);
		runMode = RunMode.RUN_MODE_STOP;
		DLog.e(TAG, "holdExercise");
	}

	/**
	 * startUpdateTime(true) sets timerCount back to 0, so sampling restarts at the resume moment.
	 * The Timer survives a hold, so startTimer does nothing here.
	 */
	public void restartExercise() {
		runMode = RunMode.RUN_MODE_START;
		turnOnGPS(true);
		startUpdateTime(true);
        startUpdateHr();
		startTimer();
		stopTime = null;
		DLog.e(TAG, "restartExercise");
	}

	/**
	 * The Timer is cancelled before endTime is taken, so no live point is pushed after the end.
	 * Listeners hear onStop only after the state is STOP.
	 */
	public void stopExercise() {
		stopTimer();

		endTime = AndUtils.getNormalizedTime(new Date(), Session.getInstance().appTimeZone);
		stopTime = endTime;
		turnOnGPS(false);
		startUpdateTime(false);
		runMode = RunMode.RUN_MODE_STOP;
		DLog.e(TAG, "stopExercise");
		
		if (listener != null) {
			listener.onStop();
		}

        handler.removeCallbacks(getBatteryLevelRunnable);
	}
	/**
	 * Once currentLap is above 0, the ticker stops copying exerciseTime into lapTime, so lapTime
	 * counts from 0 for each new lap.
	 */
	public void addLap() {
		lapTime = 0;
		currentLap++;
	}

	/**
	 * Saves the finished session; runMode ends IDLE whether or not the save found its inputs.
	 */
	public void callSave() {
		saveData();
		runMode = RunMode.RUN_MODE_IDLE;
	}

	private void startTimer() {
		// Only one Timer is created. A cancelled TimerTask cannot be scheduled again, so each
		// workout gets a task of its own.
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(currentWorkoutRunnable);
				}
			};
			// First run at once, then every 1000 ms on the Timer's own thread. Posting to the
			// handler moves the work to the handler's thread, where the other loops run.
			timer.schedule(timerTask, 0, 1000);
		}
	}

	/**
	 * Sets timer to null even if it was never created, so the next startTimer builds a new Timer.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	/**
	 * Stops heart-rate updates first. The run is written only when user, device, startTime and
	 * endTime are all set. Otherwise nothing is stored, but runMode still goes IDLE and
	 * otherHrListener still hears the result.
	 */
	private void saveData() {
		stopUpdateHr();
		boolean result = false;
		User user = Session.getInstance().user;
		DeviceInfo device = Session.getInstance().deviceInfo;

		if (user != null && device != null && startTime != null && endTime != null) {

			// sumDistance is kept in kilometres and is stored here in metres. For example, 2.5 km
			// becomes 2500 m, and with a 70 cm stride that gives 3571 steps if no step count was
			// reported.
			double distance = sumDistance * 1000;
			int strideLength = 70;
			Calibration calibration = Session.getInstance().calibration;
			if (calibration != null) {
				strideLength = calibration.runStride;
			}
			// Steps are derived only when none were reported and the stride is positive, which
			// keeps the division valid.
			if (steps == 0 && strideLength > 0) {
				steps = (int) (distance * 100 / strideLength);
			}

			DLog.e(TAG, "distance:" + distance);
			DLog.e(TAG, "steps:" + steps);
			DLog.e(TAG, "startTime:" + startTime);
			DLog.e(TAG, "gps state:" + gpsState);
			DLog.e(TAG, "in zone time:" + inZoneTime);

			// avgSpeed and maxSpeed are stored times ten and truncated, so 8.37 becomes 83.
			// Distance is rounded to whole metres and calories are truncated.
			int runID = RunManager.getInstance().addRunEntry(startTime, endTime, 
					0, this.exerciseTime, 0, this.steps, 
					(int) Math.round(distance), (int)this.calories,
					(int)(this.avgSpeed * 10), 
					(int)(this.maxSpeed * 10), 
					this.maxHeartRate, 
					this.avgHeartRate, 
					this.inZoneTime, 
					this.gpsState,
					user.userID);

			DLog.e(TAG, "runID:" + runID + AndUtils.stringFromDate(startTime) + AndUtils.stringFromDate(endTime));
			DLog.e(TAG, "runID:" + runID + " distance:" + (int)distance);

			// A runID of -1 means the entry was not added, and the track is then skipped.
			if (runID != -1){
			    
			    List<GpsTrackPoint> gpsTempPoints = new ArrayList<GpsTrackPoint>();
			    // Each point is stamped one interval after the previous one, so with interval 5
			    // the points fall at start+5 s, start+10 s, and so on.
			    Date tmpTime = startTime;
			    int i = 0;
			    for (double speed : speeds) {
			        int hr = 0; 
			        int hr1 = 0;
			        // heartRates and heartRates1 are appended together, so checking one size
			        // covers both; samples past their end get a heart rate of 0.
			        if (i < heartRates.size()) {
			            hr = heartRates.get(i);
			            hr1 = heartRates1.get(i);
			        }
			        
			        tmpTime = AndUtils.getDateOffsetSecond(tmpTime, interval, Session.getInstance().appTimeZone);
			        Location location = new Location("");
			        // Location records keep step with speeds, a sample without a fix holding 0,0;
			        // points past the end of locationRecords get an empty Location, which is then
			        // written as 0.000000,0.000000 too.
			        if (i < locationRecords.size()) {
	                    location = locationRecords.get(i).location;
                    }
			        GpsTrackPoint trackPoint = new GpsTrackPoint(tmpTime, (float) speed, hr, hr1, location);
			        gpsTempPoints.add(trackPoint);
			        i++;
                }
			    
			    RunManager.getInstance().addTempTrackPointsS(gpsTempPoints);
			    
			    StringBuilder hrListToEncode = new StringBuilder();
			    StringBuilder hrListToEncode1 = new StringBuilder();
			    StringBuilder speedListToEncode = new StringBuilder();
			    StringBuilder locationListToEncode = new StringBuilder();
			    
			    // The encoded track is read back by time on a fixed 5-second grid from startTime
			    // up to endTime, not by list index. For example, a 62-second workout reads offsets
			    // 0, 5, … 60, which gives 13 entries per list.
			    int step = 5;
			    int num = 0;
			    Date endTime = this.endTime;
			    for(Date tmp=startTime; tmp.compareTo(endTime)<0; tmp = AndUtils.getDateOffsetSecond(tmp,step, Session.getInstance().appTimeZone))
			    {	
			        GpsTrackPoint trackPoint = RunManager.getInstance().getTempTrackPointS(tmp);
			        if(num > 0)
			        {
			            hrListToEncode.append(",");
			            hrListToEncode1.append(",");
			            speedListToEncode.append(",");
			            locationListToEncode.append(",");
			        }
	
			        hrListToEncode.append(trackPoint.heartRate);
			        hrListToEncode1.append(trackPoint.heartRate1);
			        speedListToEncode.append(String.format(Locale.US, "%.2f", trackPoint.speed)); 
			        // A point without a location writes only a comma, so, after the separator, it
			        // still fills two empty latitude and longitude fields.
			        if (trackPoint.location != null) {
	
			            String latString = String.format(Locale.US, "%.6f", trackPoint.location.getLatitude());
						String lonString = String.format(Locale.US, "%.6f", trackPoint.location.getLongitude());
			            DLog.e(TAG, "latitudeString:" + latString);
			            DLog.e(TAG, "longitudeString:" + lonString);
			            locationListToEncode.append(latString + "," + lonString);
			        }
			        else {
			        	locationListToEncode.append(",");
			        }
			        num++;
			        // The loop stops after 10000 entries.
			        if(num > 9999)
			            break;
			    }
	
			    // The 5 passed here is the spacing in seconds of the grid the encoding loop used.
			    RunManager.getInstance().addTrackDataS(runID, 5, 
			                                    speedListToEncode.toString(), 
			                                    hrListToEncode.toString(),
			                                    hrListToEncode1.toString(),
			                                    locationListToEncode.toString(),
			                                    "");
			   
			}	
			result = true;
		}
		runMode = RunMode.RUN_MODE_IDLE;
		
		if (otherHrListener != null) {
			otherHrListener.onSavedData(result);
		}
	}

	/**
	 * Clears every series and total and cancels the Timer. distAry and hrTimeAry are left null
	 * until startExercise creates them again; the handler loops are not removed here.
	 */
	public void resetValues() {
		DLog.e(TAG, "resetValues");
		heartRates = null;
		heartRates1 = null;
		distAry = null;
		hrTimeAry = null;
		locationRecords = null;
		oldLocation = null;
		newLocation = null;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		currentLap = 0;
		exerciseTime = 0;
		lapTime = 0;
		inZoneTime = 0;
		avgSpeed = 0;
		maxSpeed = 0;
		sumSpeed = 0;
		
		speed = 0;
		
		avgPace = 0;
		maxPace = 0;
		sumPace = 0;

		sumDistance = 0;
		steps = 0;
		maxHeartRate = 0;
		avgHeartRate = 0;
		heartRate = 0;
		hr = 0;
		sumHr = 0;
		recoveryHr = 0;

		startTime = null;
		endTime = null;
		stopTime = null;
		saved = true;
		heartRates = new ArrayList<Integer>();
		heartRates1 = new ArrayList<Integer>();
		calories = 0;

		speeds = new ArrayList<Double>();
		altitudes = new ArrayList<Double>();
		slopes = new ArrayList<Double>();

		locationRecords = new ArrayList<LocationRecord>();
		
		interval = 5;
        gpsState = 0;
	}
	
	
	//start or stop gps
	private final LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}
	};
	
	 /**
	  * True when either the GPS or the network provider is enabled.
	  */
	 private boolean openGPS(){   
	        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
	                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){   
	            return true; 
	        }   

	        return false; 
	    }   
	 
	/**
	 * Updates are requested only when asked for and settings do not say Gps_Off. A request made
	 * while gpsTurnOn is Gps_Off takes the removal branch instead. locationManager is null until
	 * the first startExercise.
	 */
	private void turnOnGPS(boolean isOn) {
        if (isOn && gpsTurnOn != Settings.GpsTurnOn.Gps_Off) {
            if (openGPS()) {
                startGetLocation();
            }

        } else {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    locationManager.removeGpsStatusListener(gpsListener);
                }
            }
        }
    }

	private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
	    @Override
	    public void onGpsStatusChanged(int event) {

	        switch (event) {
	            case GpsStatus.GPS_EVENT_FIRST_FIX:
	                DLog.e(TAG, "GPS_EVENT_FIRST_FIX");
	                break;

	            case GpsStatus.GPS_EVENT_STARTED:
	                DLog.e(TAG, "GPS_EVENT_STARTED");
	                break;

	            case GpsStatus.GPS_EVENT_STOPPED:
	                DLog.e(TAG, "GPS_EVENT_STOPPED");
	                break;
	            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	                DLog.e(TAG, "GPS_EVENT_SATELLITE_STATUS");
	                break;
	        }
	    } 
	};	
	 
	/**
	 * Uses the GPS provider when it is enabled, and otherwise the best enabled provider for a
	 * fine, low-power request. The last known fix is only logged.
	 */
	private void startGetLocation(){   
	        DLog.e(TAG, "startGetLocation()");
	        String bestProvider;
	        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))   
	        {   
	            bestProvider = LocationManager.GPS_PROVIDER;   
	        }else   
	        {   
	            Criteria criteria = new Criteria();   
	            criteria.setAccuracy(Criteria.ACCURACY_FINE);   
	            criteria.setAltitudeRequired(false);   
	            criteria.setBearingRequired(false);   
	            criteria.setCostAllowed(true);   
	            criteria.setPowerRequirement(Criteria.POWER_LOW);   
	            bestProvider = locationManager.getBestProvider(criteria, true);   
	            Log.i(TAG, "we choose "+bestProvider);   
	        }   
	        location = locationManager.getLastKnownLocation(bestProvider);   
	        if (location != null) {
	            double la = location.getLatitude();
	            double lo = location.getLongitude();
	            DLog.e(TAG, "last location: la:" + la + ", lo:" + lo);
	        }
	        else {
	        	 DLog.e(TAG, "there have not location....");
	        }
	         
	        // GpsStatus is refused from Android 12 on for this app's target; the listener only logs.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
	            locationManager.addGpsStatusListener(gpsListener);
	        }
	        // Updates come at most once per secondsToUpdateGPS seconds and only after a move of at
	        // least 1 metre.
	        locationManager.requestLocationUpdates(bestProvider, secondsToUpdateGPS*1000, 1, locationListener);
	    }   
	 
	/**
	 * Picks, across enabled providers, the last known fix with the smallest accuracy radius;
	 * returns null if no provider has one.
	 */
	private Location getLastKnownLocation()  {   
	      
	     List<String> providers = locationManager.getProviders(true);   
	     Location bestLocation = null;   
	     for (String provider : providers) {   
	        Location l = locationManager.getLastKnownLocation(provider);   
	        if ( l == null) {   
	           continue;   
	        }   
	        if ( bestLocation == null  || l.getAccuracy() < bestLocation.getAccuracy()) {   
	           bestLocation = l;   
	        }   
	     }   
	     if(bestLocation==null)
	     {
	          bestLocation =  null ;    
	     }
	   
	    return bestLocation;   
	}
	
	public void setLocationRecord(LocationRecord record) {
		locationRecord = record;
	}
	
	/**
	 * Only the newest fix survives until the next sample, so fixes arriving between samples are
	 * dropped. A null location leaves the previous record in place.
	 */
	private void updateLocation(Location location) {
		if (location != null) {
			LocationRecord record = new LocationRecord(location, new Date());
            setLocationRecord(record);
            
            DLog.e(TAG, "update location:" + new Date());
		}
		else {
			DLog.e(TAG, "updateLocation() get location = null");
		}
	}
	
	//listen hrm heart rate beat
	public void setHrListener(WorkoutManagerListener _listener) {
		if (_listener != null) {
			otherHrListener = _listener;
		}
	}
	
	
	/**
	 * Registers hrListener with DeviceManager; saveData unregisters it through stopUpdateHr.
	 */
	public void startUpdateHr() {
		DeviceManager.getInstance().setHrListenter(hrListener);
	}
	public void stopUpdateHr() {
		DeviceManager.getInstance().setHrListenter(null);
	}
	
	private WorkoutManagerListener hrListener = new WorkoutManagerListener() {

		@Override
		public void onUpdateHRM(boolean success,
				BluetoothDevice device,
				byte[] data) {
			if (success) {
				if(data.length >= 2)
				{
					// Byte 1 of the payload is read as unsigned, so a byte of 0xB4 gives 180
					// rather than -76.
					int hr = data[1] & 0xFF;
					DLog.e(TAG, "hr:" + hr);

					// Readings of 30 or below are dropped, and the previous heart rate stays in
					// use.
					if(hr > 30)
					{
						setHeartRate(hr);
						setRecoveryHr(hr);
					}
				}
			}
		}
	};
	
	/**
	 * Starting sets timerStartTime and timerCount back to zero before posting; stopping only
	 * removes the pending post.
	 */
	private void startUpdateTime(boolean isStart) {
		if (isStart) {
			timerStartTime = new Date();
			timerCount = 0;
			handler.post(timerRunnable);
		}
		else {
			handler.removeCallbacks(timerRunnable);
		}
	}
	
	// polls every half second and advances one tick per elapsed second since timerStartTime
	private Runnable timerRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Ticks follow wall-clock seconds since timerStartTime instead of the post count, so a
			// late run still advances. For example, at 3 s elapsed with timerCount 2, one tick
			// happens and timerCount becomes 3. timerCount also advances while on hold, keeping
			// the phase.
			Date nowTime = new Date();
			long dealtime = nowTime.getTime() - timerStartTime.getTime();
			long dealtimeSec = TimeUnit.MILLISECONDS.toSeconds(dealtime);
			if (dealtimeSec >= timerCount) {
				
				if (runMode == RunMode.RUN_MODE_START) {
                    // Before any lap, lapTime is kept equal to exerciseTime.
                    if (currentLap == 0) {
                        lapTime = exerciseTime;
                    }

                    exerciseTime ++;
                    lapTime ++;

					// Samples are taken when timerCount is 0, interval, 2×interval, and so on;
					// with interval 5 that is ticks 0, 5 and 10.
					if (timerCount % interval == 0) {
						addHeartRate(heartRate);
						addSpeed(speed);
						addLocationRecord(locationRecord);
						addAltitude(altitude);
						addSlope(slope);
					}
				}
				
				timerCount ++;
			}
			
			handler.postDelayed(this, 500);
		}
	};
	
	private void addAltitude(double _altitude) {
		if (altitudes != null) {
			altitudes.add(_altitude);
		}
	}
	private void addSlope(double _slope) {
		if (slopes != null) {
			slopes.add(_slope);
		}
	}
	
	/**
	 * Sends a snapshot of the series to CurrentWorkoutManager, which decides from it and
	 * exerciseTime whether to resample. The current live values are then pushed as one track point
	 * each second.
	 */
	private void updateCurrentWorkoutManager() {
		CurrentWorkoutManager current = CurrentWorkoutManager.getInstance(context);
		List<Location> locations = new ArrayList<Location>();
		for (LocationRecord l : locationRecords) {
			locations.add(l.location);
		}
		SpeedHeartRateInfo info = new SpeedHeartRateInfo(interval, speeds, heartRates, heartRates1, locations, altitudes);
		boolean needResample = current.needResample(info, exerciseTime);
		DLog.e(TAG, "updateCurrentWorkoutManager");
		// On resample, the series, the positions and the interval are replaced by the copy in
		// CurrentWorkoutManager.
		if (needResample) {
			DLog.e(TAG, "need resample old interval" + interval);
			info = current.getSpeedHeartRateInfo(exerciseTime);
			interval = info.step;
			speeds = info.speeds;
			heartRates = info.heartRates;
			heartRates1 = info.heartRates1;
			altitudes = info.altitudes;
			List<LocationRecord> tmp = new ArrayList<LocationRecord>();
			for (Location l : info.locations) {
				LocationRecord r = new LocationRecord(l.getLatitude(), l.getLongitude());
				r.location = l;
				tmp.add(r);
				
				DLog.e(TAG, "location" + l.getLatitude() + "  " + l.getLongitude());
			}
			locationRecords = tmp;
			
            DLog.e(TAG, "need resample new interval" + interval);
		}
		
		current.addTrackPoint(speed, heartRate, hr, locationRecord.location, altitude);
	}
	
	public void setAvgHeartRate(int _avgHeartRate){
		avgHeartRate = _avgHeartRate;
	}
	
	public void setInZoneTime(long _inZoneTime){
		inZoneTime = _inZoneTime;
	}
	
	public void setAltitude(double _altitude) {
		altitude = _altitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setSlope(double _slope) {
		slope = _slope;
	}

	public double getSlope() {
		return slope;
	}

	public void setAsc(double _asc) {
		asc = _asc;
	}

	public double getAsc() {
		return asc;
	}

	public void setDsc(double _dsc) {
		dsc = _dsc;
	}

	public double getDsc() {
		return dsc;
	}

	public void setTmpAltiRate(double _tmpAltiRate) {
		tmpAltiRate = _tmpAltiRate;
	}

	public double getTmpAltiRate() {
		return tmpAltiRate;
	}
	
	/**
	 * heartRates, heartRates1 and hrTimeAry are appended together, one entry per sample, and sumHr
	 * adds the raw value.
	 */
	private void addHeartRate(int _hr) {
		heartRates.add(_hr);
		if (Session.getInstance().hasHrm == true) {
			heartRates1.add(DeviceManagerByHrm.getInstance().heartRate);
			hr = DeviceManagerByHrm.getInstance().heartRate;
		}else{
			heartRates1.add(0);
			hr = 0;
		}
		
		hrTimeAry.add(new Date());
		sumHr += _hr;
		
		User user = Session.getInstance().user;
		
		DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
		// Only for a positive heart rate on a device without GPS: oldCB keeps the largest value of
		// calories per exercise second times 1.8 seen so far.
		if (user != null && _hr > 0 && deviceInfo != null && !deviceInfo.supportGps()) {
			int calByTimes = (int)exerciseTime / 60;
			double weight = UserManager.getInstance().getWeightInLB(user);
			double tmpCB = this.calories / this.exerciseTime;
			tmpCB = tmpCB * 1.8;
			if (tmpCB < oldCB) {
				double prevCB = oldCB;
			}
			else {
				oldCB = tmpCB;
			}
		}
	}
	/**
	 * The null check covers a session whose lists were never created.
	 */
	private void addSpeed(double speed) {
		if (speeds != null) {
			speeds.add(speed);
		}
	}
	/**
	 * A null record or a missing list skips the append, which would break the alignment with
	 * speeds.
	 */
	private void addLocationRecord(LocationRecord record) {
		if (locationRecords != null && record != null) {
			DLog.e(TAG, "location record lat: " + record.getLatitude() +
					"lon: " + record.getLongitude());
			// A record at exactly 0,0 stands for no fix. startExercise seeds locationRecord with
			// 0,0, and it is kept until a real location arrives, so locationRecords stays one
			// record per sample, as speeds does.
			locationRecords.add(record);
		}
	}
	

    public static enum CentralMode {
        HeartRate,
        Speed,
        Altitude,
        Calories,
        Pace,
        Distance,
        Rate
    }
}
