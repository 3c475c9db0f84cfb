/*
 * Callback base class for device and Bluetooth events. Every method has an empty body, so a
 * subclass overrides only the events it cares about and the rest do nothing when called. The
 * callbacks cover discovery and connection, data and settings sync, firmware upgrade, heart-rate
 * monitoring, exercise control, sensor data as byte arrays, location and speed updates, and camera
 * triggers. Because this is a class rather than an interface, a subclass cannot also extend
 * another class.
 */
package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;

import com.cynerix.goup.ble.BLEService;

public class DeviceManagerListener {
    public void onDeviceDiscover(boolean success, BluetoothDevice device){}
    public void onDeviceConnect(boolean success, BluetoothDevice device){}
    public void onDeviceLink(boolean success, BluetoothDevice device){}
    public void onDeviceTimeout(){}
    public void onDataSync(boolean success){}
    public void onDataDelete(boolean success){}
    public void onSettingsSync(boolean success){}
    public void onAllSettingsGet(boolean success){}
    public void onBatteryLevelUpdate(int level){}
    public void onCalibrationSync(boolean success){}
    public void onStrideSucessSet(boolean success){}
    public void onServiceConnect(){}
    public void onServiceDisconnect(){}
    public void onDeviceConected(String address){}
    /**
     * Two overloads share this name. A subclass that overrides only one still gets the empty body
     * when the other is called.
     */
    public void onDeviceDisconected(){}
    public void onDeviceDisconected(String originCommand){}
    public void onDeviceUnlink(boolean success){}
    public void onDevicePairError(){}
    public void onLinklossOccur(){}
    public void onServiceDiscover(boolean success){}
    public void onCaloriesSync(boolean success){}
    public void onUsernameSync(boolean success){}
    public void onBleVersionUpdate(String bleVersion){}
    public void onRequestUpgrade(boolean success){}
    public void onUpgradeTimeout(){}
    public void onEndUpgrade(boolean success){}
    public void onSendUpgrade(){}
    public void onStartHeartRateMonitor(boolean success){}
    public void onStopHeartRateMonitor(boolean success){}
    public void onDeviceBusy(){}
    public void onGetSettings0(boolean success){}
    public void onGetSettings1(boolean success){}
    public void onGetSettings2(boolean success){}
    public void onSetSettings0(boolean success){}
    public void onSetSettings1(boolean success){}
    public void onSetSettings2(boolean success){}
    public void onStartExercise(boolean success){}
    public void onStopExercise(boolean success){}
    public void onSaveExercise(boolean success){}
    public void onGpsGetBasic(boolean success){}
    public void onGpsGetFile(boolean success){}
    public void onGetTrackRecord(boolean success){}
    /**
     * The four data callbacks pass a device and a byte array. The default ignores both, so any
     * parsing belongs to the overriding subclass.
     */
    public void onUpdateHRM(boolean success, BluetoothDevice deviceModel, byte[] data){}
    public void onUpdateHRMByHrm(boolean success, BluetoothDevice deviceModel, byte[] data){}
    public void onUpdateBIKE(boolean success, BluetoothDevice deviceModel, byte[] data){}
    public void onUpdateSHOES(boolean success, BluetoothDevice deviceModel, byte[] data){}
    public void onSendVibration(boolean result){}
    public void onSetReminder(boolean success){}
    public void onSetEvent(boolean success){}
    public void onHeartRateSettingsSync(boolean success){}
    /**
     * Coordinates arrive as two doubles, latitude first; the default drops them.
     */
    public void onGPSUpdated(double latitude, double longitute){}
    public void onSpeedUpdated(double spd){}
    public void onSetWeather(boolean success){}
    public void onAltiSettingsGet(boolean success){}
    public void onAltiSettingsSend(boolean success){}
    public void onStatesUpdate(){}
    public void onUpdateMessage(BLEService.Command command){}
    public void onReceiveTakePicture(){}
    public void onOpenCamera(){}
    public void onCloseCamera(){}
}
