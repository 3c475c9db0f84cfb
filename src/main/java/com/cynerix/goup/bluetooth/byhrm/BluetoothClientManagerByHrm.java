/*
 * Manages one BLE link from the phone to a peripheral. `connect` opens a GATT client connection;
 * on API 21 and later it first opens a local GATT server. The `mGattCallback` methods then run
 * service discovery, cache the characteristics found and switch on notifications one descriptor at
 * a time before reporting readiness through `BluetoothClientManagerCallbacksByHrm`. Incoming
 * notifications, read results and errors are forwarded to that callback object, while the public
 * methods write commands, telephone data and alert levels to the cached characteristics. A write
 * request arriving on the local GATT server shows a dialog and plays or stops an alarm. All
 * methods share `mBluetoothGatt` and the cached characteristic fields, so `setGattCallbacks` must
 * come before `connect`, and `closeBluetoothGatt` ends the cycle.
 */
package com.cynerix.goup.bluetooth.byhrm;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cynerix.goup.util.ClsUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothClientManagerByHrm {
    private final static String TAG = BluetoothClientManagerByHrm.class.getSimpleName();

    private static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
    private static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    private static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    private static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
    private static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";

    /**
     * One-byte alert levels for the alert level characteristic: `NO_ALERT` is written by
     * `writeImmediateAlertOff` and `HIGH_ALERT` by `writeImmediateAlertOn`.
     */
    private static final int NO_ALERT = 0x00;
    private static final int HIGH_ALERT = 0x02;

    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * The Client Characteristic Configuration descriptor
     */
    public final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service UUIDs matched in `onServicesDiscovered`. Both services expose a characteristic with
     * `ALERT_LEVEL_CHARACTERISTIC_UUID`, so the enclosing service decides whether it is cached as
     * `mAlertLevelCharacteristic` or `mLinklossCharacteristic`.
     */
    public final static UUID /*<< GATT service >>*/
    IMMEIDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"),
            LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

    private final static UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

    private final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    private final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Comm service pair: the write characteristic carries `sendCommand` data out, and
     * notifications on the read characteristic arrive in `onCharacteristicChanged` and go to
     * `onNormalCommRead`.
     */
    public static final UUID NORMAL_COMM_SERVICE_UUID = UUID.fromString("00001500-0000-1000-8000-00805f9b34fb");
    public static final UUID NORMAL_WRITE_CHAR_UUID = UUID.fromString("00001530-0000-1000-8000-00805f9b34fb");
    public static final UUID NORMAL_READ_CHAR_UUID = UUID.fromString("00001520-0000-1000-8000-00805f9b34fb");


    /**
     * `TELEPHONE_CHAR_UUID` is written by `sendTelephone`, and notifications from
     * `TELEPHONE_READ_CHAR_UUID` are forwarded as `onActivityDataRead`.
     */
    public static final UUID TELEPHONE_SERVICE_UUID = UUID.fromString("00001600-0000-1000-8000-00805f9b34fb");
    public static final UUID TELEPHONE_CHAR_UUID = UUID.fromString("00001650-0000-1000-8000-00805f9b34fb");
    public static final UUID TELEPHONE_READ_CHAR_UUID = UUID.fromString("00001620-0000-1000-8000-00805f9b34fb");


    /**
     * HRM, bike and shoes characteristics are only ever received as notifications, and each has
     * its own callback in `onCharacteristicChanged`.
     */
    public static final UUID HRM_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HRM_CHAR_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    public static final UUID BIKE_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID BIKE_CHAR_UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

    public static final UUID SHOES_SERVICE_UUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
    public static final UUID SHOES_CHAR_UUID = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");

    /**
     * The model number is read on demand by `getDeviceInfo` and decoded as ASCII in
     * `onCharacteristicRead`.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NO_CHAR_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothClientManagerCallbacksByHrm mCallbacks;
    /**
     * The single client connection. It is null before `connect`, after an error state change and
     * after `closeBluetoothGatt`, and `performConnectPaul` only opens a new one while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattServer mBluetoothGattServer;
    /**
     * Characteristics cached by `onServicesDiscovered`. The public read and write methods do
     * nothing while the one they need is null, for example before discovery finishes or when the
     * peripheral lacks that service.
     */
    private BluetoothGattCharacteristic mAlertLevelCharacteristic, mBatteryCharacteritsic, mCommWriteCharacteristic, mCommReadCharacteristic,
            mTelephoneCharacteristic, mTelephoneReadCharacteristic, mHRMCharacteristsic, mBIKECharacteristsic, mSHOESCharacteristsic,
            mModelNoCharacteristic, mLinklossCharacteristic;

    /**
     * Message shown in the alert dialog, both for `showAlert` and for a write request on the GATT
     * server.
     */
    private String findMeString;

    private Ringtone mRingtoneAlarm, mRingtoneNotification;
    /**
     * Non-null exactly while an alert dialog is open; `showDialog` checks it so a second dialog is
     * never stacked on the first.
     */
    AlertDialog mDialog;

    private Context mContext;
    /**
     * Set true on a successful connect event and false on a disconnect or error event;
     * `isConnected(device)` reports it only for the connected device's address.
     */
    private boolean isConnected = false;
    /**
     * Set by `disconnect` whenever a connection object exists, and cleared in
     * `onConnectionStateChange` after the disconnect event arrives.
     */
    private boolean userDisconnectedFlag = false;
    private boolean isFirstLogin = false;

    /**
     * Stores the context and registers the bond and adapter receivers, which `closeBluetoothGatt`
     * unregisters; no Bluetooth work starts until `connect`.
     */
    public BluetoothClientManagerByHrm(Context context) {
        mContext = context;
        context.registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        context.registerReceiver(mBluetoothAdapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Opens a Gatt connection to the given device
     */
    public void connect(Context context, BluetoothDevice mdevice) {
        Log.e(TAG, "connect(A)");

        // The target is stored rather than passed on so that `performConnectPaul` can consume it
        // once, setting it back to null after starting the attempt.
        this.mContext = context;
        this.mDeviceToConnect = mdevice;
        initializeAlarm(context);
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        try {
            // From API 21 a local GATT server is opened first and the client connection is started
            // inside `openGattServer`; on older versions the client connection starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                openGattServer(context, bluetoothManager);
            } else {
                performConnectPaul();
            }
        } catch (Exception e) {
            Log.e(TAG, "connect(C)");
            mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Must be set before `connect`, because every GATT callback calls into `mCallbacks` without a
     * null check. It must be set again after `closeBluetoothGatt`, which clears it.
     */
    public void setGattCallbacks(final BluetoothClientManagerCallbacksByHrm callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Clears cached characteristics so that nothing found on a previous connection is written or
     * read before the new discovery fills them again.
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
        mLinklossCharacteristic = null;
    }

    /**
     * Returns true if device is connected to the sensor.
     *
     * @return <code>true</code> if device is connected to Proximity Monitor device, <code>false</code> otherwise
     */
    public boolean isConnected(BluetoothDevice device) {
        // Gives false when there is no connection object, when `device` is null, or when the
        // addresses differ; only a matching address returns the `isConnected` flag. With a GATT
        // open to one device, asking about any other address gives false even while that link is
        // up.
        boolean result = false;
        BluetoothDevice preDevice = null;
        if (mBluetoothGatt != null) {
            preDevice = mBluetoothGatt.getDevice();
        }
        if (device != null && preDevice != null) {
            if (device.getAddress().equals(preDevice.getAddress())) {
                result = isConnected;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Toggles notifications on the comm read characteristic, locally and by writing its CCC
     * descriptor, caching the read characteristic in `mCommReadCharacteristic` along the way.
     */
    public void enableCommNotification(boolean enable, BluetoothDevice mDevice) {

        Log.i(TAG, "enableCommNotification ");
        // Requires a prior successful `connect`, since `mBluetoothGatt` is dereferenced here
        // without a null check.
        BluetoothGattService commService = mBluetoothGatt.getService(NORMAL_COMM_SERVICE_UUID);
        if (commService == null) {
            Log.e(TAG, "Comm service not found!");
            return;
        }
        mCommReadCharacteristic = commService.getCharacteristic(NORMAL_READ_CHAR_UUID);
        if (mCommReadCharacteristic == null) {
            Log.e(TAG, "Comm Read charateristic not found!");
            return;
        }
        BluetoothGattDescriptor mCommReadCcc = mCommReadCharacteristic.getDescriptor(CCC);
        if (mCommReadCcc == null) {
            Log.e(TAG, "CCC for Comm Read charateristic not found!");
            return;
        }

        // Local delivery is switched first, as it needs no GATT operation, so the CCC write is the
        // only one outstanding; if the switch is refused, nothing is written.
        if (!mBluetoothGatt.setCharacteristicNotification(mCommReadCharacteristic, enable)) {
            Log.e(TAG, "setCharacteristicNotification() is failed");
            return;
        }

        // The chosen two-byte value comes from the Android constants, and the result of the write
        // arrives later in `onDescriptorWrite`.
        if (enable) {
            mCommReadCcc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            mCommReadCcc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        mBluetoothGatt.writeDescriptor(mCommReadCcc);
    }

    /**
     * Enables or disables notifications in two steps. `setCharacteristicNotification` makes
     * Android deliver values to `onCharacteristicChanged`, and writing the CCC descriptor asks the
     * peripheral to send them. A missing service, characteristic or descriptor, or a refused local
     * call, ends the method silently with no callback. When the descriptor write completes,
     * `onDescriptorWrite` decides which notification to enable next, keeping only one GATT
     * operation outstanding at a time on `mBluetoothGatt`.
     */
    public void setBLENotification(BluetoothDevice mDevice, UUID Service_UUID, UUID Char_UUID, boolean enable) {

        Log.e(TAG, "setBLENotification");
        BluetoothGattService mBT_Service = mBluetoothGatt.getService(Service_UUID);
        if (mBT_Service == null)
            return;

        BluetoothGattCharacteristic mBT_Char = mBT_Service.getCharacteristic(Char_UUID);
        if (mBT_Char == null || mBluetoothGatt == null)
            return;
        if (!mBluetoothGatt.setCharacteristicNotification(mBT_Char, enable))
            return;

        final BluetoothGattDescriptor mBT_ccc = mBT_Char.getDescriptor(CCC);
        if (mBT_ccc == null)
            return;
        if (enable) {
            mBT_ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            mBT_ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        mBluetoothGatt.writeDescriptor(mBT_ccc);
    }

    /**
     * Queues a read of the model number; the decoded string arrives later through `onModelNoRead`
     * from `onCharacteristicRead`. Does nothing before discovery or when the peripheral has no
     * device information service.
     */
    public void getDeviceInfo() {

        Log.e(TAG, "getDeviceInfo(A)");
        if (mBluetoothGatt != null && mModelNoCharacteristic != null) {
            Log.e(TAG, "getDeviceInfo(B)");
            mBluetoothGatt.readCharacteristic(mModelNoCharacteristic);
        }
    }

    /**
     * The level arrives asynchronously through `onBatteryValueReceived` in `onCharacteristicRead`.
     */
    public void readBatteryLevel() {
        if (mBatteryCharacteritsic != null) {
            mBluetoothGatt.readCharacteristic(mBatteryCharacteritsic);
        }
    }

    /**
     * Writes `HIGH_ALERT` as one unsigned byte at offset 0, using write without response so the
     * peripheral sends no acknowledgement.
     */
    public void writeImmediateAlertOn() {
        if (mAlertLevelCharacteristic != null) {
            mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mAlertLevelCharacteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            mBluetoothGatt.writeCharacteristic(mAlertLevelCharacteristic);
        }
    }

    /**
     * Same write as `writeImmediateAlertOn` but with the `NO_ALERT` level.
     */
    public void writeImmediateAlertOff() {
        if (mAlertLevelCharacteristic != null) {
            mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mAlertLevelCharacteristic.setValue(NO_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            mBluetoothGatt.writeCharacteristic(mAlertLevelCharacteristic);
        }
    }

    /**
     * Uses write without response. The call is dropped silently when not connected or before the
     * comm write characteristic is discovered, and the boolean result of `writeCharacteristic` is
     * not checked.
     */
    public void sendCommand(byte[] data) {
        if (mBluetoothGatt != null && mCommWriteCharacteristic != null) {
            mCommWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mCommWriteCharacteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(mCommWriteCharacteristic);
        }
    }

    /**
     * Unlike `sendCommand`, the write type is left as the characteristic already has it, and
     * success is logged only when both setting the value and queueing the write return true.
     */
    public void sendTelephone(byte[] data) {
        if (mBluetoothGatt != null && mTelephoneCharacteristic != null) {
            boolean success = mTelephoneCharacteristic.setValue(data);
            if (success) {
                if (mBluetoothGatt.writeCharacteristic(mTelephoneCharacteristic)) {
                    DLog.e(TAG, "sendTelephone success");
                }
            }
        }
    }

    public void setFindMeString(String str) {
        findMeString = str;
    }

    /**
     * Show alert (dialog) and alarm
     */
    public void showAlert() {
        // The dialog comes before the alarm; if a dialog is already open, only the alarm is
        // started again and the old message stays.
        showDialog(findMeString);
        playAlarm();
    }

    /**
     * Stops only the alarm sound; an open dialog stays until the user dismisses it.
     */
    public void stopAlert() {
        stopAlarm();
    }

    private void showDialog(final CharSequence messageId) {
        // A dialog is created only when none is open, so repeated alerts leave the visible one and
        // its message unchanged.
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mContext).setMessage(messageId).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // Clearing `mDialog` after dismissing it lets the next alert create a new
                    // dialog.
                    mDialog.dismiss();
                    mDialog = null;
                }
            }).create();
            // A system window type lets the dialog appear even when `mContext` is not an Activity;
            // Android requires the system alert window permission for such windows, which from
            // API 26 are overlays.
            mDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            // Back dismisses the dialog the same way OK does; returning true consumes every key,
            // so no other key closes it.
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    if (KeyEvent.KEYCODE_BACK == keyCode) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    return true;
                }
            });
            mDialog.show();
        }
    }

    private void playAlarm() {
        DLog.e(TAG, "playAlarm");
        // Force maximum audio stream volume
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Raises the alarm stream to its maximum; `FLAG_REMOVE_SOUND_AND_VIBRATE` suppresses the
        // feedback sound and vibration of the volume change itself. Nothing plays while
        // `mRingtoneAlarm` is null, which holds until `initializeAlarm` runs and again after
        // `closeBluetoothGatt`.
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // Play the ringtone
        if (mRingtoneAlarm != null) mRingtoneAlarm.play();
    }

    private void stopAlarm() {
        DLog.e(TAG, "stopAlarm");
        if (mRingtoneAlarm != null) mRingtoneAlarm.stop();
    }

    /**
     * Loads the default alarm and notification ringtones. The alarm one is routed to
     * `STREAM_ALARM`, so the volume raised in `playAlarm` applies to it.
     */
    private void initializeAlarm(final Context context) {
        // Get Alarm Tone
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mRingtoneAlarm = RingtoneManager.getRingtone(context, alert);
        // A tone that cannot be opened comes back null, and then the alarm stays silent.
        if (mRingtoneAlarm != null) mRingtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);

        // Get Notification Tone
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mRingtoneNotification = RingtoneManager.getRingtone(context, notification);
    }

    /**
     * Requires `initializeAlarm` to have run first, since `mRingtoneNotification` is dereferenced
     * without a check.
     */
    private void playNotification() {
        DLog.e(TAG, "playNotification");
        mRingtoneNotification.play();
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indications, etc
     */


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Android delivers this on a Binder thread, not the UI thread.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            String strState = "";
            // The name only feeds the log line below; an unknown state leaves it empty.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    strState = "STATE_CONNECTED";
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    strState = "STATE_CONNECTING";
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    strState = "STATE_DISCONNECTING";
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    strState = "STATE_DISCONNECTED";
                    break;
            }
            Log.e(TAG, "status:" + status + " state:" + strState);

            // Only a successful status is taken as a real connected or disconnected event; any
            // other status is handled as a lost connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Cached characteristics are cleared before discovery starts, so
                    // `onServicesDiscovered` fills them for this peripheral only; the rest of the
                    // setup continues there.
                    resetServiceHandlers();
                    mBluetoothGatt.discoverServices();
                    isConnected = true;
                    mCallbacks.onDeviceConnected();
                    Log.e(TAG, "state connected");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // `disconnect` also closes the GATT server, but the client object stays
                    // non-null, so a later `connect` only opens a new link after
                    // `closeBluetoothGatt`.
                    disconnect();
                    // Cleared before the callback, so a listener asking isConnected hears false.
                    isConnected = false;
                    if (userDisconnectedFlag) {
                        mCallbacks.onDeviceDisconnected();
                        userDisconnectedFlag = false;
                    } else {
                        mCallbacks.onDeviceDisconnected();
                    }
                    Log.e(TAG, "state disconnected");
                }
            } else {
                isConnected = false;
                mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
                mCallbacks.onDeviceDisconnected();
                // The client is closed and dropped with what it found first, so the
                // `disconnect()` call below skips the client branch (and `stopAlarm`) and only
                // closes the GATT server; `performConnectPaul` can then open a fresh connection
                // next time.
                gatt.close();
                mBluetoothGatt = null;
                resetServiceHandlers();
                disconnect();
            }
        }

        // Starts bonding through `ClsUtils` when the device is not yet bonded; the resulting
        // `BOND_BONDED` broadcast is handled by `mBondingBroadcastReceiver`. An already bonded
        // device gets comm read notifications enabled straight away. A failure to start bonding is
        // only logged.
        public void createBondOrSetNotification(BluetoothDevice device) {

            // Bond first if needed; otherwise enable notifications on the comm read characteristic
            Log.e(TAG, "createBondOrSetNotification(A)");
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                try {
                    Log.e(TAG, "createBondOrSetNotification(B)");
                    ClsUtils.createBond(device.getClass(), device);
                } catch (Exception e) {
                    Log.e(TAG, "createBondOrSetNotification(C)");
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "createBondOrSetNotification(D)");
                setBLENotification(device, NORMAL_COMM_SERVICE_UUID, NORMAL_READ_CHAR_UUID, true);
            }
        }

        // Walks every discovered service once and caches the characteristic for each known service
        // UUID. An unknown UUID is skipped, and a known service without the expected
        // characteristic leaves that field null. The notification chain then starts with the HRM
        // characteristic, or the comm read one without it, and `onDescriptorWrite` carries it on.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    if (service.getUuid().equals(IMMEIDIATE_ALERT_SERVICE_UUID)) {
                        mAlertLevelCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
                        continue;
                    } else if (service.getUuid().equals(LINKLOSS_SERVICE_UUID)) {
                        Log.e(TAG, "Linkloss service is found!!!!!!!!!!");
                        mLinklossCharacteristic = service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
                        continue;
                    } else if (service.getUuid().equals(BATTERY_SERVICE_UUID)) {
                        Log.e(TAG, "BATTERY_SERVICE is found!!!!!!!!!!");
                        mBatteryCharacteritsic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
                        continue;
                    } else if (service.getUuid().equals(NORMAL_COMM_SERVICE_UUID)) {
                        mCommWriteCharacteristic = service.getCharacteristic(NORMAL_WRITE_CHAR_UUID);
                        continue;
                    } else if (service.getUuid().equals(TELEPHONE_SERVICE_UUID)) {
                        mTelephoneCharacteristic = service.getCharacteristic(TELEPHONE_CHAR_UUID);
                        mTelephoneReadCharacteristic = service.getCharacteristic(TELEPHONE_READ_CHAR_UUID);
                        continue;
                    } else if (service.getUuid().equals(HRM_SERVICE_UUID)) {
                        mHRMCharacteristsic = service.getCharacteristic(HRM_CHAR_UUID);
                        continue;
                    } else if (service.getUuid().equals(BIKE_SERVICE_UUID)) {
                        mBIKECharacteristsic = service.getCharacteristic(BIKE_CHAR_UUID);
                        continue;
                    } else if (service.getUuid().equals(SHOES_SERVICE_UUID)) {
                        mSHOESCharacteristsic = service.getCharacteristic(SHOES_CHAR_UUID);
                        continue;
                    } else if (service.getUuid().equals(DEVICE_INFO_SERVICE_UUID)) {
                        Log.e(TAG, "DEVICE_INFO_SERVICE_UUID(B)");
                        mModelNoCharacteristic = service.getCharacteristic(MODEL_NO_CHAR_UUID);
                        continue;
                    }
                }
                Log.e(TAG, "is first login and set ble notification!!!!");
                // Only one descriptor write may be outstanding on a `BluetoothGatt`, so only the
                // first notification is requested here, heart rate or else comm, and the next one
                // is started from its completion.
                if (mHRMCharacteristsic != null) {
                    setBLENotification(gatt.getDevice(), HRM_SERVICE_UUID, HRM_CHAR_UUID, true);
                } else {
                    setBLENotification(gatt.getDevice(), NORMAL_COMM_SERVICE_UUID, NORMAL_READ_CHAR_UUID, true);
                }
                isFirstLogin = false;
            } else {
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
            }
        }

        // Dispatches read results by UUID, or by identity for the cached model number
        // characteristic; alert level reads are accepted and not acted on.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

            Log.e(TAG, "onCharacteristicRead(A)");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                    // The first byte is widened as a signed Java byte, so 0x55 gives 85; every
                    // value from 0 to 127 comes through unchanged.
                    int batteryValue = characteristic.getValue()[0];
                    mCallbacks.onBatteryValueReceived(batteryValue);
                } else if (characteristic.getUuid().equals(ALERT_LEVEL_CHARACTERISTIC_UUID)) {

                } else if (characteristic == mModelNoCharacteristic) {
                    Log.e(TAG, "onCharacteristicRead(B)");
                    try {
                        // NUL padding is stripped, so the bytes for `AB` followed by two zero
                        // bytes give the model string `AB`.
                        String strModel = new String(characteristic.getValue(), "ASCII");
                        strModel = strModel.replace("\0", "");
                        Log.e(TAG, "onCharacteristicRead(C)" + strModel);
                        mCallbacks.onModelNoRead(strModel);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        mCallbacks.onModelNoRead("");
                    }
                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // This happens if remote device has lost bonding information and needs to be bonded again
                int bondState = gatt.getDevice().getBondState();
                // `BOND_NONE` means the phone holds no bond, so the error is raised only when the
                // phone still counts the device as bonded or bonding and the peripheral rejects
                // the read.
                if (bondState != BluetoothDevice.BOND_NONE)
                    mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
            } else {
                mCallbacks.onError(ERROR_READ_CHARACTERISTIC, status);
            }
        }

        // A completed write to the link loss alert level is what triggers enabling comm read
        // notifications; writes to other characteristics only matter when they fail.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

            Log.e(TAG, "set ble notification(AAAAAAAAA)!!!!!!!");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "set ble notification(BBBBBBB)!!!!!!!");
                // Compared by identity with the cached object, so only the instance found in the
                // latest discovery matches.
                if (characteristic == mLinklossCharacteristic) {
                    Log.e(TAG, "set ble notification(CCCCCCCCCCC)!!!!!!!");
                    setBLENotification(gatt.getDevice(), NORMAL_COMM_SERVICE_UUID, NORMAL_READ_CHAR_UUID, true);
                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // This happens if remote device has lost bonding information and needs to be bonded again or locally if no PIN code has been set
                int bondState = gatt.getDevice().getBondState();
                if (bondState != BluetoothDevice.BOND_NONE)
                    mCallbacks.onError(ERROR_AUTH_ERROR_WHILE_BONDED, status);
            } else {
                mCallbacks.onError(ERROR_WRITE_CHARACTERISTIC, status);
            }
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

            BluetoothGattCharacteristic mGattChar = descriptor.getCharacteristic();
            if (mGattChar.getUuid().equals(NORMAL_READ_CHAR_UUID)) {
            }
        }

        // Continues the notification chain one descriptor at a time. Comm read leads to HRM if
        // present, else to telephone read, else to completion. HRM leads to telephone read if
        // present, else to completion, and telephone read always completes. Completion means
        // `onServicesDiscovered(true)`. For example, a peripheral with comm and telephone but no
        // HRM goes comm, then telephone, then completion. A failed descriptor write of any kind is
        // reported as `LINK_LOSS` with its GATT status.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(NORMAL_READ_CHAR_UUID)) {
                    if (mHRMCharacteristsic != null) {//comm to HRM
                        setBLENotification(gatt.getDevice(), HRM_SERVICE_UUID, HRM_CHAR_UUID, true);
                        DLog.e(TAG, "onDescriptorWrite AAAAA");
                    } else if (mTelephoneReadCharacteristic != null) {//comm to Telephone
                        DLog.e(TAG, "onDescriptorWrite BBBBBB");
                        setBLENotification(gatt.getDevice(), TELEPHONE_SERVICE_UUID, TELEPHONE_READ_CHAR_UUID, true);
                    } else {
                        DLog.e(TAG, "onDescriptorWrite CCCCC");
                        mCallbacks.onServicesDiscovered(true);
                    }
                } else if (descriptor.getCharacteristic().getUuid().equals(HRM_CHAR_UUID)) {
                    if (mTelephoneReadCharacteristic != null) {
                        DLog.e(TAG, "onDescriptorWrite DDDDDD");
                        setBLENotification(gatt.getDevice(), TELEPHONE_SERVICE_UUID, TELEPHONE_READ_CHAR_UUID, true);
                    } else {
                        DLog.e(TAG, "onDescriptorWrite EEEEE");
                        mCallbacks.onServicesDiscovered(true);
                    }
                } else if (descriptor.getCharacteristic().getUuid().equals(TELEPHONE_READ_CHAR_UUID)) {
                    mCallbacks.onServicesDiscovered(true);
                    DLog.e(TAG, "onDescriptorWrite FFFFF");
                } else if (descriptor.getCharacteristic().getUuid().equals(BIKE_CHAR_UUID)) {

                } else if (descriptor.getCharacteristic().getUuid().equals(SHOES_CHAR_UUID)) {

                }
            } else {
                mCallbacks.onError("LINK_LOSS", status);
            }
        }

        // Routes each notification to a callback by characteristic UUID; notifications from any
        // other characteristic are dropped.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            byte[] b;
            if (characteristic.getUuid().equals(NORMAL_READ_CHAR_UUID)) {
                b = characteristic.getValue();
                mCallbacks.onNormalCommRead(b);
            } else if (characteristic.getUuid().equals(HRM_CHAR_UUID)) {
                byte[] data = characteristic.getValue();
                // The hex string is built only for the log line. For bytes 0x16 and 0x48 it reads
                // `16 48 ` with length 2; a negative byte such as 0xB4 still prints as `B4`
                // because `Formatter` treats a `Byte` argument as unsigned for `%X`.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                mCallbacks.onHRMCommRead(data);
                Log.d(TAG, "Received heart rate: " + stringBuilder.toString() + "--" + data.length);
            } else if (characteristic.getUuid().equals(TELEPHONE_READ_CHAR_UUID)) {
                byte[] data = characteristic.getValue();
                mCallbacks.onActivityDataRead(data);
            } else if (characteristic.getUuid().equals(BIKE_CHAR_UUID)) {
                byte[] data = characteristic.getValue();
                // Same hex dump as the heart-rate branch, used only for logging.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                mCallbacks.onBIKECommRead(data);
                Log.d(TAG, "Received bike: " + stringBuilder.toString() + "--" + data.length);
            } else if (characteristic.getUuid().equals(SHOES_CHAR_UUID)) {
                byte[] data = characteristic.getValue();
                // Same hex dump again, used only for logging.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                mCallbacks.onSHOESCommRead(data);
                Log.d(TAG, "Received shoes: " + stringBuilder.toString() + "--" + data.length);
            }
        }
    };

    /**
     * Callbacks for the local GATT server opened in `openGattServer`; only characteristic write
     * requests lead to any action.
     */
    BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
        }

        @Override
        public void onServiceAdded(final int status, BluetoothGattService service) {
            DLog.e(TAG, "[Proximity Server] onServiceAdded " + service.getUuid());
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        }

        // A write whose first byte is non-zero raises the find-me alert, and zero stops the alarm.
        // A value of {2} shows the dialog and plays the alarm, while {0} only stops the sound and
        // leaves any dialog open.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, final byte[] value) {
            // Handler is used here because method onCharacteristicWriteRequest is not called in UI thread
            final int receivedValue = value[0];
            // Posting moves the dialog and alarm onto the thread whose `Looper` the handler was
            // bound to, instead of the Binder thread that delivers the request.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (receivedValue != 0) {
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

        // Created with the no-argument constructor while this manager is being constructed, so it
        // binds to that thread's `Looper`, and that thread must have one.
        Handler handler = new Handler();
    };


    /**
     * Opens the server only once. While `mBluetoothGattServer` stays non-null, a later call skips
     * both the server and `performConnectPaul`; `disconnect` and `closeBluetoothGatt` reset it by
     * closing the server.
     */
    private void openGattServer(Context context, BluetoothManager bluetoothManager) {
        Log.e(TAG, "openGattServer(A)");
        if (mBluetoothGattServer == null) {
            Log.e(TAG, "openGattServer(B)");
            mBluetoothGattServer = bluetoothManager.openGattServer(context, mGattServerCallbacks);
            performConnectPaul();
        }
    }

    BluetoothDevice mDeviceToConnect;

    /**
     * Starts the client connection only when none exists and a device is pending. `autoConnect` is
     * false, so Android makes one direct attempt rather than waiting for the device in the
     * background; the outcome arrives in `onConnectionStateChange`.
     */
    private void performConnectPaul() {

        DLog.e(TAG, "mBluetoothGatt: " + mBluetoothGatt);
        DLog.e(TAG, "mDeviceToConnect: " + mDeviceToConnect);

        if (mBluetoothGatt == null && mDeviceToConnect != null) {
            Log.e(TAG, "performConnectPaul(B)");
            mBluetoothGatt = mDeviceToConnect.connectGatt(mContext, false, mGattCallback);
            mDeviceToConnect = null;
        }
    }

    /**
     * Services are cleared before the server is closed, and resetting the field to null lets
     * `openGattServer` open a new server on the next `connect`.
     */
    private void closeGattServer() {

        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.clearServices();
            mBluetoothGattServer.close();
            mBluetoothGattServer = null;
            DLog.e(TAG, "closeGattServer!!!!");
        }
    }

    /**
     * Final teardown, the local GATT server and the cached characteristics included. Afterwards
     * `mCallbacks` and both ringtones are null, so `setGattCallbacks` must be called again before
     * the next `connect`.
     */
    public void closeBluetoothGatt() {

        Log.e(TAG, "closeBluetoothGatt");

        try {
            // Both receivers are unregistered together. An exception, such as the one
            // `unregisterReceiver` throws for a receiver that is not registered, is swallowed so
            // the GATT close below still runs.
            if (mContext != null && mBondingBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBondingBroadcastReceiver);
                mContext.unregisterReceiver(mBluetoothAdapterReceiver);
            }
        } catch (Exception e) {
        }
        if (mBluetoothGatt != null) {
            // `close` releases the client entirely; `disconnect` alone keeps the object, which
            // stops `performConnectPaul` from opening a new connection.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            resetServiceHandlers();
        }
        closeGattServer();
        mCallbacks = null;

        mRingtoneAlarm = null;
        mRingtoneNotification = null;

    }

    /**
     * Reacts to bond state broadcasts for the connected device only. A move from `BOND_NONE` to
     * `BOND_BONDING` reports `onBondingRequired`. Reaching `BOND_BONDED` enables comm read
     * notifications when the link loss service was found, then reports `onBonded`. Missing extras
     * read as -1 and match no case.
     */
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            Log.e(TAG, "receive broadcast !!!!!!!!" + bondState);
            // Only the device of an open connection counts; without one the broadcast is ignored.
            if (mBluetoothGatt != null && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                DLog.e(TAG, "Bond state changed for: " + device.getName() + " new state: " + bondState + " previous: " + previousBondState);
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        if (previousBondState == BluetoothDevice.BOND_NONE) {
                            mCallbacks.onBondingRequired();
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        if (mLinklossCharacteristic != null) {
                            setBLENotification(device, NORMAL_COMM_SERVICE_UUID, NORMAL_READ_CHAR_UUID, true);
                        }
                        mCallbacks.onBonded();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Only logs adapter power transitions; connection state is left to the GATT callbacks.
     */
    private BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int action = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (action) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e(TAG, "Turning Bluetooth on...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e(TAG, "Turning Bluetooth off...");
                        break;
                }
            }
        }

    };

    /**
     * Starts a fresh discovery without resetting anything first, so `onServicesDiscovered`
     * overwrites cached characteristics only for services it finds again, then restarts the
     * notification chain.
     */
    public void discoverServices() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.discoverServices();
    }

    /**
     * When a connection exists, this requests a disconnect and stops the alarm; the GATT server is
     * always closed. The client object is kept, so the `DISCONNECTED` event still reaches
     * `mGattCallback`. That handler calls `disconnect` again, and the second `closeGattServer`
     * does nothing because the server is already null.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            userDisconnectedFlag = true;
            mBluetoothGatt.disconnect();
            stopAlarm();
        }
        closeGattServer();
    }
}
