/*
 * Implements every BleEventListener callback with an empty body, so a subclass can override only
 * the events it cares about. An instance can also fill a listener slot where no event should cause
 * any reaction.
 */
package com.symedex.avea.ble.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public class EmptyBleEventListener implements BleEventListener {
    /**
     * Scan hits are ignored by default; both scan callbacks in this package forward every result
     * here.
     */
    @Override public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    @Override public void onDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
    }

    @Override public void onRssiRead(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
    }

    @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattDescriptor descriptor) {
    }

    /**
     * Notified values are dropped here unless overridden; a GATT connection's own handling of the
     * value happens before this call.
     */
    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
    }

    @Override public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String details) {
    }

    /**
     * Read details, including the raw value bytes, are discarded by default.
     */
    @Override public void onCharacteristicReadDetail(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String serviceName, int instanceId, byte[] rawValue, String text) {
    }

    @Override public void onServicesFound(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> list) {
    }

    @Override public void onDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
    }

    @Override public void onDescriptorWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattDescriptor descriptor) {
    }

    /**
     * Left empty like the rest, so a failed characteristic write goes unnoticed unless a subclass
     * overrides this.
     */
    @Override
    public void onCharacteristicWriteFailed(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String details) {

    }
}
