/*
 * Posted on the handler 4 s after a scan starts or a bulb is found. It stops the radio scan and
 * decides what happens next.
 */
package com.symedex.avea.ble;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.BulbScanResult;
import com.symedex.avea.model.ScanState;

import java.util.ArrayList;
import java.util.TimerTask;

class ScanTimeoutTask extends TimerTask {

    final BulbManager manager;

    ScanTimeoutTask(BulbManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.bluetooth.stopScan();

        // If nothing was found and the scan is still active, it reports SCAN_CONTINUE and scans
        // another 4 s. Otherwise it ends the scan and reports SCAN_FINISHED, and the manager
        // answers that by connecting each found bulb.
        if (manager.foundDevices.isEmpty() && manager.scanning) {
            AveaApplication.getEventBus().postSticky(new BulbScanResult(new ArrayList<>(manager.foundDevices.values()), ScanState.SCAN_CONTINUE));
            manager.bluetooth.startScan();
            manager.scheduleScanTimeout();
        } else {
            manager.finishScan();
            AveaApplication.getEventBus().postSticky(new BulbScanResult(new ArrayList<>(manager.foundDevices.values()), ScanState.SCAN_FINISHED));
        }
    }
}
