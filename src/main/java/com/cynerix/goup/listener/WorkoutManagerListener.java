package com.cynerix.goup.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Callback adapter of WorkoutManager; a subclass overrides only the events it needs.
 */
public class WorkoutManagerListener {
    public void onUpdateHRM(boolean success, BluetoothDevice device, byte[] data) {}
    public void onStop() {}
    public void onSavedData(boolean success) {}
}
