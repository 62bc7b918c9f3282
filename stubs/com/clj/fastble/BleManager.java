/*
 * Stand-in for FastBle (com.clj.fastble), which no registry serves: the members the BLE service
 * calls, over android.bluetooth. Callbacks arrive on the main thread, as FastBle delivers them,
 * but for a write's, which the writing thread gets once the write is answered.
 */
package com.clj.fastble;

import android.app.Application;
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
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleManager {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private ScanCallback scanCallback;
    private Runnable scanFinish;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The argument is ignored and nothing changes, whereas FastBle turns its own logging on or off
     * with it.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void destroy() {
        cancelScan();
        for (Link link : links.values()) {
            link.gatt.close();
        }
        links.clear();
    }

    public boolean isSupportBle() {
        return context != null && adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                        ? result.getScanRecord().getDeviceName() : device.getName();
                if (!scanRule.accepts(name)) {
                    return;
                }
                for (BleDevice known : found) {
                    if (known.getMac().equals(device.getAddress())) {
                        return;
                    }
                }
                BleDevice bleDevice = new BleDevice(device);
                found.add(bleDevice);
                mainHandler.post(() -> callback.onScanning(bleDevice));
            }
        };
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        scanFinish = () -> {
            scanner.stopScan(scanCallback);
            scanCallback = null;
            scanFinish = null;
            callback.onScanFinished(found);
        };
        mainHandler.postDelayed(scanFinish, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanFinish != null) {
            mainHandler.removeCallbacks(scanFinish);
            scanFinish.run();
        }
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BleDevice bleDevice = new BleDevice(adapter.getRemoteDevice(mac));
        callback.onStartConnect();
        Link link = new Link(bleDevice, callback);
        link.gatt = bleDevice.getDevice().connectGatt(context, false, link);
        mainHandler.postDelayed(link.overTime, connectOverTime);
        return link.gatt;
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Link link = link(bleDevice);
        if (link == null) {
            callback.onSetMTUFailure(new OtherException("no link to the device"));
            return;
        }
        link.mtuCallback = callback;
        if (!link.gatt.requestMtu(mtu)) {
            link.mtuCallback = null;
            callback.onSetMTUFailure(new OtherException("the MTU request was not sent"));
        }
    }

    /**
     * The write goes out on the caller's thread, which waits for its answer.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
                      BleWriteCallback callback) {
        Link link = link(bleDevice);
        if (link == null) {
            callback.onWriteFailure(new OtherException("no link to the device"));
            return;
        }
        // split is ignored: the whole array goes out as one characteristic write, so success
        // always reports packet 1 of 1. FastBle, with split on, sends data longer than 20 bytes as
        // 20-byte packets and reports each packet as it is written.
        link.write(uuidService, uuidWrite, data, callback);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Link link = link(bleDevice);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(uuidService, uuidNotify);
        if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new OtherException("notifications could not be turned on for the characteristic"));
            return;
        }
        link.notifyCallbacks.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            link.gatt.writeDescriptor(descriptor);
        }
        mainHandler.post(callback::onNotifySuccess);
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = link(bleDevice);
        if (link != null) {
            link.active = true;
            link.gatt.disconnect();
            link.gatt.close();
            links.remove(bleDevice.getMac());
        }
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Link link : links.values()) {
            devices.add(link.bleDevice);
        }
        return devices;
    }

    private Link link(BleDevice bleDevice) {
        return bleDevice == null ? null : links.get(bleDevice.getMac());
    }

    private class Link extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        final Semaphore written = new Semaphore(0);
        BluetoothGatt gatt;
        BleMtuChangedCallback mtuCallback;
        volatile int writeStatus;
        boolean connected;
        boolean active;
        final Runnable overTime = () -> {
            if (!connected) {
                gatt.close();
                Link.this.callback.onConnectFail(Link.this.bleDevice, new BleException(BleException.ERROR_CODE_TIMEOUT, "no answer in time"));
            }
        };

        Link(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        void write(String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
            BluetoothGattCharacteristic characteristic = characteristic(uuidService, uuidWrite);
            if (characteristic == null) {
                callback.onWriteFailure(new OtherException("the link has no such characteristic"));
                return;
            }
            written.drainPermits();
            characteristic.setValue(data);
            try {
                if (!gatt.writeCharacteristic(characteristic)) {
                    callback.onWriteFailure(new OtherException("the write was not sent"));
                } else if (!written.tryAcquire(operateTimeout, TimeUnit.MILLISECONDS)) {
                    callback.onWriteFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "no answer in time"));
                } else if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                    callback.onWriteSuccess(1, 1, data);
                } else {
                    callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "GATT status " + writeStatus));
                }
            } catch (InterruptedException e) {
                callback.onWriteFailure(new OtherException("the write was interrupted"));
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mainHandler.removeCallbacks(overTime);
                if (connected) {
                    connected = false;
                    links.remove(bleDevice.getMac());
                    mainHandler.post(() -> callback.onDisConnected(active, bleDevice, gatt, status));
                } else {
                    mainHandler.post(() -> callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_GATT, "the connection failed with GATT status " + status)));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.removeCallbacks(overTime);
            connected = true;
            links.put(bleDevice.getMac(), this);
            mainHandler.post(() -> callback.onConnectSuccess(bleDevice, gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback mtuCallback = this.mtuCallback;
            this.mtuCallback = null;
            if (mtuCallback != null) {
                mainHandler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mtuCallback.onMtuChanged(mtu);
                    } else {
                        mtuCallback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "GATT status " + status));
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeStatus = status;
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
            if (callback != null) {
                mainHandler.post(() -> callback.onCharacteristicChanged(value));
            }
        }
    }
}
