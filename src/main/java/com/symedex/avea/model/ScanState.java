/*
 * The steps of a bulb scan, from its start through each found device to its finish.
 */
package com.symedex.avea.model;

public enum ScanState {
    SCAN_STARTED,
    SCAN_CONTINUE,
    FOUND_DEVICE,
    SCAN_FINISHED
}
