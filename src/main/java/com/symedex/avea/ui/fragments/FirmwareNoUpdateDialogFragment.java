/*
 * Builds a non-cancelable alert with a title, a subtitle and one negative button, shown when no
 * firmware update is needed. The subtitle is two strings joined by a newline. The button only gets
 * its real click handling once the dialog is shown: FirmwareNoUpdateShowListener attaches a
 * handler that forwards clicks to the listener given through setButtonListener.
 */
package com.symedex.avea.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.elgato.avea.R;

/**
 * Fragment showing the firmware dialog when no update is needed
 */
public class FirmwareNoUpdateDialogFragment extends DialogFragment {

    @InjectView(R.id.fw_update_dialog_subtitle) TextView subtitle;

    AlertDialog dialog;
    DialogInterface.OnClickListener buttonListener;

    public void setButtonListener(DialogInterface.OnClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppTheme_FirmwareUpdateDialog);

        builder.setTitle(R.string.firmware_update_title);

        // The null listener is replaced in onShow, because getButton only returns the button once
        // the dialog has been shown. A listener set directly on the button also keeps the alert
        // from dismissing itself on click.
        builder.setNegativeButton(R.string.firmware_update_dialog_ok,null);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_firmware_no_update, null);
        builder.setView(view);

		// Injection has to come before the subtitle access below, because subtitle stays null
		// until then.
		ButterKnife.inject(this,view);

        subtitle.setText(getString(R.string.firmware_update_sub_title) +"\n"+ getString(R.string.firmware_update_dialog_subtext_no_update));

        dialog = builder.create();

        // The fragment and the dialog are both made non-cancelable, and outside touches are
        // ignored, so back presses and taps beside the alert leave it open.
        setCancelable(false);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new FirmwareNoUpdateShowListener(this));

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }
}
