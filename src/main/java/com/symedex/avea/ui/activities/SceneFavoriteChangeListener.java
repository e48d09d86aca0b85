/*
 * Passes each checked-state change of the compound button to
 * SceneSettingsActivity.favoriteChanged; it fires on every change, including changes made by
 * setChecked in code, not only on user taps.
 */
package com.symedex.avea.ui.activities;

import android.widget.CompoundButton;

class SceneFavoriteChangeListener implements CompoundButton.OnCheckedChangeListener {
    final SceneSettingsActivity$$ViewInjector injector;
    final SceneSettingsActivity activity;

    SceneFavoriteChangeListener(SceneSettingsActivity$$ViewInjector injector, SceneSettingsActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.favoriteChanged(isChecked);
    }

}
