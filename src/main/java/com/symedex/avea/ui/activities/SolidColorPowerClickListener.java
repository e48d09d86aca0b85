/*
 * Debounced click handler that calls power on the solid colour settings activity; repeated clicks
 * are dropped until the butterknife base class re-enables and calls doClick.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class SolidColorPowerClickListener extends DebouncingOnClickListener {
    final SolidColorSettingsActivity$$ViewInjector injector;
    final SolidColorSettingsActivity activity;

    SolidColorPowerClickListener(SolidColorSettingsActivity$$ViewInjector injector, SolidColorSettingsActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.power();
    }

}
