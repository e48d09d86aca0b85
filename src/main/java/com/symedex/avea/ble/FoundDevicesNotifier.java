/*
 * Posted after each new bulb is found. It sends a sticky scan result with a copy of the found
 * devices, marked FOUND_DEVICE, so a late subscriber still sees the current list.
 */
package com.symedex.avea.ble;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.BulbScanResult;
import com.symedex.avea.model.ScanState;

import java.util.ArrayList;

class FoundDevicesNotifier implements Runnable {
    final BulbGattCallback callback;

    FoundDevicesNotifier(BulbGattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AveaApplication.getEventBus().postSticky(new BulbScanResult(new ArrayList<>(callback.manager.foundDevices.values()), ScanState.FOUND_DEVICE));
    }
}
