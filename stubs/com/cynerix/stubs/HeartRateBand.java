package com.cynerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a heart-rate band: a plain simulated BLE peripheral on Robolectric's Bluetooth
 * shadows. While in range it advertises to every running scan once a second; it accepts a GATT
 * connection, offers the heart-rate service (0x180D) with its measurement characteristic (0x2A37)
 * and CCC descriptor, and once notifications are on it sends the rates its caller gives it. It can
 * refuse the connection or stay silent, so the app's error paths can be run. Events reach the app
 * on the main looper, as the Bluetooth stack delivers them apart from the app's own calls.
 */
public class HeartRateBand {
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The status a refused connection reports. */
    public static final int GATT_ERROR = 133;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean inRange;
    private boolean refuse;
    private boolean notifying;

    public HeartRateBand(String address, String name) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        measurement = new BluetoothGattCharacteristic(HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service = new BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(measurement);
    }

    /** The phone's adapter, switched on. */
    public static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Starts advertising: every running scan hears of the band within a second. */
    public void comeInRange() {
        inRange = true;
        handler.post(advertise);
    }

    public void goOutOfRange() {
        inRange = false;
        handler.removeCallbacks(advertise);
    }

    /** Every later connection attempt fails with GATT_ERROR. */
    public void refuseConnections() {
        refuse = true;
    }

    public boolean isNotifying() {
        return notifying;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner != null) {
                ScanResult result = new ScanResult(device, null, -60, System.nanoTime());
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            if (inRange) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** The app opened a GATT connection to the band. */
    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(measurement);
        handler.post(() -> {
            if (refuse) {
                appCallback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** Sends one heart-rate measurement: flags 0 (8-bit rate), then the rate. */
    public void sendHeartRate(int bpm) {
        if (!notifying) {
            return;
        }
        measurement.setValue(new byte[]{0, (byte) bpm});
        relay().onCharacteristicChanged(gatt, measurement);
    }

    /** Drops the link as a band out of range does. */
    public void loseLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private BluetoothGattCallback relay() {
        return shadowOf(gatt).getGattCallback();
    }

    /** Hands each event to the app's callback on the main looper and keeps track of the CCC. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> appCallback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> appCallback.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == measurement) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            handler.post(() -> appCallback.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                characteristic.setValue(value);
                appCallback.onCharacteristicChanged(g, characteristic);
            });
        }
    }
}
