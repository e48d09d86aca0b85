/*
 * Forwards any click on its view to SoundPickerActivity.onBackPressed, so the tap acts like the
 * system back key.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class SoundPickerBackListener implements View.OnClickListener {
    final SoundPickerActivity activity;

    SoundPickerBackListener(SoundPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
