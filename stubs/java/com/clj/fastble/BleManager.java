// Stand-in for the FastBle library (com.clj.fastble), which no registry here serves: the members
// this app calls, doing their work on Android's Bluetooth API (BluetoothLeScanner, BluetoothGatt).
// Callbacks reach the app on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int reConnectCount;
    /** Connections by MAC, from connect until they fail or close. */
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Takes the adapter of app and starts with no connection. */
    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        handler = new Handler(Looper.getMainLooper());
        connections.clear();
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** How many times a failed connect is tried again before onConnectFail. */
    public BleManager setReConnectCount(int count) {
        reConnectCount = count;
        return this;
    }

    public void scan(BleScanCallback callback) {
        new Scan() {
            @Override
            void onStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            boolean onFound(BleDevice device) {
                callback.onLeScan(device);
                callback.onScanning(device);
                return false;
            }

            @Override
            void onFinished() {
                callback.onScanFinished(new ArrayList<>(found.values()));
            }
        }.start();
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        new Scan() {
            BleDevice first;

            @Override
            void onStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            boolean onFound(BleDevice device) {
                first = device;
                callback.onScanning(device);
                return true;
            }

            @Override
            void onFinished() {
                callback.onScanFinished(first);
                if (first != null) {
                    connect(first, callback);
                }
            }
        }.start();
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(adapter.getRemoteDevice(mac), null), callback);
    }

    /**
     * FastBle reports onConnectFail at once when Bluetooth is off or the device is null. This stub
     * goes on to connectGatt without either check.
     */
    public void connect(BleDevice device, BleGattCallback callback) {
        Connection connection = new Connection(device, callback);
        connections.put(device.getMac(), connection);
        callback.onStartConnect();
        connection.connect();
    }

    public boolean isConnected(BleDevice device) {
        return connected(device) != null;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.connected) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    public void disconnect(BleDevice device) {
        Connection connection = device == null ? null : connections.get(device.getMac());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    /** Closes every connection and forgets it. */
    public void destroy() {
        for (Connection connection : connections.values()) {
            connection.gatt.close();
        }
        connections.clear();
    }

    /** Turns on the notifications of a characteristic by its client configuration descriptor. */
    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connected(device);
        BluetoothGattCharacteristic characteristic =
                connection == null ? null : connection.characteristic(serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify unavailable: " + notifyUuid));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        connection.pendingNotify = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.pendingNotify = null;
            callback.onNotifyFailure(new BleException("descriptor write failed: " + notifyUuid));
        }
    }

    /** Writes data whole, with a response from the device; split is not done by this stand-in. */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, boolean split,
                      BleWriteCallback callback) {
        Connection connection = connected(device);
        BluetoothGattCharacteristic characteristic =
                connection == null ? null : connection.characteristic(serviceUuid, writeUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("write unavailable: " + writeUuid));
            return;
        }
        // No timeout is armed here. FastBle fails the write with a timeout if the device does not
        // answer within its operate time, while this stub keeps pendingWrite until
        // onCharacteristicWrite arrives.
        connection.pendingWrite = callback;
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.pendingWrite = null;
            callback.onWriteFailure(new BleException("write failed: " + writeUuid));
        }
    }

    /**
     * FastBle rejects an mtu above 512 or below 23 through onSetMTUFailure before asking; this
     * stub passes any value to requestMtu.
     */
    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connected(device);
        if (connection != null) {
            connection.pendingMtu = callback;
        }
        if (connection == null || !connection.gatt.requestMtu(mtu)) {
            callback.onSetMTUFailure(new BleException("mtu request failed"));
        }
    }

    private Connection connected(BleDevice device) {
        Connection connection = device == null ? null : connections.get(device.getMac());
        return connection != null && connection.connected ? connection : null;
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /** One scan under the scan rule; it ends when onFound says so, or at the rule's timeout. */
    private abstract class Scan extends ScanCallback implements Runnable {
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        private BluetoothLeScanner scanner;
        private boolean stopped;

        abstract void onStarted(boolean success);

        abstract boolean onFound(BleDevice device);

        abstract void onFinished();

        void start() {
            scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
            onStarted(scanner != null);
            if (scanner != null) {
                handler.postDelayed(this, scanRule.getScanTimeOut());
                scanner.startScan(scanRule.getScanFilters(), new ScanSettings.Builder().build(), this);
            }
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            stopped = true;
            handler.removeCallbacks(this);
            scanner.stopScan(this);
            onFinished();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            String name = record != null && record.getDeviceName() != null
                    ? record.getDeviceName() : result.getDevice().getName();
            String mac = result.getDevice().getAddress();
            if (stopped || found.containsKey(mac) || !scanRule.matchesName(name)) {
                return;
            }
            BleDevice device = new BleDevice(result.getDevice(), name);
            found.put(mac, device);
            if (onFound(device)) {
                run();
            }
        }
    }

    /** The GATT link to one device and the callbacks waiting on it. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;
        BleNotifyCallback pendingNotify;
        BleWriteCallback pendingWrite;
        BleMtuChangedCallback pendingMtu;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this);
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        /** Closes the link; tries again while retries are left, else reports the failure. */
        void fail(BluetoothGatt gatt, int status) {
            gatt.close();
            // A retry connects again at once, where FastBle first waits its retry interval, five
            // seconds unless set otherwise.
            if (retries++ < reConnectCount) {
                connect();
                return;
            }
            connections.remove(device.getMac(), this);
            onMain(() -> callback.onConnectFail(device, new BleException("connect failed, status " + status)));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    fail(gatt, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected) {
                    fail(gatt, status);
                    return;
                }
                connected = false;
                gatt.close();
                connections.remove(device.getMac(), this);
                onMain(() -> callback.onDisConnected(activeDisconnect, device, gatt, status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(gatt, status);
                return;
            }
            connected = true;
            onMain(() -> callback.onConnectSuccess(device, gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = pendingNotify;
            pendingNotify = null;
            if (notify != null) {
                onMain(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notify.onNotifySuccess();
                    } else {
                        notify.onNotifyFailure(new BleException("descriptor write status " + status));
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notify = notifyCallbacks.get(characteristic.getUuid());
            if (notify != null) {
                onMain(() -> notify.onCharacteristicChanged(value));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback write = pendingWrite;
            pendingWrite = null;
            if (write != null) {
                onMain(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // This always reports packet 1 of 1 with the whole value, where FastBle's
                        // split write reports each packet's index and the total.
                        write.onWriteSuccess(1, 1, characteristic.getValue());
                    } else {
                        write.onWriteFailure(new BleException("write status " + status));
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback mtuCallback = pendingMtu;
            pendingMtu = null;
            if (mtuCallback != null) {
                onMain(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mtuCallback.onMtuChanged(mtu);
                    } else {
                        mtuCallback.onSetMTUFailure(new BleException("mtu status " + status));
                    }
                });
            }
        }
    }
}
