/*
 * Forwards any click on its view to WakeUpInfoActivity.onBackPressed, so the tap acts like the
 * system back key.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class WakeUpInfoBackListener implements View.OnClickListener {
    final WakeUpInfoActivity activity;

    WakeUpInfoBackListener(WakeUpInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
