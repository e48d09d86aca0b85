package com.symedex.avea.control;

import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.ble.CommandQueue;

/**
 * Releases the command queue once BulbResetTask has let every bulb go: a tag left by a bulb that
 * was still connecting would otherwise hold back the writes queued for the bulbs kept connected
 * until they are done.
 */
public class ControlManager {

    private static ControlManager instance;

    public static synchronized ControlManager getInstance() {
        if (instance == null) {
            instance = new ControlManager();
        }
        return instance;
    }

    private ControlManager() {
    }

    public void reset() {
        for (AveaDevice bulb : BulbManager.getInstance().getSavedBulbs()) {
            CommandQueue.getInstance().removeTag(bulb.getAddress());
        }
    }
}
