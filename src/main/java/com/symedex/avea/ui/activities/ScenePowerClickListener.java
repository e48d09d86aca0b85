/*
 * Debounced click handler that calls power on the scene settings activity; repeated clicks are
 * dropped until the butterknife base class re-enables and calls doClick.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class ScenePowerClickListener extends DebouncingOnClickListener {
    final SceneSettingsActivity$$ViewInjector injector;
    final SceneSettingsActivity activity;

    ScenePowerClickListener(SceneSettingsActivity$$ViewInjector injector, SceneSettingsActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.power();
    }

}
