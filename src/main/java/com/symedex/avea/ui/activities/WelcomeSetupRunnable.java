/*
 * Prepares the welcome screen for the found lamps. It attaches the position listener, selects the
 * current lamp, hides progress, and then shows either the no-update dialog or the firmware view.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class WelcomeSetupRunnable implements Runnable {
    final WelcomeActivity activity;

    WelcomeSetupRunnable(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing runs once the activity is finishing or destroyed, so no listener is attached to
        // a closing screen.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        if (activity.root != null) {
            activity.root.getViewTreeObserver().addOnGlobalLayoutListener(new WelcomeLampPositionRetryListener(this));
        }

        activity.identifyCurrentLamp();
        activity.updateSelectedLamp();

        activity.pairing = true;

        // The index view is shown only when two or more lamps were found; it is not hidden here in
        // other cases.
        if (activity.foundLamps.size() > 1) {
            activity.index.setVisibility(View.VISIBLE);
        }

        activity.progress.setVisibility(View.GONE);

        if (activity.getCurrentLamp().isVersionCompatible("1.1.2.328")) {
            activity.showNoUpdateDialog();
            activity.showLampsFoundView();
        } else {
            activity.showFirmwareUpdateView();
        }
    }

}
