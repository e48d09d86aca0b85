/*
 * Posted 1000 ms after a bulb connects. It starts GATT service discovery, and onServicesFound
 * receives the result.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

class ServiceDiscoveryTask implements Runnable {
    final BluetoothDevice device;
    final BluetoothGatt gatt;
    private final BulbGattCallback callback;

    ServiceDiscoveryTask(BulbGattCallback callback, BluetoothDevice device, BluetoothGatt gatt) {
        this.callback = callback;
        this.device = device;
        this.gatt = gatt;
    }

    @Override
    public void run() {

        // Skips a bulb that is no longer connecting, such as one that disconnected during the
        // delay.
        if (callback.manager.connectingBulbs.containsKey(device.getAddress())) {
            // wait if the previous discovery started less than 500 ms ago
            if (System.currentTimeMillis() - callback.manager.lastDiscoverTime < 500) {
                // The sleep holds up the main thread and everything queued behind it for 500 ms.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            callback.manager.lastDiscoverTime = System.currentTimeMillis();
            // The address is tagged in the command queue before discovery. The tag is removed on
            // disconnect, on a failed connect or when the firmware version is read.
            CommandQueue.getInstance().addTag(device.getAddress());
            gatt.discoverServices();
        }
    }
}
