/*
 * Repositions the active-lamp background with the same formula as the one-shot layout listener,
 * reaching the activity through the setup runnable.
 */
package com.symedex.avea.ui.activities;

import android.view.ViewTreeObserver;

import com.elgato.avea.R;

class WelcomeLampPositionRetryListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final WelcomeSetupRunnable setupRunnable;

    WelcomeLampPositionRetryListener(WelcomeSetupRunnable setupRunnable) {
        this.setupRunnable = setupRunnable;
    }

    @Override
    public void onGlobalLayout() {
        // It never removes itself, so it runs on every later layout pass and keeps the background
        // aligned with the lamp.
        final int[] location = new int[2];
        setupRunnable.activity.lamp.getLocationInWindow(location);
        setupRunnable.activity.lampBgActive.setY(location[1] - setupRunnable.activity.toolbar.getMeasuredHeight() + setupRunnable.activity.getResources().getDimensionPixelSize(R.dimen.welcome_lamp_bgactive_offset) - setupRunnable.activity.lampBgActive.getMeasuredHeight());
    }

}
