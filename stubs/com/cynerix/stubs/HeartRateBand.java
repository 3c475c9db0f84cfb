package com.cynerix.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Stand-in for a heart-rate band: a plain simulated peripheral (see Peripheral) that offers the
 * heart-rate service (0x180D) with its measurement characteristic (0x2A37) and CCC descriptor and,
 * once notifications are on, sends the rates its caller gives it. One that is never given a rate
 * stays silent.
 */
public class HeartRateBand extends Peripheral {
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    public HeartRateBand(String address, String name) {
        super(address, name);
        addService(HEART_RATE_SERVICE, new UUID[]{HEART_RATE_MEASUREMENT}, new int[]{BluetoothGattCharacteristic.PROPERTY_NOTIFY});
    }

    public boolean isNotifying() {
        return isNotifying(HEART_RATE_MEASUREMENT);
    }

    /** Sends one heart-rate measurement: flags 0 (8-bit rate), then the rate. */
    public void sendHeartRate(int bpm) {
        notify(HEART_RATE_MEASUREMENT, new byte[]{0, (byte) bpm});
    }
}
