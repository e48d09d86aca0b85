/*
 * Runs on the handler after the connect tasks that connectSavedBulbs queued before it, then ends
 * the scan.
 */
package com.symedex.avea.ble;

class ScanStopTask implements Runnable {
    final BulbManager manager;

    ScanStopTask(BulbManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.finishScan();
    }
}
