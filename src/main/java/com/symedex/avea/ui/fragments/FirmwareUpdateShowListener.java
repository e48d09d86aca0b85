package com.symedex.avea.ui.fragments;

import android.content.DialogInterface;

/**
 * Refreshes the views and hooks up the buttons once the "firmware update" dialog is shown
 */
class FirmwareUpdateShowListener
        implements DialogInterface.OnShowListener {

    final FirmwareUpdateDialogFragment fragment;

    FirmwareUpdateShowListener(FirmwareUpdateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        // apply the current state and progress to the shown views
        fragment.updateViewsForState();
        // Reapplies the saved percent. Passing written 0 clears the time text in RUNNING, and
        // other states return before any view is touched.
        fragment.updateProgress(fragment.progressPercent, 0, 1);

        // One shared instance handles both buttons. Replacing the Buttons' listeners keeps a click
        // from dismissing the dialog on its own.
        AlertButtonClickListener listener = new AlertButtonClickListener(this, dialog);
        fragment.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
        fragment.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(listener);
    }
}
