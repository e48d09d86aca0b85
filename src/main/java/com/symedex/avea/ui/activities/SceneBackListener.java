/*
 * Forwards any click on its view to SceneSettingsActivity.onBackPressed, so the tap acts like the
 * system back key.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class SceneBackListener implements View.OnClickListener {
    final SceneSettingsActivity activity;

    SceneBackListener(SceneSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
