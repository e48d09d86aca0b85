/*
 * Debounced click handler that calls alarmSound on the scene settings activity; the butterknife
 * base class drops repeated clicks until it re-enables, then calls doClick.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class SceneAlarmSoundClickListener extends DebouncingOnClickListener {
    final SceneSettingsActivity$$ViewInjector injector;
    final SceneSettingsActivity activity;

    SceneAlarmSoundClickListener(SceneSettingsActivity$$ViewInjector injector, SceneSettingsActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.alarmSound();
    }

}
