package com.symedex.avea.ble.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;

import com.symedex.avea.util.CommonUtils;

import java.util.UUID;

/**
 * Wraps the Bluetooth adapter: scanning, connecting and writing. Every scan and GATT event goes
 * through the callback adapters of this package to the one static listener.
 */
public class BleManager {

    /**
     * The standard client characteristic configuration descriptor, written to turn notifications on.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static BleEventListener listener;

    private final Context context;
    private BluetoothAdapter adapter;

    private final GattCallbackAdapter gattCallback;
    private LollipopScanCallback scanCallback;
    private LeScanCallbackAdapter leScanCallback;

    public BleManager(Context context, BleEventListener listener) {
        this.context = context;
        BleManager.listener = listener;
        gattCallback = new GattCallbackAdapter(this);
        // API 21 and later scan through BluetoothLeScanner; older versions use the adapter's
        // legacy LE scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new LollipopScanCallback(this);
        } else {
            leScanCallback = new LeScanCallbackAdapter();
        }
        initialize();
    }

    /**
     * Looks up the adapter again. Returns false when the device has no Bluetooth.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Ready means fully switched on, not turning on or off.
     */
    public boolean isBluetoothReady() {
        return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @SuppressWarnings("deprecation")
    public void startScan() {
        if (adapter == null) {
            return;
        }
        if (scanCallback != null) {
            startLollipopScan();
        } else {
            adapter.startLeScan(leScanCallback);
        }
    }

    @SuppressWarnings("deprecation")
    public void stopScan() {
        if (adapter == null) {
            return;
        }
        if (scanCallback != null) {
            stopLollipopScan();
        } else {
            adapter.stopLeScan(leScanCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startLollipopScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopLollipopScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Returns the new gatt, or null when the adapter or the address is unusable. The connection
     * itself is reported later through the listener.
     */
    public BluetoothGatt connect(String address, boolean autoConnect) {
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        return device.connectGatt(context, autoConnect, gattCallback);
    }

    /**
     * With enableNotify the characteristic's notifications are switched on by writing its client
     * configuration descriptor; the listener hears onDescriptorWritten when that is done. Without
     * it the characteristic's current value is written.
     */
    public boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enableNotify) {
        if (!enableNotify) {
            return gatt.writeCharacteristic(characteristic);
        }
        boolean result = false;
        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG);
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                result = gatt.writeDescriptor(clientConfig);
            }
        }
        return result;
    }

    public void disconnect(BluetoothGatt gatt) {
        gatt.disconnect();
    }

    public void close(BluetoothGatt gatt) {
        gatt.close();
    }

    /**
     * Passes a read or changed value on as its text, the characteristic's instance id, the raw
     * bytes and their hex digits. The text of the read characteristic is the firmware version.
     */
    void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        listener.onCharacteristicReadDetail(gatt, gatt.getDevice(), characteristic.getService(), characteristic,
                characteristic.getStringValue(0), characteristic.getInstanceId(), value, CommonUtils.toHexString(value));
    }

    void handleServicesDiscovered(BluetoothGatt gatt) {
        listener.onServicesFound(gatt, gatt.getDevice(), gatt.getServices());
    }
}
