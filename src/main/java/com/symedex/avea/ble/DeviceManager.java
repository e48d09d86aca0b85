package com.symedex.avea.ble;

/**
 * Brings a bulb back after it has gone away on purpose, as a bulb does when it reboots at the end
 * of a firmware update.
 */
public class DeviceManager {

    private static DeviceManager instance;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    private DeviceManager() {
    }

    /**
     * Connects the bulb again through BulbManager, which skips it while it is still connecting or
     * connected.
     */
    public void notifyDevice(AveaDevice bulb, boolean waitDiscovery) {
        BulbManager.getInstance().connectBulb(bulb, waitDiscovery);
    }
}
