/*
 * Forwards a click on an alert button to the fragment's buttonListener. It turns the clicked view
 * into BUTTON_POSITIVE or BUTTON_NEGATIVE by matching view ids. A view that matches neither button
 * gives 0, and nothing happens while no listener is set.
 */
package com.symedex.avea.ui.fragments;

import android.content.DialogInterface;
import android.view.View;

class NoUpdateButtonClickListener implements View.OnClickListener {

    final FirmwareNoUpdateShowListener owner;
    final DialogInterface dialog;

    NoUpdateButtonClickListener(FirmwareNoUpdateShowListener owner, DialogInterface dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (owner.fragment.buttonListener != null) {
            int which = 0;
            if (v.getId() == owner.fragment.dialog.getButton(DialogInterface.BUTTON_POSITIVE).getId())
                which = DialogInterface.BUTTON_POSITIVE;
            else if (v.getId() == owner.fragment.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getId())
                which = DialogInterface.BUTTON_NEGATIVE;
            owner.fragment.buttonListener.onClick(dialog, which);
        }
    }
}
