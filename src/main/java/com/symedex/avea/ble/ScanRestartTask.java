/*
 * Posted 500 ms after a disconnect. It reconnects each saved bulb not already connecting or
 * connected.
 */
package com.symedex.avea.ble;

class ScanRestartTask implements Runnable {
    final BulbGattCallback callback;

    ScanRestartTask(BulbGattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.manager.connectSavedBulbs(true);
    }
}
