package com.symedex.avea.ui.fragments;

import android.content.DialogInterface;

class DismissDialogRunnable
  implements Runnable
{
  final FirmwareUpdateDialogFragment fragment;

  DismissDialogRunnable(FirmwareUpdateDialogFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    // This reports a positive-button click to the listener. If no listener is set, nothing
    // happens.
    if (this.fragment.buttonListener != null)
      this.fragment.buttonListener.onClick(this.fragment.dialog, DialogInterface.BUTTON_POSITIVE);
  }
}
