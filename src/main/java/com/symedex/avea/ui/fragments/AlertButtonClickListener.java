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
      // Clicks on a view that is neither button arrive as 0. The values -1 and -2 match
      // DialogInterface's positive and negative button constants.
      int i = 0;
      if (view.getId() == this.showListener.fragment.dialog.getButton(-1).getId())
        i = -1;
      else if (view.getId() == this.showListener.fragment.dialog.getButton(-2).getId())
        i = -2;
      this.showListener.fragment.buttonListener.onClick(this.dialog, i);
    }
  }
}
