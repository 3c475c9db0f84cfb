/*
 * Manages one BLE connection from the phone to a peripheral and, on API 21 and above, also runs a
 * local GATT server that the peripheral can write to. connect opens that server and then calls
 * connectGatt. onConnectionStateChange starts service discovery, and onServicesDiscovered caches
 * characteristics by UUID. A chain of descriptor writes, driven by onDescriptorWrite, then enables
 * notifications one at a time before onServicesDiscovered(true) is reported to the registered
 * BluetoothClientManagerCallbacks. Incoming notifications and reads are dispatched to those
 * callbacks by characteristic UUID, and bond and pairing broadcasts feed back into the same chain.
 * setGattCallbacks must run before connecting, because most callback paths call mCallbacks without
 * a null check.
 */
package com.cynerix.goup.bluetooth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.ClsUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi") 
public class BluetoothClientManager {
	private static String TAG = BluetoothClientManager.class.getSimpleName();
	/** A flag set when connected to the sensor device. */
	public static final int STATE_CONNECTED = 1;
	/** A flag set when connecting to the sensor device. */
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_DISCONNECTING = 3;
	public static final int STATE_LINK_LOSS = -1;


	/**
	 * The value meaning NO ALERT. Use with {@link BluetoothClientManager#ALERT_LEVEL_CHARACTERISTIC_UUID}.
	 */
	private static final int NO_ALERT = 0x00;
	/**
	 * The value meaning HIGH ALERT. Use with {@link BluetoothClientManager#ALERT_LEVEL_CHARACTERISTIC_UUID}.
	 */
	private static final int HIGH_ALERT = 0x02;
	
	/**
	 * Messages passed as the first argument to mCallbacks.onError, together with the GATT status
	 * that triggered them; the failed descriptor-write path passes the literal "LINK_LOSS"
	 * instead.
	 */
	private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
	private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
	private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
	private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
	private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
	
	/**
	 * Fetched again from the BluetoothManager on every connect call.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Descriptor looked up on a characteristic and written with ENABLE_NOTIFICATION_VALUE or
	 * DISABLE_NOTIFICATION_VALUE to switch its notifications on or off at the peripheral.
	 */
	public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Immediate Alert service UUID
	 */
	public static final UUID IMMEIDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	/**
	 * Link loss service UUID
	 */
	public static final UUID LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	/**
	 * Alert Level characteristic UUID, used by both the Immediate Alert and the Link Loss service.
	 */
	private static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Read on demand by readBatteryLevel; only the first byte of the value is reported.
	 */
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Command traffic: commands go out through the write characteristic via sendCommand, and
	 * replies arrive as notifications on the read characteristic, which is the first link of the
	 * notification chain.
	 */
	public static final UUID NORMAL_COMM_SERVICE_UUID = UUID.fromString("00001500-0000-1000-8000-00805f9b34fb");
	public static final UUID NORMAL_WRITE_CHAR_UUID  = UUID.fromString("00001530-0000-1000-8000-00805f9b34fb");
	public static final UUID NORMAL_READ_CHAR_UUID  = UUID.fromString("00001520-0000-1000-8000-00805f9b34fb");
	
	/**
	 * The telephone service carries two characteristics: one written by sendTelephone and one
	 * whose notifications are forwarded to onActivityDataRead.
	 */
	public static final UUID TELEPHONE_SERVICE_UUID = UUID.fromString("00001600-0000-1000-8000-00805f9b34fb");
	public static final UUID TELEPHONE_CHAR_UUID  = UUID.fromString("00001650-0000-1000-8000-00805f9b34fb");
    public static final UUID TELEPHONE_READ_CHAR_UUID  = UUID.fromString("00001620-0000-1000-8000-00805f9b34fb");
    
    /**
     * Heart rate notifications are enabled in the chain right after the comm read characteristic
     * whenever this service was discovered.
     */
    public static final UUID HRM_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HRM_CHAR_UUID  = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    
    /**
     * Cached at discovery; notifications arriving on these characteristics are forwarded to
     * onBIKECommRead and onSHOESCommRead.
     */
    public static final UUID BIKE_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID BIKE_CHAR_UUID  = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    
    public static final UUID SHOES_SERVICE_UUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
    public static final UUID SHOES_CHAR_UUID  = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");
    
    /**
     * Only the model number characteristic of this service is cached; hasDeviceInfoService and
     * getDeviceInfo both depend on it.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NO_CHAR_UUID  = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    
    /**
     * Notifications arriving on this characteristic are forwarded to onCameraCommRead.
     */
    public static final UUID CAMERA_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    public static final UUID CAMERA_CHAR_UUID  = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");


    /** ANCS_SERVICE_UUID */
    public static final UUID ANCS_SERVICE_UUID = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");

    /**
     * The three characteristics that addAncsService hosts under ANCS_SERVICE_UUID on the local
     * server: two notify-only with read permission and one writable control point.
     */
    public static final UUID NOTIFICATION_SOURCE_UUID = UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
    public static final UUID CONTROL_POINT_UUID = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
    public static final UUID DATA_SOURCE_UUID = UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
	
	/**
	 * Replaced by the context passed to connect; used for connectGatt, the dialog, audio and
	 * unregistering the receivers.
	 */
	private Context mContext; 
	
	/**
	 * Client handle for the peripheral. Created only by performConnectPaul while null, and cleared
	 * only by closeBluetoothGatt. disconnect keeps it, so reconnecting through connect needs
	 * closeBluetoothGatt first.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Local server, non-null between openGattServer and closeGattServer; while it is non-null,
	 * openGattServer neither reopens it nor connects.
	 */
	private BluetoothGattServer mBluetoothGattServer;
	/**
	 * Characteristic references like this one are filled in onServicesDiscovered; a null value
	 * means the peripheral did not expose that service or characteristic.
	 */
	private BluetoothGattCharacteristic mAlertLevelCharacteristic;
	private BluetoothGattCharacteristic mBatteryCharacteritsic;
	private BluetoothGattCharacteristic mCommWriteCharacteristic;

	private BluetoothGattCharacteristic mCommReadCharacteristic;
	private Ringtone mRingtoneAlarm;
	private Ringtone mRingtoneNotification;
	/**
	 * Set true on a successful connect and false on any disconnect or error; isConnected(device)
	 * returns it only for the matching device.
	 */
	private boolean isConnected = false;

	/**
	 * Receiver of all results; set through setGattCallbacks and nulled by closeBluetoothGatt.
	 */
	private BluetoothClientManagerCallbacks mCallbacks;
	/**
	 * Find-me dialog. It is non-null while showing, which keeps showDialog from stacking a second
	 * one.
	 */
	AlertDialog mDialog;
	private BluetoothGattCharacteristic mTelephoneCharacteristic;
	private BluetoothGattCharacteristic mHRMCharacteristsic;
	
	private BluetoothGattCharacteristic mBIKECharacteristsic;
	private BluetoothGattCharacteristic mSHOESCharacteristsic;
	/**
	 * Set from the link loss service at discovery; while non-null, a BOND_BONDED broadcast
	 * restarts the notification chain.
	 */
	private BluetoothGattCharacteristic mLinklossCharacteristic;
	/**
	 * Device handed to connect; performConnectPaul consumes and clears it, so a pending connect
	 * happens only once.
	 */
	BluetoothDevice mDeviceToConnect;
	private BluetoothGattCharacteristic mModelNoCharacteristic;

    private BluetoothGattCharacteristic mTelephoneReadCharacteristic;

	/**
	 * Set by disconnect while a gatt exists, and cleared when the following STATE_DISCONNECTED is
	 * handled.
	 */
	private boolean userDisconnectedFlag = false;
	/**
	 * True from construction until the first successful service discovery.
	 */
	private boolean isFirstLogin = false;
	private boolean if257 = false;
	/**
	 * Message shown in the find-me dialog; null until setFindMeString is called.
	 */
	private String findMeString;
    private BluetoothGattCharacteristic mCameraCharacteristic;



    /**
     * Registers the bond receiver for bond state changes, and on API 21 and above also for pairing
     * requests, plus a receiver that logs adapter state changes. Both receivers are unregistered
     * only in closeBluetoothGatt, through mContext.
     */
    public BluetoothClientManager(Context context) {
    	mContext = context;
    	isFirstLogin = true;

		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(mBondingBroadcastReceiver, filter);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			IntentFilter filterPairing = new IntentFilter(
					BluetoothDevice.ACTION_PAIRING_REQUEST);
			context.registerReceiver(mBondingBroadcastReceiver, filterPairing);
		}

		IntentFilter adapterFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mBluetoothAdapterReceiver, adapterFilter);
    }

	/**
	 * Callbacks of the local GATT server; only characteristic write requests act, while the other
	 * callbacks log or do nothing.
	 */
	BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {
		// Created when the manager is constructed, so this Handler binds to that thread's Looper.
		// The constructing thread must have one, and the dialog and alarm run there rather than on
		// the thread delivering requests.
		Handler handler = new Handler();

		@Override
		public void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState){
		}

		@Override
		public void onServiceAdded(final int status, final BluetoothGattService service) {
			DLog.e(TAG,"[Proximity Server] onServiceAdded " + service.getUuid());
		}

		@Override
		public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, final int offset, final byte[] value) {
			// A write with response, such as one on the control point, is answered first.
			if(responseNeeded) {
				mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			}
			// Empty or null writes are ignored; only the first byte of a longer value is used.
			if(value == null || value.length == 0) {
				return;
			}
			// Any non-zero first byte starts the alert. For example, a value of {0x02} shows the
			// dialog and plays the alarm, while {0x00} stops the alarm and leaves an open dialog
			// in place.
			final int receivedValue = value[0];
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(receivedValue != 0)
					{
						showDialog(findMeString);
						playAlarm();
					} else {
						stopAlarm();
					}
				}
			});
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
		}

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
		}
	};

	/**
	 * Handles bonding and pairing broadcasts for the device of the current gatt only. Broadcasts
	 * for other addresses, or any broadcast before mBluetoothGatt exists, are ignored.
	 */
	private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Both states default to -1 when the extra is absent, which matches none of the
			// bond-state branches below.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			Log.e(TAG, "receive broadcast bondState: " + bondState);
			Log.e(TAG, "receive broadcast previousBondState: " + previousBondState);
			
			if(mBluetoothGatt != null && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
				// A pairing request only sets needCreateBond; createBondOrSetNotification consumes
				// it after the next service discovery to confirm the pairing.
				if(intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
					Log.e(TAG, "android.bluetooth.device.action.PAIRING_REQUEST" + bondState);
					needCreateBond = true;
				}
				// Only a move from BOND_NONE to BOND_BONDING tells the callbacks that bonding is
				// required; entering BONDING from any other state stays silent.
				if(bondState == BluetoothDevice.BOND_BONDING) {
					if(previousBondState == BluetoothDevice.BOND_NONE) {
						mCallbacks.onBondingRequired();
					}
				} else if(bondState == BluetoothDevice.BOND_BONDED) {
					// Once bonded, the notification chain is restarted only when the link loss
					// service was found.
					if(mLinklossCharacteristic!=null)
					{
						setBLENotification(device, NORMAL_COMM_SERVICE_UUID, NORMAL_READ_CHAR_UUID, true);
					}
					mCallbacks.onBonded();
				}
			}
		}
	};

	/**
	 * Only logs adapter power transitions; the connection itself is not touched here.
	 */
	private BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch(state) {
					case BluetoothAdapter.STATE_OFF:
						Log.e(TAG, "Bluetooth off");
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.e(TAG, "Turning Bluetooth off...");		
						break;
					case BluetoothAdapter.STATE_ON:
						Log.e(TAG, "Bluetooth on");
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.e(TAG, "Turning Bluetooth on...");
						break;
				}
			}

		}
	};

	/** Set when the device has requested pairing; the pairing is then confirmed once. */
	private boolean needCreateBond = false;
	/**
	 * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Non-success statuses are handled on the main Looper, while success paths run directly on
		// the thread that delivers this callback.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			String stateString = "";
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					stateString = "STATE_CONNECTED";
					break;
				case BluetoothProfile.STATE_CONNECTING:
					stateString = "STATE_CONNECTING";
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					stateString = "STATE_DISCONNECTED";
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					stateString = "STATE_DISCONNECTING";
					break;
			}
			Log.e(TAG, "status:" + status + " state:" + stateString);
			if(status == BluetoothGatt.GATT_SUCCESS) {
				// The previous connection's characteristic references are cleared before discovery
				// refills them. onDeviceConnected fires before discovery completes, so those
				// references are still null when the callback runs.
				if(newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
					DLog.e(TAG, "Device connected: " + Thread.currentThread().getName());
					// We have connected to a device
					resetServiceHandlers();
					mBluetoothGatt.discoverServices();
					isConnected = true;
					mCallbacks.onDeviceConnected();
					
				} else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
					DLog.e(TAG, "Device disconnected(A)");
					// disconnect sets userDisconnectedFlag whenever mBluetoothGatt exists, so
					// branch (B) normally runs and clears the flag. Both branches report
					// onDeviceDisconnected the same way, and disconnect also closes the local
					// server, so a later connect reopens it.
					disconnect();
					if(userDisconnectedFlag) {
						DLog.e(TAG, "Device disconnected(B)");
						mCallbacks.onDeviceDisconnected();
						userDisconnectedFlag = false;
					} else {
						DLog.e(TAG, "Device disconnected(C)");
						mCallbacks.onDeviceDisconnected();
					} 
					
                    isConnected = false;                    
				} else {
					// A success status with a connecting or disconnecting state is reported as an
					// error followed by a disconnect.
					isConnected = false;
					DLog.e(TAG, "mCallbacks.onError(A)");
					disconnect();
					mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
					mCallbacks.onDeviceDisconnected();
				}
			} else {
				// This path checks mCallbacks for null because closeBluetoothGatt can clear it
				// before the posted work runs.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
					@Override
					public void run() {
						isConnected = false;
						DLog.e(TAG, "mCallbacks.onError(B): " + Thread.currentThread().getName());
						disconnect();
						if(mCallbacks!=null) {
							mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
							mCallbacks.onDeviceDisconnected();
						}
					}
				});
			}
		}
		
		// Runs after each successful discovery. While bonding is in progress, it only confirms a
		// pending pairing request (API 21 and above, once per request). When the device is bonded
		// or not bonded at all, it starts the notification chain at the comm read characteristic.
		// Afterwards, for any device whose non-null name contains none of the listed substrings,
		// it calls ClsUtils.createBond whatever the bond state is.
		public void createBondOrSetNotification(final BluetoothDevice device)
		{
			Log.e(TAG, "createBondOrSetNotification(A)"+"getBondState:"+ device.getBondState());
			if(device.getBondState()!=BluetoothDevice.BOND_BONDED&&device.getBondState()!=BluetoothDevice.BOND_NONE)
			{
				Log.e(TAG, "createBondOrSetNotification(E)");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if(needCreateBond){
						device.setPairingConfirmation(true);
						needCreateBond = false;
					}
				}
			}
			else
			{
				Log.e(TAG, "createBondOrSetNotification(D)");
				setBLENotification(device, NORMAL_COMM_SERVICE_UUID, NORMAL_READ_CHAR_UUID, true);
			}
			// These device families are not bonded
			if(device.getName()!=null&&!device.getName().contains("CLASSIC")
					&&!device.getName().contains("Soleus PUSH")
					&&!device.getName().contains("Cracker")
					&&!device.getName().contains("SmartTime"))
			{
				// Exceptions from createBond are printed and otherwise ignored; the outcome, if
				// any, arrives through the bond receiver.
				try {
					ClsUtils.createBond(device.getClass(), device);
					DLog.e(TAG, "create bond");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			DLog.e(TAG, "onServicesDiscovered ");
			// Each discovered service is matched by UUID and the characteristic it needs is
			// cached; a service lacking that characteristic leaves the field null.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				final List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService service : services) {
					if(service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID)) {
						// Get the Proximity Alert Characteristic
						mAlertLevelCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
					} else if(service.getUuid().equals(LINKLOSS_SERVICE_UUID)) {
						Log.e(TAG, "Linkloss service is found!!!!!!!!!!");
						mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
					} else if(service.getUuid().equals(BATTERY_SERVICE_UUID)) {
						Log.e(TAG, "BATTERY_SERVICE is found!!!!!!!!!!");
						mBatteryCharacteritsic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
					} else if(service.getUuid().equals(NORMAL_COMM_SERVICE_UUID)) {
						mCommWriteCharacteristic = service.getCharacteristic(NORMAL_WRITE_CHAR_UUID);
					} else if(service.getUuid().equals(TELEPHONE_SERVICE_UUID)) {
						mTelephoneCharacteristic = service.getCharacteristic(TELEPHONE_CHAR_UUID);
                        mTelephoneReadCharacteristic = service.getCharacteristic(TELEPHONE_READ_CHAR_UUID);
                    } else if (service.getUuid().equals(HRM_SERVICE_UUID)) {
						mHRMCharacteristsic = service.getCharacteristic(HRM_CHAR_UUID);
					} else if(service.getUuid().equals(BIKE_SERVICE_UUID)) {
						mBIKECharacteristsic = service.getCharacteristic(BIKE_CHAR_UUID);
					} else if(service.getUuid().equals(SHOES_SERVICE_UUID)) {
						mSHOESCharacteristsic = service.getCharacteristic(SHOES_CHAR_UUID);
					} else if(service.getUuid().equals(DEVICE_INFO_SERVICE_UUID)) {
					    Log.e(TAG, "DEVICE_INFO_SERVICE_UUID(B)");
					    mModelNoCharacteristic = service.getCharacteristic(MODEL_NO_CHAR_UUID);
                    }
				}
				
				Log.e(TAG, "is first login and set ble notification!!!!");
				// Bonding or the notification chain starts next. onServicesDiscovered(true)
				// reaches the callbacks only when that chain finishes in onDescriptorWrite.
				isFirstLogin = false;

				final BluetoothDevice device = gatt.getDevice();
				if(device!=null)
				{
					createBondOrSetNotification(device);
				}
			} else {
				DLog.e(TAG, "bluetooth client manager error FFFFF" + status);
				// On failure the chain is never started, so onServicesDiscovered(true) does not
				// fire for this connection.
				mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "onCharacteristicRead(A)");
			if(status == BluetoothGatt.GATT_SUCCESS) {
				if(characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
					final byte[] batteryBytes = characteristic.getValue();
					if(batteryBytes != null && batteryBytes.length > 0) {
						// The byte is sign-extended into an int, so a battery byte of 0x64 arrives
						// as 100.
						final int batteryValue = batteryBytes[0];
						mCallbacks.onBatteryValueReceived(batteryValue);
					}
				} else if(characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {
					
				} else {
				    // Compared by reference with the object cached at discovery; the UUID is not
				    // checked on this path.
				    if(characteristic==mModelNoCharacteristic)
                    {
                        Log.e(TAG, "onCharacteristicRead(B)");
                        String model = "";
                        try {
                            // The bytes are decoded as ASCII and every NUL is removed, so the
                            // letters AB followed by two zero bytes report AB. If decoding throws,
                            // an empty model is reported instead.
                            model = new String(characteristic.getValue(), "ASCII").replace("\0", "");
                            Log.e(TAG, "onCharacteristicRead(C)" + model.toString());
                            mCallbacks.onModelNoRead(model);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            mCallbacks.onModelNoRead("");
                        }
                    }
				}
			} else if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				// Insufficient authentication is reported as lost bonding only while the device's
				// bond state is not BOND_NONE; otherwise nothing is reported.
				if(gatt.getDevice().getBondState()!=BluetoothDevice.BOND_NONE)
				{
					DLog.e(TAG, "bluetooth client manager error AAAA");
					mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
                }
				
			} else {
				DLog.e(TAG, "bluetooth client manager error BBBB");
				mCallbacks.onError(ERROR_READ_CHARACTERISTIC, status);
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "set ble notification(AAAAAAAAA)!!!!!!!");
			// A successful write to the link loss characteristic starts the notification chain;
			// other successful writes, commands included, are not reported.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "set ble notification(BBBBBBB)!!!!!!!");
				if(characteristic == mLinklossCharacteristic)
				{
					Log.e(TAG, "set ble notification(CCCCCCCCCCC)!!!!!!!");
					setBLENotification(gatt.getDevice(), NORMAL_COMM_SERVICE_UUID, NORMAL_READ_CHAR_UUID, true);
				}
			} else if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				if(gatt.getDevice().getBondState()!=BluetoothDevice.BOND_NONE)
				{
					DLog.e(TAG, "bluetooth client manager error CCCC");
					mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
                }
			} else {
				DLog.e(TAG, "bluetooth client manager error DDDD");
				mCallbacks.onError(ERROR_WRITE_CHARACTERISTIC, status);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			DLog.e(TAG, "onDescriptorRead ");
			if(descriptor.getCharacteristic().getUuid().equals(NORMAL_READ_CHAR_UUID)) {

			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			DLog.e(TAG, "onDescriptorWrite ");
			// Each next descriptor write is issued only from this callback, because the client
			// accepts one outstanding GATT operation at a time. With heart rate and telephone both
			// present, the order is comm, then HRM, then telephone, then
			// onServicesDiscovered(true). Without HRM, the comm step goes straight to telephone.
			if(status == BluetoothGatt.GATT_SUCCESS) {
					// Enable the notifications one after another: comm, heart rate, telephone
					if(descriptor.getCharacteristic().getUuid().equals(NORMAL_READ_CHAR_UUID)) {
						if(mHRMCharacteristsic!=null){
							setBLENotification(gatt.getDevice(), HRM_SERVICE_UUID, HRM_CHAR_UUID, true);
						} else if(mTelephoneReadCharacteristic!=null) {
                            setBLENotification(gatt.getDevice(), TELEPHONE_SERVICE_UUID, TELEPHONE_READ_CHAR_UUID, true);
                        } else{
                            mCallbacks.onServicesDiscovered(true);
						}
					} else if(descriptor.getCharacteristic().getUuid().equals(HRM_CHAR_UUID)) {
						if(mTelephoneReadCharacteristic!=null){
                              setBLENotification(gatt.getDevice(), TELEPHONE_SERVICE_UUID, TELEPHONE_READ_CHAR_UUID, true);
                          } else{
                              mCallbacks.onServicesDiscovered(true);
                              }
					} else if (descriptor.getCharacteristic().getUuid().equals(TELEPHONE_READ_CHAR_UUID)) {
					    mCallbacks.onServicesDiscovered(true);
					} else if(descriptor.getCharacteristic().getUuid().equals(BIKE_CHAR_UUID)) {
						if(mSHOESCharacteristsic!=null){
						}
					} else if (descriptor.getCharacteristic().getUuid().equals(SHOES_CHAR_UUID)) {
					}
			} else {
				DLog.e(TAG, "bluetooth client manager error EEEEE");
				// Any failed descriptor write, including one in the middle of the chain, is
				// reported as "LINK_LOSS" and ends the chain without onServicesDiscovered(true).
				mCallbacks.onError("LINK_LOSS", status);
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are dispatched by characteristic UUID, and each branch passes the
			// value array straight to its callback; a UUID that matches no branch is ignored.
			if(characteristic.getUuid().equals(NORMAL_READ_CHAR_UUID)) {
				final byte buffer[] = characteristic.getValue();
				Log.e(TAG, "Received comm: " + AndUtils.stringFromBytes(buffer));
				mCallbacks.onNormalCommRead(buffer);
				return;
			} else if (characteristic.getUuid().equals(HRM_CHAR_UUID)) { 
				final byte buffer[] = characteristic.getValue();
				// The hex string is built for the log only, with two uppercase digits and a space
				// per byte, so bytes {0x16, 0xFF} become "16 FF ".
				StringBuilder stringBuilder = new StringBuilder(buffer.length);
				
				for(byte byteChar : buffer)
				    stringBuilder.append(String.format("%02X ", byteChar));
				
				mCallbacks.onHRMCommRead(buffer);
				Log.e(TAG, "Received heart rate: " + stringBuilder.toString() + " -- " + buffer.length);
				return;
			} else if (characteristic.getUuid().equals(BIKE_CHAR_UUID)) { 
				final byte buffer[] = characteristic.getValue();
				StringBuilder stringBuilder = new StringBuilder(buffer.length);
				for(byte byteChar : buffer)
				    stringBuilder.append(String.format("%02X ", byteChar));
				mCallbacks.onBIKECommRead(buffer);
				Log.d(TAG, "Received bike: " + stringBuilder.toString()+ "--" + buffer.length);
				return;
			} else if (characteristic.getUuid().equals(SHOES_CHAR_UUID)) {
				final byte buffer[] = characteristic.getValue();
				StringBuilder stringBuilder = new StringBuilder(buffer.length);
				for(byte byteChar : buffer)
				    stringBuilder.append(String.format("%02X ", byteChar));
				mCallbacks.onSHOESCommRead(buffer);
				Log.d(TAG, "Received shoes: " + stringBuilder.toString()+ "--" + buffer.length);
				return;
			} else if ((characteristic.getUuid()).equals(CAMERA_CHAR_UUID)) {
                final byte buffer[] = characteristic.getValue();
                StringBuilder stringBuilder = new StringBuilder(buffer.length);
                // Camera notifications go to onCameraCommRead; the StringBuilder is not used on
                // this path.
                mCallbacks.onCameraCommRead(buffer);
                Log.e(TAG, "Received camera: " + AndUtils.stringFromBytes(buffer)+ " -- " + buffer.length);
                return;
            } else if (characteristic.getUuid().equals(TELEPHONE_READ_CHAR_UUID)) {
                final byte buffer[] = characteristic.getValue();
                // Notifications from the telephone read characteristic are treated as activity
                // data.
                Log.e(TAG, "activity data: " + AndUtils.stringFromBytes(buffer));
                mCallbacks.onActivityDataRead(buffer);
                return;
            }
		}
	};

	/**
	 * Opens the server, adds its service and then connects, but only when no server is open. With
	 * a server already open, the call does nothing, including not connecting.
	 */
	private void openGattServer(Context context, BluetoothManager manager) {
		Log.e(TAG, "openGattServer(A)");
		if(mBluetoothGattServer == null) {
			Log.e(TAG, "openGattServer(B)");
			mBluetoothGattServer = manager.openGattServer(context, mGattServerCallbacks);
			addImmediateAlertService();
			addAncsService();
			performConnectPaul();
		}
	}
	
	/**
	 * Clears services before closing and drops the reference, so openGattServer opens a fresh
	 * server next time; every disconnect calls this.
	 */
	private void closeGattServer() {
		if(mBluetoothGattServer != null) {
			mBluetoothGattServer.clearServices();
			mBluetoothGattServer.close();
			mBluetoothGattServer = null;
			DLog.e(TAG, "closeGattServer!!!!");
		}
	}
	
	/**
	 * Exceptions from ClsUtils.removeBond are printed and ignored, so the caller gets no sign of
	 * failure.
	 */
	public void unPairDevice(BluetoothDevice device) {
		try {
			ClsUtils.removeBond(device.getClass(), device);
			DLog.e(TAG, "remove bond");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Adds at most one immediate alert service to an open server. Its single alert level
	 * characteristic is writable without response and starts at HIGH_ALERT, an 8-bit unsigned
	 * value at offset 0.
	 */
	private void addImmediateAlertService() {

		Log.e(TAG, "addImmediateAlertService(A)");
		if(mBluetoothGattServer != null && mBluetoothGattServer.getService(IMMEIDIATE_ALERT_SERVICE_UUID) == null) {
			Log.e(TAG, "addImmediateAlertService(B)");
			final BluetoothGattCharacteristic alertLevel = new BluetoothGattCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
			alertLevel.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

			final BluetoothGattService immediateAlertService = new BluetoothGattService(IMMEIDIATE_ALERT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			immediateAlertService.addCharacteristic(alertLevel);

			mBluetoothGattServer.addService(immediateAlertService);
		}
	}

    /**
     * Skips when no server is open or the service already exists, so reopening does not duplicate
     * it. The boolean from addService is only logged; the service-added outcome arrives later in
     * onServiceAdded.
     */
    private void addAncsService() {
        Log.e(TAG, "addAncsService(A)");
        if(mBluetoothGattServer != null) {
            Log.e(TAG, "addAncsService(B)");
            if(mBluetoothGattServer.getService(ANCS_SERVICE_UUID) == null) {
                Log.e(TAG, "addAncsService(C)");
                final BluetoothGattCharacteristic notificationSource = new BluetoothGattCharacteristic(
                        NOTIFICATION_SOURCE_UUID,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ);

                final BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);

                final BluetoothGattCharacteristic dataSource = new BluetoothGattCharacteristic(DATA_SOURCE_UUID,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ);
                final BluetoothGattService ancsService = new BluetoothGattService(ANCS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

                ancsService.addCharacteristic(notificationSource);
                ancsService.addCharacteristic(controlPoint);
                ancsService.addCharacteristic(dataSource);
                boolean b = mBluetoothGattServer.addService(ancsService);
                DLog.e(TAG, "addService: " + b);
            }
        }
    }

    /**
     * Stores the context and device before choosing a path. Exceptions from either path are logged
     * without detail and not rethrown; the callbacks hear of them as a connection state error.
     */
    public void connect(Context context, BluetoothDevice device) {
		Log.e(TAG, "connect(A)");
		mContext = context;
		mDeviceToConnect = device;
		initializeAlarm(context);
		
		final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = mBluetoothManager.getAdapter();
		try{
			// From API 21 the GATT server is opened first; it connects the device afterwards
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				openGattServer(context, mBluetoothManager);
			}
			else{
				performConnectPaul();
			}
		}catch(Exception e)
		{
			Log.e(TAG, "connect(C)");
			mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, BluetoothGatt.GATT_FAILURE);
		}
    }

	/**
	 * Connects with autoConnect false, so the stack tries a direct connection instead of waiting
	 * for the device to appear. Skips when a gatt already exists or no device is pending; clearing
	 * mDeviceToConnect makes each connect call start at most one connection.
	 */
	private void performConnectPaul() {
		DLog.e(TAG, "mBluetoothGatt: " + mBluetoothGatt);
		DLog.e(TAG, "mDeviceToConnect: " + mDeviceToConnect);
		if(mBluetoothGatt == null&&mDeviceToConnect!=null) {
			Log.e(TAG, "performConnectPaul(B)");
			mBluetoothGatt = mDeviceToConnect.connectGatt(mContext, false, mGattCallback);
			mDeviceToConnect = null;
		}
	}
	
    /**
     * Must be set before connect, because connection and discovery callbacks call mCallbacks
     * without null checks.
     */
    public void setGattCallbacks(BluetoothClientManagerCallbacks callbacks) {
    	mCallbacks = callbacks;
    }
    
    /**
     * Called on each successful connection, before discovery refills these references.
     */
    private void resetServiceHandlers() {
    	mAlertLevelCharacteristic = null;
    	mBatteryCharacteritsic = null;    	
    	mCommWriteCharacteristic = null;
    	mTelephoneCharacteristic = null;
    	mTelephoneReadCharacteristic = null;
    	mHRMCharacteristsic = null;
    	mBIKECharacteristsic = null;
    	mSHOESCharacteristsic = null;
        mModelNoCharacteristic = null;
        mCameraCharacteristic = null;
        mLinklossCharacteristic = null;
    }
    
    /**
     * Returns the shared isConnected flag only for the device the current gatt was opened with,
     * compared by address; a null device, no gatt, or a different address gives false.
     */
    public boolean isConnected(BluetoothDevice device) {
    	boolean isConnected = false;
    	BluetoothDevice gattDevice = null;
    	if(mBluetoothGatt!=null) gattDevice = mBluetoothGatt.getDevice();
    	if(device!=null && gattDevice!=null
    			&& device.getAddress().equals(gattDevice.getAddress())) {
    		isConnected = this.isConnected;
    		Log.e(TAG, "isConnected(D)" + isConnected);
    	}
    		
    	return isConnected;
    }
    
    /**
     * Requires mBluetoothGatt to be non-null. Caches the comm read characteristic, switches its
     * local delivery and then writes the enable or disable value. It returns early if the service,
     * characteristic or descriptor is missing, or if the local switch is refused.
     */
    public void enableCommNotification(final boolean enable, final BluetoothDevice device) {
    	Log.i(TAG, "enableCommNotification ");
		final BluetoothGattService commService = mBluetoothGatt.getService(NORMAL_COMM_SERVICE_UUID);
		if(commService == null) {
			Log.e(TAG, "Comm service not found!");
			return;
		}
		mCommReadCharacteristic = commService.getCharacteristic(NORMAL_READ_CHAR_UUID);
		if(mCommReadCharacteristic == null) {
			Log.e(TAG, "Comm Read charateristic not found!");
			return;
		}
		
		final BluetoothGattDescriptor mCommReadCcc = mCommReadCharacteristic.getDescriptor(CCC);
		if(mCommReadCcc == null) {
			Log.e(TAG, "CCC for Comm Read charateristic not found!");
			return;
		}
		
		if(!mBluetoothGatt.setCharacteristicNotification(mCommReadCharacteristic, enable)) {
			Log.e(TAG, "setCharacteristicNotification() is failed");
			return;
		}
		
		if(enable)
			mCommReadCcc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		else
			mCommReadCcc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(mCommReadCcc);
    }
    
    /**
     * Enables or disables one characteristic's notifications in two steps:
     * setCharacteristicNotification turns on local delivery, then the descriptor write tells the
     * peripheral. Requires mBluetoothGatt to be non-null. The write's outcome arrives in
     * onDescriptorWrite, which continues the chain. A missing service, characteristic or
     * descriptor returns quietly and leaves the chain stopped.
     */
    public void setBLENotification(final BluetoothDevice device, 
			final UUID Service_UUID, final UUID Char_UUID, final boolean enable) {
		Log.e(TAG, "setBLENotification" + Service_UUID);
		final BluetoothGattService mBT_Service = mBluetoothGatt.getService(Service_UUID);
		if(mBT_Service!=null) {
        	Log.e(TAG, "setBLENotification 2222");
        	final BluetoothGattCharacteristic mBT_Char = mBT_Service.getCharacteristic(Char_UUID);
        	if(mBT_Char!=null&&mBluetoothGatt!=null) {
            	Log.e(TAG, "setBLENotification 3333");
                if (mBluetoothGatt.setCharacteristicNotification(mBT_Char, enable)) {
                	Log.e(TAG, "setBLENotification 4444");
                    final BluetoothGattDescriptor mBT_ccc = mBT_Char.getDescriptor(CCC);
                    
                    if (mBT_ccc!=null) {
                    	Log.e(TAG, "setBLENotification 5555");
                        if (enable) {
                        	mBT_ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                        else {
                        	mBT_ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }
                        Log.e(TAG, "setBLENotification 6666");
                        if(mBluetoothGatt.writeDescriptor(mBT_ccc)) {
                        	Log.e(TAG, "setBLENotification 7777");
                        } else {
                        	 Log.e(TAG, "setBLENotification 8888");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True only when the last discovery found the device information service with its model number
     * characteristic; false before discovery completes.
     */
    public boolean hasDeviceInfoService() {
        Log.e(TAG, "hasDeviceInfoService(A)");
        boolean hasDeviceInfoService = false;
        if (mModelNoCharacteristic != null) {
            Log.e(TAG, "hasDeviceInfoService(B)");
            hasDeviceInfoService = true;
        }
        return hasDeviceInfoService;
    }
    
    /**
     * Starts an asynchronous read; the model string arrives through onModelNoRead from
     * onCharacteristicRead.
     */
    public void getDeviceInfo(){
        Log.e(TAG, "getDeviceInfo(A)");
        if (mBluetoothGatt != null && mModelNoCharacteristic != null) {
            Log.e(TAG, "getDeviceInfo(B)");
            mBluetoothGatt.readCharacteristic(mModelNoCharacteristic);
        }
    }
    
    /**
     * Asynchronous; the level arrives through onBatteryValueReceived. Requires mBluetoothGatt
     * whenever the battery characteristic is cached.
     */
    public void readBatteryLevel(){
        if (mBatteryCharacteritsic != null) {
            mBluetoothGatt.readCharacteristic(mBatteryCharacteritsic);
        }
    }
    
    /**
     * Writes HIGH_ALERT as one unsigned byte with no response expected. Does nothing if the
     * immediate alert service was not discovered.
     */
    public void writeImmediateAlertOn() {
    	if (mAlertLevelCharacteristic != null) {
			mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mAlertLevelCharacteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			mBluetoothGatt.writeCharacteristic(mAlertLevelCharacteristic);
		}
    }
    
    /**
     * Same as writeImmediateAlertOn, but writes NO_ALERT to silence the peripheral.
     */
    public void writeImmediateAlertOff() {
    	if (mAlertLevelCharacteristic != null) {
			mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mAlertLevelCharacteristic.setValue(NO_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			mBluetoothGatt.writeCharacteristic(mAlertLevelCharacteristic);
		}
    }
    
    /**
     * Sends data unchanged in one write without response; nothing is sent when there is no gatt or
     * the comm service lacked its write characteristic.
     */
    public void sendCommand(byte[] data) {
    	if (mBluetoothGatt != null && mCommWriteCharacteristic != null) {
			mCommWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mCommWriteCharacteristic.setValue(data);
			mBluetoothGatt.writeCharacteristic(mCommWriteCharacteristic);
		}
    }
    /**
     * Keeps the characteristic's own write type, unlike sendCommand, and logs only when setValue
     * and writeCharacteristic both succeed.
     */
    public void sendTelephone(byte[] data) {
        if(mBluetoothGatt!=null&&mTelephoneCharacteristic!=null) {
            boolean success = mTelephoneCharacteristic.setValue(data);

            if(success) {
                if(mBluetoothGatt.writeCharacteristic(mTelephoneCharacteristic)) {
                    DLog.e(TAG, "sendTelephone success");
                }
            }
        }
    }
    /**
     * Only stored here; showDialog reads it each time the alert is raised.
     */
    public void setFindMeString(String string) {
    	findMeString = string;
    }
	
	/**
	 * Same effect as a non-zero write from the peripheral, but run on the caller's thread, which
	 * must be able to show a dialog.
	 */
	public void showAlert() {
		showDialog(findMeString);
		playAlarm();
	}
	
	public void stopAlert() {
		stopAlarm();
	}
	
    /**
     * Builds and shows at most one dialog; while mDialog is non-null, further calls do nothing. OK
     * and Back both dismiss the dialog and clear mDialog so the next alert can show again.
     */
    private void showDialog(CharSequence messageId) {
		if(mDialog == null) {
			mDialog = new AlertDialog.Builder(mContext)
    		.setMessage(messageId)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	    	@Override
    	    	public void onClick(DialogInterface dialog, int whichButton) {
					mDialog.dismiss();
					mDialog = null;
    	        }
    	    }).create();

			// A system-level window type lets the dialog appear when mContext is not an activity;
			// the app needs the permission for such windows, which from API 26 are overlays.
			mDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, final int keyCode,
                                     final KeyEvent event) {
                    if(keyCode==KeyEvent.KEYCODE_BACK) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    // Every key is consumed, so only Back or the OK button closes the dialog.
                    return true;
                }
            });
			mDialog.show();
		}
    }
    
    
    /**
     * Raises the alarm stream to its maximum before playing. The ringtone exists only after
     * initializeAlarm; otherwise only the volume changes.
     */
    private void playAlarm() {
    	DLog.e(TAG, "playAlarm");
    	AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);  
        if(mRingtoneAlarm != null)
        	mRingtoneAlarm.play();
    }
    
    private void stopAlarm() {
    	DLog.e(TAG, "stopAlarm");
        if(mRingtoneAlarm != null)
        	mRingtoneAlarm.stop();
    }
    
    /**
     * Loads the default alarm and notification ringtones; the alarm is routed to the alarm stream
     * so the volume playAlarm sets applies to it.
     */
    private void initializeAlarm(Context context) {
        final Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mRingtoneAlarm = RingtoneManager.getRingtone(context, alarmUri);
        // A tone that cannot be opened comes back null, and then the alarm stays silent.
        if (mRingtoneAlarm != null)
        	mRingtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);
        
        final Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
        mRingtoneNotification  = RingtoneManager.getRingtone(context, notification);
    }
    
    @SuppressWarnings("unused")
	private void playNotification() {
    	DLog.e(TAG, "playNotification");
    	mRingtoneNotification.play();
    }

	/**
	 * Final teardown: unregisters both receivers, ignoring errors such as a receiver that is not
	 * registered. It then closes the gatt on API levels above 18 and drops it along with the
	 * cached characteristics, the callbacks and ringtones, and closes the local server.
	 * Afterwards mCallbacks is null, and a later connect can create a fresh gatt.
	 */
	public void closeBluetoothGatt() {
		Log.e(TAG, "closeBluetoothGatt(A)");

		try {
			if(mContext!=null&&mBondingBroadcastReceiver!=null) {
				mContext.unregisterReceiver(mBondingBroadcastReceiver);
				mContext.unregisterReceiver(mBluetoothAdapterReceiver);
			}
		} catch (Exception e) {
		} 
		Log.e(TAG, "closeBluetoothGatt(D)");
		if (mBluetoothGatt != null) {
			DLog.e(TAG, "closeBluetoothGatt(B)");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				DLog.e(TAG, "closeBluetoothGatt(C)");
				mBluetoothGatt.close();
			}
			mBluetoothGatt = null;
			resetServiceHandlers();
			mCallbacks = null;
			mRingtoneNotification = null;
			mRingtoneAlarm = null;
			DLog.e(TAG, "closeBluetoothGatt: " + mBluetoothGatt);

		}
		closeGattServer();
		Log.e(TAG, "closeBluetoothGatt(E)");
	}
	
	public void discoverServices() {
		// Repeats discovery on the existing gatt; results again flow through onServicesDiscovered
		// and restart the notification chain.
		if(mBluetoothGatt!=null)
		mBluetoothGatt.discoverServices();
	}

	/**
	 * Marks the disconnect as user-initiated, asks the stack to disconnect on API levels above 18
	 * and stops the alarm; the resulting STATE_DISCONNECTED arrives later in
	 * onConnectionStateChange. The gatt object is kept, and the local server is closed even when
	 * no gatt exists.
	 */
	public void disconnect() {
		DLog.e(TAG, "disconnect(A)");
		if (mBluetoothGatt != null) {
			DLog.e(TAG, "disconnect(B)"+Build.VERSION.SDK_INT);
			this.userDisconnectedFlag = true;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
				DLog.e(TAG, "disconnect(C)");
				mBluetoothGatt.disconnect();
			}
			this.stopAlarm();
		}
		closeGattServer();
	}
}
