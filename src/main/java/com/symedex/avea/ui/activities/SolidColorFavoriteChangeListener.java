/*
 * Passes each checked-state change of the compound button to
 * SolidColorSettingsActivity.favoriteChanged; it fires on every change, including changes made by
 * setChecked in code, not only on user taps.
 */
package com.symedex.avea.ui.activities;

import android.widget.CompoundButton;

class SolidColorFavoriteChangeListener implements CompoundButton.OnCheckedChangeListener {
    final SolidColorSettingsActivity$$ViewInjector injector;
    final SolidColorSettingsActivity activity;

    SolidColorFavoriteChangeListener(SolidColorSettingsActivity$$ViewInjector injector, SolidColorSettingsActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.favoriteChanged(isChecked);
    }

}
