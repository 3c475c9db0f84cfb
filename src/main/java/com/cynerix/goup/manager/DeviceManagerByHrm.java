package com.cynerix.goup.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cynerix.goup.bluetooth.byhrm.BluetoothClientManagerByHrm;
import com.cynerix.goup.bluetooth.byhrm.BluetoothClientManagerCallbacksByHrm;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The heart-rate band: finds bands by a BLE scan, connects one through BluetoothClientManagerByHrm,
 * links its heart-rate data and tells the listener of each event.
 */
public class DeviceManagerByHrm implements BluetoothClientManagerCallbacksByHrm {
    public static final String TAG = "DeviceManagerByHrm";
    /** How long a scan runs before it stops by itself. */
    public static final long SCAN_PERIOD_MS = 10000;
    /** How long makeDataLink waits for the first heart-rate packet. */
    public static final long LINK_TIMEOUT_MS = 10000;

    private static DeviceManagerByHrm instance;

    /** The last heart rate the band sent, in bpm. */
    public int heartRate;
    /** Each found band's name by its address. */
    public Map<String, String> deviceNameValues = new HashMap<String, String>();

    protected Context context;
    protected DeviceManagerListener listener;
    protected BluetoothDevice device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    private BluetoothClientManagerByHrm client;
    private boolean scanning;
    private boolean linking;

    public static synchronized DeviceManagerByHrm getInstance() {
        if (instance == null) {
            instance = new DeviceManagerByHrm();
        }
        return instance;
    }

    public void setUp(Context context) {
        this.context = context;
    }

    public void setListener(DeviceManagerListener listener) {
        this.listener = listener;
    }

    protected DeviceManagerListener listener() {
        return listener != null ? listener : new DeviceManagerListener();
    }

    protected BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice found = result.getDevice();
            String address = found.getAddress();
            if (address == null || deviceNameValues.containsKey(address)) {
                return;
            }
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) {
                name = found.getName();
            }
            deviceNameValues.put(address, name != null ? name : address);
            deviceList.add(found);
            DLog.e(TAG, "found " + address + " " + deviceNameValues.get(address));
            listener().onDeviceDiscover(true, found);
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopDiscover();
            listener().onDeviceDiscover(false, null);
        }
    };

    private final Runnable scanEndRunnable = new Runnable() {
        @Override
        public void run() {
            stopDiscover();
            if (deviceList.isEmpty()) {
                listener().onDeviceDiscover(false, null);
            }
        }
    };

    /**
     * Starts a scan that forgets the bands found before; with onlyNew, a band already known keeps
     * its place and is not reported again. A link still waiting from before is dropped.
     */
    public void discoverAll(boolean onlyNew) {
        handler.removeCallbacks(linkTimeoutRunnable);
        linking = false;
        if (!onlyNew) {
            deviceList.clear();
            deviceNameValues.clear();
        }
        BluetoothLeScanner scanner = isBluetoothEnabled() ? getAdapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            listener().onDeviceDiscover(false, null);
            return;
        }
        scanning = true;
        scanner.startScan(scanCallback);
        handler.postDelayed(scanEndRunnable, SCAN_PERIOD_MS);
    }

    public void stopDiscover() {
        handler.removeCallbacks(scanEndRunnable);
        if (scanning) {
            scanning = false;
            BluetoothLeScanner scanner = isBluetoothEnabled() ? getAdapter().getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    public void connectDevice(BluetoothDevice device) {
        stopDiscover();
        if (client != null) {
            client.closeBluetoothGatt();
        }
        this.device = device;
        client = new BluetoothClientManagerByHrm(context);
        client.setGattCallbacks(this);
        client.connect(context, device);
    }

    public boolean isConnected() {
        return client != null && client.isConnected(device);
    }

    /** The band connected last, or null. */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Waits for the band's first heart-rate packet, whose notifications the client turned on with
     * the services: onDeviceLink when it comes, onDeviceTimeout when none comes within
     * LINK_TIMEOUT_MS.
     */
    public void makeDataLink() {
        linking = true;
        handler.removeCallbacks(linkTimeoutRunnable);
        handler.postDelayed(linkTimeoutRunnable, LINK_TIMEOUT_MS);
    }

    private final Runnable linkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            linking = false;
            listener().onDeviceTimeout();
        }
    };

    @Override
    public void onDeviceConnected() {
        ConnectionManager.getInstance().setCurrentDevice(context, device.getAddress());
        listener().onDeviceConnect(true, device);
    }

    /** A link still pending runs on to its timeout, as a silent band's does. */
    @Override
    public void onDeviceDisconnected() {
        Session.getInstance().hasHrm = false;
        listener().onDeviceDisconected();
    }

    @Override
    public void onServicesDiscovered(boolean success) {
        listener().onServiceDiscover(success);
        if (success) {
            makeDataLink();
        }
    }

    @Override
    public void onBondingRequired() {
        DLog.e(TAG, "bonding required");
    }

    @Override
    public void onBonded() {
        DLog.e(TAG, "bonded");
    }

    /** Link loss, a lost bond, a refused connection and a failed discovery each have their event. */
    @Override
    public void onError(String message, int errorCode) {
        DLog.e(TAG, "onError " + message + " " + errorCode);
        if ("LINK_LOSS".equals(message)) {
            listener().onLinklossOccur();
        } else if (message.startsWith("Phone has lost bonding")) {
            listener().onDevicePairError();
        } else if (message.startsWith("Error on connection state")) {
            listener().onDeviceConnect(false, device);
        } else if (message.startsWith("Error on discovering")) {
            listener().onServiceDiscover(false);
        }
    }

    @Override
    public void onBatteryValueReceived(int value) {
        listener().onBatteryLevelUpdate(value);
    }

    @Override
    public void onModelNoRead(String model) {
    }

    @Override
    public void onNormalCommRead(byte[] data) {
    }

    /** A heart-rate measurement: flags in byte 0, the rate in byte 1. */
    @Override
    public void onHRMCommRead(byte[] data) {
        if (data.length < 2) {
            return;
        }
        heartRate = data[1] & 0xff;
        if (linking) {
            linking = false;
            handler.removeCallbacks(linkTimeoutRunnable);
            Session.getInstance().hasHrm = true;
            listener().onDeviceLink(true, device);
        }
        listener().onUpdateHRM(true, device, data);
    }

    @Override
    public void onActivityDataRead(byte[] data) {
    }

    @Override
    public void onBIKECommRead(byte[] data) {
        listener().onUpdateBIKE(true, device, data);
    }

    @Override
    public void onSHOESCommRead(byte[] data) {
        listener().onUpdateSHOES(true, device, data);
    }
}
