/*
 * Forwards any click on its view to WelcomeActivity.onBackPressed, so the tap acts like the system
 * back key.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class WelcomeBackListener implements View.OnClickListener {
    final WelcomeActivity activity;

    WelcomeBackListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
