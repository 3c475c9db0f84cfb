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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in base of the simulated BLE peripherals (the band, the watch) on Robolectric's Bluetooth
 * shadows. While in range it advertises to every running scan once a second; it accepts a GATT
 * connection, offers its services, keeps track of the notifications the app turns on, hands the
 * app's writes to onWrite and sends notifications. It can refuse the connection. Events reach the
 * app on the main looper, apart from the app's own calls, as the Bluetooth stack delivers them.
 */
public abstract class Peripheral {
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The status a refused connection reports. */
    public static final int GATT_ERROR = 133;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private final Set<UUID> notifying = new HashSet<UUID>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean inRange;
    private boolean refuse;

    protected Peripheral(String address, String name) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** The phone's adapter, switched on. */
    public static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A service with characteristics of the given properties; a notifying one gets its CCC. */
    protected BluetoothGattService addService(UUID uuid, UUID[] characteristics, int[] properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristics[i], properties[i],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties[i] & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        services.add(service);
        return service;
    }

    protected BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Starts advertising: every running scan hears of the peripheral within a second. */
    public void comeInRange() {
        inRange = true;
        handler.post(advertise);
    }

    /** Every later connection attempt fails with GATT_ERROR. */
    public void refuseConnections() {
        refuse = true;
    }

    public boolean isNotifying(UUID characteristic) {
        return notifying.contains(characteristic);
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

    /** The app opened a GATT connection. */
    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        notifying.clear();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        handler.post(() -> {
            if (refuse) {
                appCallback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** Sends a notification, when the app has turned that characteristic's on. */
    protected void notify(UUID uuid, byte[] value) {
        if (!notifying.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** Drops the link and stops advertising, as a peripheral out of range does. */
    public void loseLink() {
        inRange = false;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** What the app wrote to one of the peripheral's characteristics. */
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    /** Hands each event to the app's callback on the main looper and reads the app's writes. */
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
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            handler.post(() -> appCallback.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> appCallback.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                appCallback.onCharacteristicWrite(g, characteristic, status);
                onWrite(characteristic.getUuid(), value);
            });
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
