/*
 * Declares the callbacks through which Bluetooth LE scan and GATT events reach the app: devices
 * found, connection and disconnection, services found, RSSI reads, descriptor reads and writes,
 * and characteristic changes, reads, writes and write failures. Every callback except
 * onDeviceFound passes the BluetoothGatt and its device, so an implementer can tell which
 * connection raised the event.
 */
package com.symedex.avea.ble.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BleEventListener {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    void onDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);
    void onRssiRead(BluetoothGatt gatt, BluetoothDevice device, int rssi);
    void onDescriptorRead(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattDescriptor descriptor);
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic);
    /**
     * details is a readable line naming the device, service and characteristic; the adapter in
     * this package passes the same text to onCharacteristicWriteFailed with the GATT status
     * appended.
     */
    void onCharacteristicWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String details);

    /**
     * Hands over the service name, instance id, raw bytes and text form of a read alongside the
     * GATT objects themselves.
     */
    void onCharacteristicReadDetail(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic,
                                    String serviceName, int instanceId, byte[] rawValue, String text);

    void onServicesFound(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> list);
    void onDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);
    void onDescriptorWritten(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattDescriptor descriptor);
    void onCharacteristicWriteFailed(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String details);
}
