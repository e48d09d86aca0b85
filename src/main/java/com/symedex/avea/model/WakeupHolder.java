package com.symedex.avea.model;

import com.symedex.avea.wakeup.AlarmState;

/**
 * Wraps one AlarmState, fixed at construction. A null value is stored as given.
 */
public class WakeupHolder {
    private AlarmState wakeupDevice;

    public WakeupHolder(AlarmState wakeupDevice) {
        this.wakeupDevice = wakeupDevice;
    }

    public AlarmState getWakeupDevice() {
        return wakeupDevice;
    }
}
