/*
 * Receives Android's GATT callbacks for a connection and turns them into calls on the static
 * listener held by BleManager. Characteristic values and discovered services go to the BleManager
 * passed in at construction. Most callbacks forward only on GATT_SUCCESS and drop failures without
 * a report. The write callback reports both outcomes, and a failed service discovery is requested
 * again instead of being reported.
 */
package com.symedex.avea.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.Locale;

class GattCallbackAdapter extends BluetoothGattCallback {
    /**
     * Handles characteristic values and service discovery; listener events go through the static
     * BleManager.listener instead.
     */
    final BleManager manager;

    GattCallbackAdapter(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The manager processes the notified value before the listener is told; a notification
        // carries no status, so nothing is filtered.
        manager.handleCharacteristic(gatt, characteristic);
        BleManager.listener.onCharacteristicChanged(gatt, gatt.getDevice(), characteristic.getService(), characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A successful read goes only to the manager and the listener is not called from here; a
        // failed read is dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.handleCharacteristic(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The description is built before the status check because both outcomes report it. Both
        // UUIDs are lowercased with the default locale before the name lookup. A write that fails
        // with status 5 reports this text followed by " STATUS = 5".
        final String details = "Device: " + gatt.getDevice().getName()
                + " Service: " + UuidNames.getServiceName(characteristic.getService().getUuid().toString().toLowerCase(Locale.getDefault()))
                + " Characteristic: "
                + UuidNames.getCharacteristicName(characteristic.getUuid().toString()
                .toLowerCase(Locale.getDefault()));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleManager.listener.onCharacteristicWritten(gatt, gatt.getDevice(), characteristic.getService(), characteristic, details);
        } else {
            BleManager.listener.onCharacteristicWriteFailed(gatt, gatt.getDevice(), characteristic.getService(), characteristic, details + " STATUS = "
                    + status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any status other than 133 counts as connected. States other than connected and
        // disconnected, such as connecting, are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A connection reported with status 133 counts as failed.
            if (status != 133) {
                BleManager.listener.onDeviceConnected(gatt, gatt.getDevice());
            } else {
                BleManager.listener.onDeviceDisconnected(gatt, gatt.getDevice());
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BleManager.listener.onDeviceDisconnected(gatt, gatt.getDevice());
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleManager.listener.onDescriptorRead(gatt, gatt.getDevice(), descriptor);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleManager.listener.onDescriptorWritten(gatt, gatt.getDevice(), descriptor);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleManager.listener.onRssiRead(gatt, gatt.getDevice(), rssi);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // Only defers to the base class; reliable-write completion is not forwarded to the
        // listener.
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.handleServicesDiscovered(gatt);
        } else {
            // Retry the discovery on failure.
            if (gatt != null && gatt.getDevice() != null) {
                // Each failure sends one more discovery request, and the listener hears nothing
                // until a discovery succeeds.
                gatt.discoverServices();
            }
        }
    }
}
