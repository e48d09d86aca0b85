/*
 * Wraps one AlarmState in an object of its own, readable through getAlarmState.
 */
package com.symedex.avea.model;

import com.symedex.avea.wakeup.AlarmState;

public class WakeupHolder {
    private AlarmState alarmState;

    public WakeupHolder(AlarmState alarmState) {
        this.alarmState = alarmState;
    }

    public AlarmState getAlarmState() {
        return alarmState;
    }
}
