/*
 * Runs on its timer's thread 2 s after startResetTimer and drops every connection, so bulbs can be
 * reconnected from scratch. If any connected bulb is handshaking, it does nothing at all.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

class BulbResetTask extends TimerTask {
    final BulbManager manager;

    BulbResetTask(BulbManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        List<AveaDevice> bulbList = new ArrayList<>(BulbManager.connectedBulbs.values());

        for (AveaDevice bulb : bulbList) {
            // One handshaking bulb cancels the whole reset, including clearing scanStopped.
            if (bulb.isHandshaking()) {
                return;
            }
        }

        if (manager.isBluetoothEnabled() && manager.isBluetoothReady()) {
            manager.finishScan();
        }

        // Clearing scanStopped lets the next stopScan run initialize again.
        manager.scanStopped = false;

        for (AveaDevice bulb : bulbList) {
            if (bulb.getGatt() != null) {
                bulb.setConnected(true);
            }
        }
        bulbList = new ArrayList<>(BulbManager.connectingBulbs.values());

        // Only connecting bulbs are disconnected and closed here; connected bulbs are only dropped
        // from their map.
        for (AveaDevice bulb : bulbList) {
            // The disconnect callback may clear the bulb's gatt before close runs.
            BluetoothGatt gatt = bulb.getGatt();
            if (gatt != null) {
                manager.bluetooth.disconnect(gatt);
                manager.bluetooth.close(gatt);
            }
        }
        // With the maps and the found list empty, connectBulb and the scan treat every bulb as
        // new. The control manager is reset last.
        BulbManager.connectedBulbs.clear();
        BulbManager.connectingBulbs.clear();
        manager.foundDevices.clear();
        com.symedex.avea.control.ControlManager.getInstance().reset();
    }
}
