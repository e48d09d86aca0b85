/*
 * Posted by connectBulb on the main handler. It opens a GATT connection to a bulb by address and
 * stores the gatt on the bulb. On failure, it frees the address for another attempt.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.symedex.avea.AveaApplication;

class ConnectBulbTask implements Runnable {
    final BulbManager manager;
    final AveaDevice bulb;
    final boolean autoConnect;

    ConnectBulbTask(BulbManager manager, AveaDevice bulb, boolean autoConnect) {
        this.manager = manager;
        this.bulb = bulb;
        this.autoConnect = autoConnect;
    }

    @Override
    public void run() {
        // A connect within 150 ms of the last one sleeps 500 ms first, which holds up the main
        // thread for that time.
        if (System.currentTimeMillis() - manager.lastConnectTime < 150) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        manager.lastConnectTime = System.currentTimeMillis();
        Log.d(BulbManager.TAG, "connectToBulb: " + bulb.getAddress());
        // autoConnect carries the waitDiscovery flag given to connectBulb.
        BluetoothGatt gatt = manager.bluetooth.connect(bulb.getAddress(), autoConnect);

        AveaApplication.log("connectToBulb: " + bulb.getAddress() + ", result: " + String.valueOf(gatt), 48, false);
        // A null gatt removes the address from the connecting map and from the queue tags, so
        // connectBulb will accept it again.
        if (gatt == null) {
            BulbManager.connectingBulbs.remove(bulb.getAddress());
            CommandQueue.getInstance().removeTag(bulb.getAddress());
        } else {
            bulb.setGatt(gatt);
        }
    }
}
