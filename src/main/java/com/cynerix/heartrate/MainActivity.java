/*
 * Hosts a workout screen and a settings screen in one container and drives a heart-rate band link
 * through the shared device manager. Sync checks that Bluetooth is on, then either links the
 * already-connected device or starts discovery. Discovery is polled every 3 s until devices
 * appear; the user is then asked, and the device picked from a list is connected. The manager's
 * callbacks close progress dialogs, show errors and set the Bluetooth icon, and while mode is
 * START they pass heart-rate data to the workout screen. Settings are read from the settings table
 * into the shared session at start and after a first-time link.
 */
package com.cynerix.heartrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cynerix.goup.manager.ConnectionManager;
import com.cynerix.goup.manager.DeviceManagerByHrm;
import com.cynerix.goup.manager.DeviceManagerListener;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SessionForHr;
import com.cynerix.goup.manager.SettingsManagerForHrBand;
import com.cynerix.goup.model.SettingsForHrBand;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * Counts data-link retries after timeouts within one sync, and is reset to 0 when a sync
	 * starts.
	 */
	private int retry = 0;
	
	/** 
	 *	Constants
	 */
	private String TAG = "MainActivity";
	
	
	/**
	 * These are the values of the startFragment intent extra read in onCreate. Any value other
	 * than WORKOUT_FRAGMENT opens settings.
	 */
	public static final int SETTINGS_FRAGMENT = 0;
	public static final int WORKOUT_FRAGMENT = 1;
	
	
	public static enum Mode {
		START, STOP, IDLE
	}
	
	/**
	 *  UI
	 */
	private Button syncButton, settingsButton, backButton;
	private ImageView bleIcon;

	/**
	 * variables
	 */
	private Fragment fragment;
	private WorkoutFragment workoutFragment;
	private SettingsFragment settingsFragment;
	private FragmentTransaction fragmentTransaction;
	/**
	 * Created in onCreate on the main thread, so deviceDetectRunnable runs there and can show
	 * dialogs.
	 */
	private Handler handler;
	//start /stop mode
	public Mode mode;
	private Context context;
	
	// has pair error in this session
	private boolean hasPairError;
	
	
	// Listeners
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sync starts discovery or linking. Back and settings switch screens and swap which
			// title-bar buttons are visible.
			switch (v.getId()) {
			case R.id.sync_button:
				performDiscoverDevices();
				break;
			case R.id.back_button:
				showFragment(workoutFragment);
				updateTitleBar(true);
				break;
			case R.id.settings_button:
				showFragment(settingsFragment);
				updateTitleBar(false);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives callbacks from the device manager; it is registered in onCreate and again at each
	 * sync. connectionHost is FIRST_TIME only from a sync until the end of the next onDeviceLink,
	 * so only connections started by sync update the icon and reload settings.
	 */
	private DeviceManagerListener deviceManagerListener = new DeviceManagerListener() {
		@Override
		public void onDeviceDiscover(boolean success, BluetoothDevice device) {
			DLog.e(TAG, "onDeviceDiscover"+success);
			if (success) {
				// After a pair error in this sync, found devices are not connected automatically.
				if (!hasPairError) {
					boolean connect = ConnectionManager.getInstance().connectIfMatchCurrentUser();
					if (connect) {
						// A connect started here stops the poll, so the new-device question never
						// appears.
						handler.removeCallbacks(deviceDetectRunnable);
					}
				}
			} else {
				// A discovery failure ends the poll and closes the progress dialog before the
				// alert is shown.
				handler.removeCallbacks(deviceDetectRunnable);
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.device_not_found, context);
			}
		}
		@Override
		public void onDeviceConnect(boolean success, BluetoothDevice device) {
			if (!success) {
				handler.removeCallbacks(deviceDetectRunnable);
				UIUtils.hideDialog();
				UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
			}
			DLog.e(TAG, "onDeviceConnect "+success);
		}
		@Override
		public void onServiceDiscover(boolean success) {
			DLog.e(TAG, "onServiceDiscover"+success);
			handler.removeCallbacks(deviceDetectRunnable);
			UIUtils.hideDialog();
			if (success) {
				// The icon is updated and mode reset to IDLE only for a first-time sync with no
				// pair error. The poll and progress dialog have already been ended above, whatever
				// the outcome.
				if (!hasPairError && Session.getInstance().connectionHost == Session.ConnectionHost.FIRST_TIME) {
					updateVisbility();
					mode = Mode.IDLE;
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.connect_failed, context);
			}
		}
		@Override
		public void onUpdateHRM(boolean success, BluetoothDevice device, byte[] data) {
			try {
				// Data is dropped unless mode is START, and any exception raised while handling a
				// packet is caught and dropped here.
				if (mode == Mode.START) {
					workoutFragment.handleHrData(data);
				}
			} catch (Exception e) {
			}
		}
		@Override
		public void onDeviceLink(boolean success, BluetoothDevice device) {
			UIUtils.hideDialog();
			if (success) {
				DLog.e(TAG, "onDeviceLink getstates()");
				
				if (Session.ConnectionHost.FIRST_TIME == Session.getInstance().connectionHost) {
					bleIcon.setVisibility(View.VISIBLE);
					performNext();
				}
			} else {
				UIUtils.showAlert(R.string.error, R.string.link_failed, context);
			}
			DLog.e(TAG, "onDeviceLink"+success);
			
			// Cleared whether or not the link worked, so later callbacks are not treated as part
			// of a first-time sync.
			Session.getInstance().connectionHost = Session.ConnectionHost.UNKNOWN;
		}

		@Override
		public void onAllSettingsGet(boolean success) {
			DLog.e(TAG, "onAllSettingsGet"+success);
		}
		
		@Override
		public void onDeviceDisconected() {
			updateVisbility();
		}

		@Override
		public void onDevicePairError() {
			DLog.e(TAG, "onDevicePairError");
			// Only the first pair error of a sync raises an alert; the flag is cleared when the
			// next sync starts.
			if (!hasPairError) {
				UIUtils.showAlert(R.string.error, R.string.pair_error, context);
				UIUtils.hideDialog();
				hasPairError = true;
			}
		}
		@Override
		public void onLinklossOccur() {
			// A link loss counts as a pair error. Until the next sync, found devices are not
			// auto-connected, and service discovery leaves the icon and mode alone.
			hasPairError = true;
		}

		@Override
		public void onDeviceTimeout() {
			UIUtils.hideDialog();
			// Example: the first and second timeouts re-run makeDataLink while retry goes 0→1→2,
			// and the third timeout shows the sync-failed alert.
			if (retry < 2) {
				UIUtils.showDialog(context, R.string.s4_linking);
				DeviceManagerByHrm.getInstance().makeDataLink();
				retry++;
			} else {
				UIUtils.showAlert(R.string.error, R.string.sync_data_failed, context);
			}
		}
		
	};
	
	private Runnable deviceDetectRunnable = new Runnable() {
		@Override
		public void run() {
			// Once any device has been found, discovery stops and the user is asked whether to
			// connect. Otherwise the check runs again in 3000 ms, repeating until a device appears
			// or a callback or onDestroy removes it.
			if (DeviceManagerByHrm.getInstance().getDeviceList().size() > 0) {
				UIUtils.hideDialog();
				DeviceManagerByHrm.getInstance().stopDiscover();
				
				//popup a dialog to ask users whether connected
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.c2_new_device_found);
				builder.setMessage(R.string.c2_connect_new_device);
				builder.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   DeviceListDialogFragment dialogFragment = new DeviceListDialogFragment();
				        	   dialogFragment.addListener(deviceListDialogFragmentListener);
							   // The list dialog reports the picked row to
							   // deviceListDialogFragmentListener.
							   dialogFragment.show(getFragmentManager(),"");
				         }
				});
				builder.setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
				});
				//show
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				DLog.e(TAG, "device not found, postDelay 3000");
				handler.postDelayed(this, 3000);
			}
		}
	};
	
	private DeviceListDialogFragment.DeviceListDialogFragmentListener deviceListDialogFragmentListener = new DeviceListDialogFragment.DeviceListDialogFragmentListener () {
		
		@Override
		public void onDeviceSelected(int which) {
			List<BluetoothDevice> devices = DeviceManagerByHrm.getInstance().getDeviceList();
			// A row position at or past the end of the current device list is ignored.
			if (which < devices.size()) {
				BluetoothDevice device = devices.get(which); 
				DeviceManagerByHrm.getInstance().connectDevice(device);
				
				UIUtils.showDialog(context, R.string.connecting);
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// init
		handler = new Handler();
		context = this;
		// mode is idle at start
		mode = Mode.IDLE;
		DeviceManagerByHrm.getInstance().setListener(deviceManagerListener);
		
		setUpButtons();
		// set up fragment
		setUpfragments();
		// decide on start fragment
		int startFragmentInt = getIntent().getExtras().getInt("startFragment");
		
		// The launching intent must carry extras, because getExtras is dereferenced above. A
		// missing key gives 0, which is SETTINGS_FRAGMENT, so settings open.
		if (startFragmentInt == WORKOUT_FRAGMENT) {
			showFragment(workoutFragment);
			updateTitleBar(true);
		} else {
			showFragment(settingsFragment);
			updateTitleBar(false);
		}
		
		//init data at first start
		performNext();
		// Runs after the stored settings have been loaded into the session, and sets the icon from
		// the manager's current connection state.
		updateVisbility();
	}

	private void setUpButtons() {
		syncButton = (Button) findViewById(R.id.sync_button);
		settingsButton = (Button) findViewById(R.id.settings_button);
		backButton = (Button) findViewById(R.id.back_button);
		
		syncButton.setOnClickListener(onClickListener);
		settingsButton.setOnClickListener(onClickListener);	
		backButton.setOnClickListener(onClickListener);
		
		bleIcon = (ImageView) findViewById(R.id.ble_icon);
	}
	
	private void setUpfragments() {
		workoutFragment = new WorkoutFragment();
		settingsFragment = new SettingsFragment();
	}
    
    /**
     * Clears the back stack and replaces the container with a new workout fragment. Unlike
     * showFragment, this drops the state of the fragment being replaced.
     */
    private void setUpFragment() {
    	fragment=new WorkoutFragment();
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout, fragment, "TAG");
		fragmentTransaction.commit();
    }
    
    private void setUpSettingsFragment() {
    	// Hides the Bluetooth icon before replacing the container with a new settings fragment.
    	bleIcon.setVisibility(View.GONE);
    	fragment=new SettingsFragment();
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout, fragment, "TAG");
		fragmentTransaction.commit();
    }
	
	/**
	 * Each fragment is added once; after that, switching only shows this one, so the fragment's
	 * state stays in place. The other one, once added, is hidden either way.
	 */
	private void showFragment(Fragment fragment) {
		// The whole back stack is popped before switching.
		getFragmentManager().popBackStackImmediate(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentTransaction = getFragmentManager().beginTransaction();
		// hide the other fragment
		Fragment other = fragment instanceof SettingsFragment ? workoutFragment : settingsFragment;
		// The other fragment is chosen by type, so anything that is not a SettingsFragment is
		// treated as the workout screen.
		if (other.isAdded()) {
			fragmentTransaction.hide(other);
		}
		if (!fragment.isAdded()) {
			fragmentTransaction.add(R.id.content_layout, fragment, "TAG").commit();
		} else {
			// show wanted fragment
			fragmentTransaction.show(fragment).commit();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The poll for found devices ends with the activity.
		handler.removeCallbacks(deviceDetectRunnable);
	}
	
	
	private void performDiscoverDevices() {
		if (DeviceManagerByHrm.getInstance().isBluetoothEnabled()) {
			// A new sync resets the retry count and the pair-error flag, marks the connection as
			// first-time and re-registers the listener.
			retry = 0;
			Session.getInstance().connectionHost = Session.ConnectionHost.FIRST_TIME;
			DeviceManagerByHrm.getInstance().setListener(deviceManagerListener);
			
			// If the current device is already connected, discovery is skipped and the activity
			// goes straight to linking.
			boolean success = ConnectionManager.getInstance().isCurrentDeivceConnected();
			
			hasPairError = false;
			
			DLog.e(TAG, "isConnected:" + DeviceManagerByHrm.getInstance().isConnected());
			DLog.e(TAG, "isCurrentDeivceConnected:" + ConnectionManager.getInstance().isCurrentDeivceConnected());
			// if not, discover device and connect
			if (!success) {
				// The first check for found devices runs 3 s after discovery starts.
				handler.postDelayed(deviceDetectRunnable, 3000);
				UIUtils.showDialog(context, R.string.discovering);
				DeviceManagerByHrm.getInstance().discoverAll(false);
			} else {
				DeviceManagerByHrm.getInstance().makeDataLink();
				UIUtils.showDialog(context, R.string.connecting);
				
			}
			
		} else {
			UIUtils.showAlert(R.string.error, R.string.turn_on_bluetooth_alert, context);
		}
	}
	
	private void performNext() {
		//init sessionforhrband
		//load settings from DB and set sessionForHrband object
		SettingsForHrBand settings = SettingsManagerForHrBand.getInstance().getSettings();
		
		// Falls back to default settings when the manager has none; a stored row read below
		// replaces either.
		if (settings == null) {
			settings = new SettingsForHrBand();
		}
		
		// The first open of the database creates the settings table through DBHelper.onCreate.
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		String sql = "SELECT user_id, age, weight, height, lower_bound, upper_bound, zone_1_max, zone_1_min, zone_2_max, "+ 
		"zone_2_min, zone_3_max, zone_3_min, zone_index, language, sex, hr_level, unit, date_of_birth FROM settings";
	
		DLog.e(TAG, "sql: "+sql);
		// Only the first row is read. With an empty table, the settings chosen above stay in
		// place.
		Cursor c = db.rawQuery(sql, null);
		//get data from db
		if (c.moveToNext()) {
			DLog.e(TAG, "db is not null");
			// Indices follow the SELECT list, not the table: sex is 14, hr_level 15 and unit 16,
			// whereas the table declares unit before sex.
			int age = c.getInt(1);
			int weight = c.getInt(2);
			int height = c.getInt(3);
			int lowerBound = c.getInt(4);
			int upperBound = c.getInt(5);
			int zone1max = c.getInt(6);
			int zone1min = c.getInt(7);
			int zone2max = c.getInt(8);
			int zone2min = c.getInt(9);
			int zone3max = c.getInt(10);
			int zone3min = c.getInt(11);
			int zoneIndex = c.getInt(12);
			int languageInt = c.getInt(13);
			int sexInt = c.getInt(14);
			int hrLevelInt = c.getInt(15);
			int unitInt = c.getInt(16);
			String dateOfBirthString = c.getString(17);
			
			//int to enum
			SettingsForHrBand.Language language = SettingsForHrBand.Language.values()[languageInt];
			SettingsForHrBand.Sex sex = SettingsForHrBand.Sex.values()[sexInt];
			SettingsForHrBand.HrLevel hrLevel = SettingsForHrBand.HrLevel.values()[hrLevelInt];
			SettingsForHrBand.Unit unit = SettingsForHrBand.Unit.values()[unitInt];
			
			//string to date
			Date date = AndUtils.dateFromString(dateOfBirthString);
			
			// The constructor takes the zone minimums before the maximums, which is the reverse of
			// the column order.
			settings = new SettingsForHrBand(age, weight, height, lowerBound, upperBound, language, unit, hrLevel, sex,
				date, zone1min, zone2min, zone3min, zone1max, zone2max, zone3max, zoneIndex);
		}
		
        // Only the cursor is closed; the database stays open through the shared helper.
        c.close();
        
        // Published on the shared session object, replacing whatever settings it held.
        SessionForHr.getInstance().settings = settings;
		
        
	}
	
	private void updateVisbility() {
		if (DeviceManagerByHrm.getInstance().isConnected()) {
			bleIcon.setVisibility(View.VISIBLE);
		} else {
			bleIcon.setVisibility(View.INVISIBLE);
		}
	}

	public void updateTitleBar(boolean showWorkout) {
		// The workout screen shows the sync and settings buttons, while the settings screen shows
		// only the back button.
		if (showWorkout) {
			syncButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
		} else {
			syncButton.setVisibility(View.GONE);
			settingsButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		}
	}
	
}
