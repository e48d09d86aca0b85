/*
 * Moves setup on to the next lamp when the keyboard's Done action fires; it returns true then to
 * consume the event, and false for other actions so default handling still applies.
 */
package com.symedex.avea.ui.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class WelcomeEditorActionListener implements TextView.OnEditorActionListener {
    final WelcomeActivity activity;

    WelcomeEditorActionListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            activity.advanceToNextLamp();
            return true;
        }
        return false;
    }

}
