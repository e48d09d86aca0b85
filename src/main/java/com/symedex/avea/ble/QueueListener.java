/*
 * Callback run by CommandQueue each time a command finishes.
 */
package com.symedex.avea.ble;

public interface QueueListener {
    void onIdle();
}
