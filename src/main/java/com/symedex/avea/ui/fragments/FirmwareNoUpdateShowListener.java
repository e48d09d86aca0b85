/*
 * Once the no-update dialog is shown, attaches a NoUpdateButtonClickListener to its negative
 * button. This has to wait for onShow because the fragment's dialog has no buttons to fetch before
 * then.
 */
package com.symedex.avea.ui.fragments;

import android.content.DialogInterface;

/**
 * Hooks up the negative button once the "no update" dialog is shown
 */
class FirmwareNoUpdateShowListener
        implements DialogInterface.OnShowListener {

    final FirmwareNoUpdateDialogFragment fragment;

    FirmwareNoUpdateShowListener(FirmwareNoUpdateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        NoUpdateButtonClickListener listener = new NoUpdateButtonClickListener(this, dialog);
        fragment.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(listener);
    }
}
