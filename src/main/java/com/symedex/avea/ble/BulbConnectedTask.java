/*
 * Runs a second after a bulb's control-service descriptor write. If the bulb is still connected,
 * it tags the command queue with its address and then reads, authenticates and refreshes, in that
 * order.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothDevice;

class BulbConnectedTask implements Runnable {
    private final BulbGattCallback callback;
    final BluetoothDevice device;
    final AveaDevice bulb;

    BulbConnectedTask(BulbGattCallback callback, BluetoothDevice device, AveaDevice bulb) {

        this.callback = callback;
        this.device = device;
        this.bulb = bulb;
    }

    @Override
    public void run() {
        // A bulb that disconnected during the delay is skipped.
        if (BulbManager.connectedBulbs.containsKey(device.getAddress())) {
            CommandQueue.getInstance().addTag(device.getAddress());

            bulb.readCharacteristicValue();

            bulb.authenticate();

            bulb.refreshAll();
        }
    }
}
