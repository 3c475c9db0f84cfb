package com.cynerix.goup.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Remembers the band connected last, across restarts, and connects it again when a scan finds it.
 */
public class ConnectionManager {
    private static final String PREFERENCES = "ConnectionManager";
    private static final String KEY_ADDRESS = "currentDeviceAddress";
    private static ConnectionManager instance;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void setCurrentDevice(Context context, String address) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_ADDRESS, address).commit();
    }

    private String getCurrentDeviceAddress() {
        DeviceManagerByHrm manager = DeviceManagerByHrm.getInstance();
        return manager.context == null ? null : manager.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ADDRESS, null);
    }

    /** Whether the band connected last is connected now. */
    public boolean isCurrentDeivceConnected() {
        DeviceManagerByHrm manager = DeviceManagerByHrm.getInstance();
        String address = getCurrentDeviceAddress();
        return address != null && manager.isConnected() && address.equals(manager.getDevice().getAddress());
    }

    /** Connects a found band that is the one connected last; returns whether it did. */
    public boolean connectIfMatchCurrentUser() {
        String address = getCurrentDeviceAddress();
        if (address == null) {
            return false;
        }
        for (BluetoothDevice device : DeviceManagerByHrm.getInstance().getDeviceList()) {
            if (address.equals(device.getAddress())) {
                DeviceManagerByHrm.getInstance().connectDevice(device);
                return true;
            }
        }
        return false;
    }
}
