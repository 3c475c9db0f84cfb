/*
 * Callbacks of the band's client for link state, service discovery, bonding and errors, battery
 * and model-number reads, and the raw bytes each comm characteristic notifies; DeviceManagerByHrm
 * implements them, and DeviceManager does through BluetoothClientManagerCallbacks.
 */
package com.cynerix.goup.bluetooth.byhrm;

/**
 * Events of BluetoothClientManagerByHrm: the band's link, its services and its notifications.
 */
public interface BluetoothClientManagerCallbacksByHrm {
    void onDeviceConnected();
    void onDeviceDisconnected();
    void onServicesDiscovered(boolean success);
    void onBondingRequired();
    void onBonded();
    void onError(String message, int errorCode);
    void onBatteryValueReceived(int value);
    void onModelNoRead(String model);
    void onNormalCommRead(byte[] data);
    void onHRMCommRead(byte[] data);
    void onActivityDataRead(byte[] data);
    void onBIKECommRead(byte[] data);
    void onSHOESCommRead(byte[] data);
}
