/*
 * Wraps one AveaDevice for the lamp UI: it snapshots the bulb's name, state and color at
 * construction and passes user actions through to the bulb. The state is computed only in the
 * constructor, and toggle, turnOn and turnOff branch on it. Switching on through toggle applies
 * the active scene via the scene scheduler, whereas turnOn asks the bulb to refresh.
 */
package com.symedex.avea.lamp;

import android.util.Log;

import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.scenes.SceneScheduler;

public class LampModel {
    private final AveaDevice bulb;
    private int color;
    private LampState state;
    private String name;

    public LampModel(AveaDevice bulb) {
        this.bulb = bulb;
        name = bulb.getName();
        // A disconnected bulb is UNAVAILABLE. A connected bulb counts as ON only while it has a
        // fade target, and as OFF otherwise.
        if (!bulb.isConnected()) {
            state = LampState.UNAVAILABLE;
        } else {
            if (bulb.hasFadeTarget()) {
                state = LampState.ON;
            } else {
                state = LampState.OFF;
            }
        }
        // The color falls back to 0 when the bulb reports no LED values.
        if (bulb.getLeds() != null) {
            color = bulb.getLeds().toArgb();
        } else {
            color = 0;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false and sends nothing when the bulb is absent or disconnected. Otherwise it writes
     * the new name, then asks the bulb to report its name back.
     */
    public boolean renameBulb(String newName) {
        boolean res = false;
        if (null!= bulb && bulb.isConnected()) {
            bulb.sendName(newName);
            bulb.requestName();
            res = true;
        }
        return res;
    }


    public LampState getState() {
        return state;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        Log.d("Lamp", "getColor: device = " + (bulb != null ?  bulb.getAddress() : bulb) + ", color = " + (bulb != null && bulb.getLeds() != null ?  bulb.getLeds().formatArgb(color)  : bulb));
        return color;
    }

    /**
     * Does nothing while the state is UNAVAILABLE; from OFF it applies the active scene to this
     * bulb.
     */
    public void toggle() {
        if (state == LampState.ON) {
            bulb.clearFade();
        } else if (state == LampState.OFF) {
            SceneManager manager = SceneManager.getInstance();
            Scene curScene = manager.getActiveScene();
            SceneScheduler scheduler = SceneScheduler.getInstance();
            scheduler.applySceneToDevice(curScene, bulb, true);
        }
    }

    public void turnOn() {
        if (null != bulb && state != LampState.UNAVAILABLE) {
            bulb.refreshAll();
        }
    }

    public void turnOff() {
        if (null != bulb && state != LampState.UNAVAILABLE) {
            bulb.clearFade();
        }
    }


    public void remove() {
        BulbManager manager = BulbManager.getInstance();
        manager.removeBulb(bulb);
    }

    public boolean isConnected() {
        return bulb != null && bulb.isConnected();
    }

    public int getBatteryLevel() {
        return bulb != null ? bulb.getBatteryLevel() : 0;
    }

    public boolean isBatteryCharging() {
        Log.d("isBatteryCharging", "bulb: " + bulb);
        boolean charging = false;
        if (bulb != null) {
            Log.d("isBatteryCharging", bulb.isCharging() + ", " + bulb.isPluggedIn() + ", " + bulb.isLowBattery());
            // Charging counts only when the bulb reports charging and is also plugged in or low on
            // battery. A bulb that reports charging but is neither plugged in nor low returns
            // false.
            if (bulb.isCharging() && (bulb.isPluggedIn() || bulb.isLowBattery()) ) {
                charging = true;
            }
        }
        return charging;
    }
}
