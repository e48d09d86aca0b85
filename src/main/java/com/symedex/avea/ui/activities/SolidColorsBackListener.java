/*
 * Forwards any click on its view to SolidColorsActivity.onBackPressed, so the tap acts like the
 * system back key.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class SolidColorsBackListener implements View.OnClickListener {
    final SolidColorsActivity activity;

    SolidColorsBackListener(SolidColorsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
