package com.cynerix.goup.bluetooth;

import com.cynerix.goup.bluetooth.byhrm.BluetoothClientManagerCallbacksByHrm;

/**
 * Events of BluetoothClientManager: those of the band's client and the watch's camera key.
 */
public interface BluetoothClientManagerCallbacks extends BluetoothClientManagerCallbacksByHrm {
    void onCameraCommRead(byte[] data);
}
