package com.symedex.avea.ui.activities;

import android.content.DialogInterface;

/**
 * The OK of the "no update" dialog: it closes the dialog.
 */
class WelcomeNoUpdateDismissListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
