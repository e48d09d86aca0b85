/*
 * Starts a lamp scan when Bluetooth is on; otherwise it asks the system to turn Bluetooth on, and
 * the activity gets the result back under request code 1.
 */
package com.symedex.avea.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.symedex.avea.ble.BulbManager;

class BluetoothEnableRunnable implements Runnable {
    final BaseLampActivity activity;

    BluetoothEnableRunnable(BaseLampActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!BulbManager.getInstance().isBluetoothEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, 1);
        } else {
            // The scan starts before shuttingDown is cleared, and the flag is reset only on this
            // path, not when the enable request is shown.
            BulbManager.getInstance().startScan();
            BulbManager.getInstance().shuttingDown = false;
        }
    }

}
