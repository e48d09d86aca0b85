/*
 * Handles the outcome of a firmware update during setup. Success records the lamp and shows the
 * found-lamps view; failure or cancel moves on to the next found lamp or ends setup; retry starts
 * the update again.
 */
package com.symedex.avea.ui.activities;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.ble.UpdateCallback;

class WelcomeLampEventListener implements UpdateCallback {
    final WelcomeActivity activity;

    WelcomeLampEventListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdateSucceeded(AveaDevice lamp) {
        // The check comes first so the activity is not registered on the bus twice.
        if (!AveaApplication.getEventBus().isRegistered(activity)) {
            AveaApplication.getEventBus().register(activity);
        }
        // Both maps are keyed by address, so a lamp already present replaces its earlier entry
        // rather than being added twice.
        activity.readyLamps.put(lamp.getAddress(), lamp);
        activity.foundLamps.put(lamp.getAddress(), lamp);
        BulbManager.getInstance().refreshLamps();
        activity.autoAdvanceScheduled = true;
        activity.pairing = true;
        activity.showLampsFoundView();
    }

    @Override
    public void onUpdateFailed(AveaDevice lamp) {
        if (!AveaApplication.getEventBus().isRegistered(activity)) {
            AveaApplication.getEventBus().register(activity);
        }
        // currentIndex advances only while another found lamp exists. With 3 lamps at index 1 it
        // moves to 2, but at index 2 setup ends instead.
        if (activity.currentIndex + 1 < activity.foundLamps.size()) {
            activity.currentIndex += 1;
            // A lamp compatible with this version string gets the no-update dialog and the found
            // view; any other lamp gets the firmware update view.
            if (activity.getCurrentLamp().isVersionCompatible("1.1.2.328")) {
                activity.showNoUpdateDialog();
                activity.showLampsFoundView();
                activity.updateSelectedLamp();
            } else {
                activity.showFirmwareUpdateView();
            }
        } else {
            // Setup finishes only when saved bulbs exist and mode is 0; otherwise the welcome view
            // is reset.
            if (BulbManager.getInstance().hasSavedBulbs(activity.getApplicationContext()) && activity.mode == 0) {
                activity.finishSetup();
            } else {
                activity.resetToWelcomeView();
            }
        }
    }

    @Override
    public void onUpdateCancelled(AveaDevice lamp) {
        if (!AveaApplication.getEventBus().isRegistered(activity)) {
            AveaApplication.getEventBus().register(activity);
        }

        // A cancelled update follows exactly the same path as a failed one.
        if (activity.currentIndex + 1 < activity.foundLamps.size()) {
            activity.currentIndex += 1;
            if (activity.getCurrentLamp().isVersionCompatible("1.1.2.328")) {
                activity.showNoUpdateDialog();
                activity.showLampsFoundView();
                activity.updateSelectedLamp();
            } else {
                activity.showFirmwareUpdateView();
            }
        } else {
            if (BulbManager.getInstance().hasSavedBulbs(activity.getApplicationContext()) && activity.mode == 0) {
                activity.finishSetup();
            } else {
                activity.resetToWelcomeView();
            }
        }
    }

    @Override
    public void onUpdateRetry(AveaDevice lamp) {
        // Retry starts the update directly, without the event bus check the other outcomes make.
        activity.startFirmwareUpdate();
    }

}
