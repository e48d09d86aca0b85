/*
 * Turns a click on the firmware-update dialog's button views into a button callback, so the
 * fragment's buttonListener receives the usual DialogInterface which constants instead of a raw
 * view.
 */
package com.symedex.avea.ui.fragments;

import android.content.DialogInterface;
import android.view.View;

class AlertButtonClickListener implements View.OnClickListener {
  final FirmwareUpdateShowListener showListener;
  final DialogInterface dialog;

  AlertButtonClickListener(FirmwareUpdateShowListener showListener, DialogInterface dialog)
  {
    this.showListener = showListener;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    if (this.showListener.fragment.buttonListener != null)
    {
      // Clicks on a view that is neither button arrive as 0.
      int which = 0;
      // Button views are matched by id against the fragment's dialog and looked up on each click,
      // while the callback gets the dialog this listener was built with.
      if (view.getId() == this.showListener.fragment.dialog.getButton(DialogInterface.BUTTON_POSITIVE).getId())
        which = DialogInterface.BUTTON_POSITIVE;
      else if (view.getId() == this.showListener.fragment.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getId())
        which = DialogInterface.BUTTON_NEGATIVE;
      this.showListener.fragment.buttonListener.onClick(this.dialog, which);
    }
  }
}
