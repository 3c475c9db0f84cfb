/*
 * Runs a heart-rate workout screen: rates passed to handleHrData feed a running maximum, average
 * and in-zone count. A once-a-second runnable on a Handler advances elapsed time, recomputes
 * calories and refreshes the views. The workout state is MainActivity's mode field, which the two
 * buttons move between IDLE, START and STOP, and updateTextViews shows different fields per mode.
 * A round dial places the current rate on a scale around the selected zone and moves one point per
 * refresh toward it. Settings come from the SessionForHr singleton and are read again when the
 * fragment is shown.
 */
package com.cynerix.heartrate;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cynerix.goup.manager.SessionForHr;
import com.cynerix.goup.model.SettingsForHrBand;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.heartrate.MainActivity.Mode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WorkoutFragment extends Fragment {
	private View view;
	private TextView averageHrTextView;
	private TextView maxHrTextView;
	private TextView inZoneTextView;
	private TextView startTimeTextView;
	private TextView endTimeTextView;
	private TextView topHeartRateTextView;
	private TextView topCaloriesTextView;
	private TextView topExerciseTextView;
	private TextView inZoneMintextView;
	private TextView inZoneMaxtextView;
	private Button startButton;
	private Button saveButton;

	private MainActivity activity;

	private int maxHeartRate;

	private int averageHeartRate;

	private Date startTime;

	private Date endTime;

	private SettingsForHrBand settings;

	private int heartRate;

	/**
	 * Elapsed seconds: the runnable adds one per tick. It drives both the exercise time and the
	 * calorie formula.
	 */
	private long count;

	/**
	 * Counts received samples inside the zone. updateTextViews formats it as a seconds interval,
	 * so each sample shows as one second.
	 */
	private long inZoneCount;

	private double calores;

	/**
	 * Every rate received since the last resetValues; max and average are computed over it.
	 */
	private List<Integer> list;

	private RoundProgressBarWorkout roundProgressBarBig;

	/**
	 * The dial value after the last one-point step. The runnable compares it with target to decide
	 * when to stop in IDLE.
	 */
	private int currentProgress;

	/**
	 * The percentage (0..100) the dial is moving toward, recomputed on each refresh.
	 */
	private int target;

	/**
	 * Created in onCreateView, so the runnable runs on the thread that created the view.
	 */
	private Handler handler;
	private String TAG = "WorkoutFragment";

	public WorkoutFragment() {
	}

	/**
	 * Order matters here: list, activity and settings must be set before updateTextViews reads
	 * them, and setUpTextViews must find the views first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_workout, container, false);
		list = new ArrayList<Integer>();
		activity = (MainActivity) getActivity();
		handler = new Handler();
		settings = SessionForHr.getInstance().settings;
		setUpTextViews();
		setUpButtons();
		updateTextViews();
		return view;
	}

	private void setUpButtons() {
		startButton = (Button) view.findViewById(R.id.btn_start);
		saveButton = (Button) view.findViewById(R.id.btn_lap);
		startButton.setOnClickListener(onClickListener);
		saveButton.setOnClickListener(onClickListener);
	}

	private void setUpTextViews() {
		RotateTextImageView leftView = (RotateTextImageView) view
				.findViewById(R.id.myViewLeft);
		RotateTextImageView1 rightView = (RotateTextImageView1) view
				.findViewById(R.id.myViewRight);

		roundProgressBarBig = (RoundProgressBarWorkout) view
				.findViewById(R.id.roundProgressBar);
		// The dial runs 0..100 to match the percentage that updateRoundProgressBar computes.
		roundProgressBarBig.setMax(100);
		roundProgressBarBig.setRoundWidth(getResources().getDimension(
				R.dimen.DP_10));
		leftView.setAngle(-28);
		rightView.setAngle(30);

		leftView.setText(getResources().getString(R.string.OVER));
		rightView.setText(getResources().getString(R.string.BELOW));

		averageHrTextView = (TextView) view.findViewById(R.id.average_hr);
		maxHrTextView = (TextView) view.findViewById(R.id.max_hr);
		inZoneTextView = (TextView) view.findViewById(R.id.in_zone);
		startTimeTextView = (TextView) view.findViewById(R.id.start_time);
		endTimeTextView = (TextView) view.findViewById(R.id.end_time);
		topHeartRateTextView = (TextView) view
				.findViewById(R.id.topHeartRateTextView);
		topCaloriesTextView = (TextView) view
				.findViewById(R.id.topCaloriesTextView);
		topExerciseTextView = (TextView) view
				.findViewById(R.id.topExerciseTextView);
		inZoneMintextView = (TextView) view.findViewById(R.id.inZoneMintextView);
		inZoneMaxtextView  = (TextView) view
				.findViewById(R.id.inZoneMaxtextView);
	}
	

	/**
	 * Zone bounds are refreshed in every mode. IDLE updates only the current rate, START updates
	 * all live stats, and STOP updates only the end time, leaving the other fields as START last
	 * set them. Each call then moves the dial one step.
	 */
	public void updateTextViews() {
	     
		inZoneMintextView.setText(settings.getMinAtIndex(
				 settings.getSelectedZoneIndex()) + "");
		inZoneMaxtextView.setText( settings.getMaxAtIndex(
				  settings.getSelectedZoneIndex()) + "");
		if (activity.mode == Mode.IDLE) {
			topHeartRateTextView.setText(heartRate + "");
			DLog.e(TAG, "updateTextViews111111");
		} else if (activity.mode == Mode.START) {
			topHeartRateTextView.setText(heartRate + "");
			averageHrTextView.setText(averageHeartRate + "");

			maxHrTextView.setText(maxHeartRate + "");
			startTimeTextView.setText(AndUtils.stringFromDate(startTime,
					TimeZone.getDefault(), "HH:mm:ss"));
			topExerciseTextView.setText(AndUtils
					.stringFromTimeIntervalWithSec(count));

			inZoneTextView.setText(AndUtils.stringFromTimeIntervalWithSec(inZoneCount));
			topCaloriesTextView.setText(String.format("%.1f", calores));
			DLog.e(TAG, "updateTextViews22222");
		} else {
			endTimeTextView.setText(AndUtils.stringFromDate(endTime,
					TimeZone.getDefault(), "HH:mm:ss"));
			DLog.e(TAG, "updateTextViews333333");
		}
		updateRoundProgressBar();
		new ProgressBarAsyncTask(roundProgressBarBig);
	}

	/**
	 * The scale reaches half the zone's width past each bound. For zone 120..160 the scale is
	 * 100..180, so a rate of 140 gives (140-100)*100/80 = 50. A rate of 90 is clamped to 100 and
	 * gives 0. A zone width of zero or less keeps the target at 0.
	 */
	private void updateRoundProgressBar() {
		int zoneMin = settings.getMinAtIndex(settings.getSelectedZoneIndex());
		int zoneMax = settings.getMaxAtIndex(settings.getSelectedZoneIndex());
		int shownHeartRate = heartRate;
		int zoneWidth = zoneMax - zoneMin;
		target = 0;
		if (zoneWidth > 0) {

			// 显示范围为区间两侧各扩展一半宽度
			int scaleWidth = zoneWidth * 2;
			int scaleMin = zoneMin - zoneWidth / 2;
			int scaleMax = zoneMax + zoneWidth / 2;
			shownHeartRate = Math.max(scaleMin, shownHeartRate);
			shownHeartRate = Math.min(scaleMax, shownHeartRate);
			target = (shownHeartRate - scaleMin) * 100 / scaleWidth;

		}

		// Moving at most one point per call makes the dial ease toward target across ticks; going
		// from 20 to 50 takes 30 refreshes.
		currentProgress = roundProgressBarBig.getProgress();
		if (currentProgress > target) {
			currentProgress--;
		} else if (currentProgress < target) {
			currentProgress++;
		}
		DLog.e(TAG, "currentProgress: " + currentProgress + " target: "
				+ target);
		roundProgressBarBig.setProgress(currentProgress);
	}

	/**
	 * data must hold at least two bytes. Byte 1 is read unsigned (0..255). The average uses
	 * integer division, so samples 70 and 71 average to 70. Both zone bounds count as in zone.
	 */
	public void handleHrData(byte[] data) {
		heartRate = data[1] & 0xff;
		DLog.e(TAG, "handler data: " + heartRate);
		list.add(heartRate);
		// resetValues clears the list, so max and average cover the samples of this workout.
		maxHeartRate = Collections.max(list);
		int average = 0;
		for (int hr : list) {
			average += hr;
		}
		averageHeartRate = average / list.size();
		if (heartRate <= settings.getMaxAtIndex(settings.getSelectedZoneIndex())
				&& heartRate >= settings.getMinAtIndex(settings
						.getSelectedZoneIndex())) {
			inZoneCount++;
		}

	}

	/**
	 * Setting heartRate to 0 puts the dial's target at the bottom, so the runnable winds the dial
	 * down. The top heart-rate label and the dial are not reset here.
	 */
	public void resetValues() {
		list.clear();
		heartRate = 0;
		averageHeartRate = 0;
		maxHeartRate = 0;
		count = 0;
		inZoneCount = 0;
		calores = 0;
		averageHrTextView.setText("0");
		maxHrTextView.setText("0");
		inZoneTextView.setText("00:00:00");
		startTimeTextView.setText("00:00:00");
		endTimeTextView.setText("--:--");
		topExerciseTextView.setText("00:00:00");
		topCaloriesTextView.setText("0");
	}

	/**
	 * count and calories are updated before updateTextViews, so each refresh shows this second's
	 * values.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			count++;
			caloriesBurned();
			updateTextViews();
			// In IDLE mode, the loop keeps ticking until the dial has eased back to 0 and then
			// stops. The count still increments during this wind-down; Start resets it.
			if (activity.mode == Mode.IDLE && currentProgress == 0
					&& target == 0) {
				handler.removeCallbacks(this);
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Start moves START to STOP, stamping endTime and stopping ticks. From IDLE it starts a fresh
	 * workout. From STOP it resumes the same workout with count, list and startTime kept. Save
	 * acts only in STOP: it returns to IDLE, resets, and restarts ticking so the dial can ease to
	 * 0.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_start:

				if (activity.mode == Mode.START) {
					endTime = new Date();
					activity.mode = Mode.STOP;
					handler.removeCallbacks(runnable);
				} else if (activity.mode == Mode.IDLE) {
					// A new workout starts clean, on the one runnable chain, even while the dial
					// still winds down.
					resetValues();
					handler.removeCallbacks(runnable);
					startTime = new Date();
					activity.mode = Mode.START;
					handler.post(runnable);
				} else {
					activity.mode = Mode.START;
					handler.post(runnable);
				}
				break;

			case R.id.btn_lap:

				if (activity.mode == Mode.STOP) {
					activity.mode = Mode.IDLE;
					resetValues();
					// The runnable was removed when the workout stopped, so this post starts the
					// only chain.
					handler.post(runnable);
				}
				break;
			}
			// Labels and views are refreshed after every click, whichever button it was.
			updateButtons();
			updateTextViews();

		}
	};

	/** Shown again after the settings screen: its settings, as just edited, take effect. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			settings = SessionForHr.getInstance().settings;
			updateTextViews();
		}
	}

	/**
	 * Stopping the tick keeps the runnable from updating views after they are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.removeCallbacks(runnable);
	}

	/**
	 * The save button shows a real label only in STOP, the only mode in which it acts.
	 */
	private void updateButtons() {
		if (activity.mode == Mode.START) {
			startButton.setText(R.string.stop);
			saveButton.setText("--");
		} else if (activity.mode == Mode.STOP) {
			startButton.setText(R.string.start);
			saveButton.setText(R.string.save);
		} else {
			startButton.setText(R.string.start);
			saveButton.setText("--");
		}
	}

	/**
	 * Builds energy from age, weight times 2.20462 (the kg-to-lb factor) and average rate, scaled
	 * by count/60 minutes and divided by 4.184 (kJ to kcal). The product is a double, so nothing
	 * truncates. Any sex other than FEMALE uses the first formula. Example: male, age 30, weight
	 * 70, average 120, count 600 gives 12.718*10/4.184 ≈ 30.40, then ≈ 44.58 after the 35.2/24
	 * factor. Negative results become 0.
	 */
	private void caloriesBurned() {

		int age = settings.getAge();
		SettingsForHrBand.Sex sex = settings.getSex();
		int weight = settings.getWeight();

		calores = (0.2017 * age - 0.09036 * (weight * 2.20462)
				+ 0.6309 * averageHeartRate - 55.0969) * count / 60 / 4.184;
		if (sex == SettingsForHrBand.Sex.FEMALE) {
			calores = (0.074 * age - 0.05741 * (weight * 2.20462)
					+ 0.4472 * averageHeartRate - 20.4022) * count / 60 / 4.184;
		}

		calores = calores * 35.2 / 24.0;
		if (calores < 0)
			calores = 0;
	}

	private class ProgressBarAsyncTask extends
			AsyncTask<Integer, Integer, String> {

		private RoundProgressBarWorkout progressBar;
		private int progress;

		public ProgressBarAsyncTask(RoundProgressBarWorkout progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);

		}

		/**
		 * Expects one Integer argument, the target. Each ±1 step is published to onProgressUpdate
		 * and followed by a 100 ms sleep, so going from 20 to 50 takes about 3 seconds.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			progress = progressBar.getProgress();
			int newProgress = params[0];

			while (progress != newProgress) {
				if (progress < newProgress) {
					progress = progress + 1;
				} else {
					progress = progress - 1;
				}

				publishProgress(progress);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "";

		}

	}

}
