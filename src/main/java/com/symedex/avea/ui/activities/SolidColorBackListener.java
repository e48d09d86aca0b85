/*
 * Forwards any click on its view to SolidColorSettingsActivity.onBackPressed, so the tap acts like
 * the system back key.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class SolidColorBackListener implements View.OnClickListener {
    final SolidColorSettingsActivity activity;

    SolidColorBackListener(SolidColorSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
