/*
 * Pairs the list of bulbs from a scan with the ScanState the scan has reached, so one object
 * carries both the results and the scan's progress.
 */
package com.symedex.avea.model;

import com.symedex.avea.ble.AveaDevice;

import java.util.List;

public class BulbScanResult {
    private List<AveaDevice> bulbs;
    private final ScanState scanState;

    public BulbScanResult(List<AveaDevice> bulbs, ScanState scanState) {
        this.bulbs = bulbs;
        this.scanState = scanState;
    }

    public List<AveaDevice> getBulbs() {
        return bulbs;
    }

    public ScanState getScanState() {
        return scanState;
    }

    /**
     * Prints as the class name followed by the list and the state in braces, for example
     * "BulbScanResult: { [...], SCAN_FINISHED }".
     */
    @Override public String toString() {
        return BulbScanResult.class.getSimpleName() + ": { " + bulbs + ", " + scanState + " }";
    }
}
