/*
 * Wraps one AveaDevice in an object of its own; toString appends the bulb to the default Object
 * description.
 */
package com.symedex.avea.model;

import com.symedex.avea.ble.AveaDevice;

public class BulbInfo {
    private AveaDevice bulb;

    public BulbInfo(AveaDevice bulb) {
        this.bulb = bulb;
    }

    public AveaDevice getBulb() {
        return bulb;
    }

    @Override public String toString() {
        return super.toString() + "; Bulb: " + bulb;
    }
}
