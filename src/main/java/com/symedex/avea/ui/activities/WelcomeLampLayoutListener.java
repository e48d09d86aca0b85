/*
 * Positions the active-lamp background once, after layout, using the lamp's position in the
 * window.
 */
package com.symedex.avea.ui.activities;

import android.view.ViewTreeObserver;

import com.elgato.avea.R;

class WelcomeLampLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final WelcomeActivity activity;

    WelcomeLampLayoutListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so the listener runs only once.
        activity.root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        final int[] location = new int[2];
        activity.lamp.getLocationInWindow(location);
        // With the lamp top at 400, a toolbar of 56, an offset of 20 and a background height of
        // 300, Y = 400 - 56 + 20 - 300 = 64.
        activity.lampBgActive.setY(location[1] - activity.toolbar.getMeasuredHeight() + activity.getResources().getDimensionPixelSize(R.dimen.welcome_lamp_bgactive_offset) - activity.lampBgActive.getMeasuredHeight());
    }

}
