/*
 * Debounced click handler that starts the firmware update on the welcome activity; repeated clicks
 * are dropped until the butterknife base class re-enables and calls doClick.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class WelcomeFirmwareClickListener extends DebouncingOnClickListener {
    final WelcomeActivity$$ViewInjector injector;
    final WelcomeActivity activity;

    WelcomeFirmwareClickListener(WelcomeActivity$$ViewInjector injector, WelcomeActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.startFirmwareUpdate();
    }

}
