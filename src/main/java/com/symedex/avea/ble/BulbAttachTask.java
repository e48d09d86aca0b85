/*
 * Posted by the GATT callback 500 ms after services are found. It looks the device up by address
 * among connecting bulbs and calls writeWith with the shared Bluetooth manager, skipping a bulb no
 * longer connecting.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothDevice;

class BulbAttachTask implements Runnable {
    private final BulbGattCallback callback;
    final BluetoothDevice device;

    BulbAttachTask(BulbGattCallback callback, BluetoothDevice device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public void run() {
        AveaDevice connectingBulb = BulbManager.connectingBulbs.get(device.getAddress());
        if (connectingBulb != null) {
            connectingBulb.writeWith(callback.manager.bluetooth);
        }
    }
}
