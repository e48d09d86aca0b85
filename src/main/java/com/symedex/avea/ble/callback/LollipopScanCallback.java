/*
 * Forwards each result from the Lollipop-era scanner to BleManager's static listener as the
 * device, its RSSI and the raw scan record bytes. This is the same shape the legacy scan callback
 * reports.
 */
package com.symedex.avea.ble.callback;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

class LollipopScanCallback extends ScanCallback {
    final BleManager manager;

    LollipopScanCallback(BleManager manager) {
        this.manager = manager;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BleManager.listener.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
    }
}
