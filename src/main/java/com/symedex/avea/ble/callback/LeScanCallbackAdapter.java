/*
 * Forwards each legacy LE scan hit unchanged, with its RSSI and raw scan record, to BleManager's
 * static listener.
 */
package com.symedex.avea.ble.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanCallbackAdapter implements BluetoothAdapter.LeScanCallback {
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleManager.listener.onDeviceFound(device, rssi, scanRecord);
    }
}
