/*
 * Disconnects and then closes a gatt on the manager's handler. It is used when a connection event
 * arrives with no device to match it to.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothGatt;

class GattCloseTask implements Runnable {
    final BluetoothGatt gatt;
    final BulbGattCallback callback;

    GattCloseTask(BulbGattCallback callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        callback.manager.bluetooth.disconnect(gatt);
        callback.manager.bluetooth.close(gatt);
    }
}
