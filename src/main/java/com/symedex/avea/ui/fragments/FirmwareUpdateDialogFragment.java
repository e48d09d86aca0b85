/*
 * Drives the firmware upload dialog as a small state machine. setCurrentState stores a
 * FirmwareUpdateState and, while the dialog is showing, updateViewsForState rewrites texts,
 * colors, visibilities and both buttons to match it. updateProgress feeds the progress bar and a
 * remaining-time estimate, but only in RUNNING. Views exist only after onCreateDialog injects
 * them, and buttons only after show, so FirmwareUpdateShowListener replays the stored state and
 * percent in onShow and attaches the clicks that reach buttonListener. postDismiss hands dismissal
 * to the main thread.
 */
package com.symedex.avea.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.elgato.avea.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fragment showing the "firmware update" dialog
 */
public class FirmwareUpdateDialogFragment extends DialogFragment {

    @InjectView(R.id.fw_update_dialog_version) TextView version;
    @InjectView(R.id.fw_update_dialog_subtitle) TextView subtitle;
    @InjectView(R.id.fw_update_dialog_progress) ProgressBar progress;
    @InjectView(R.id.fw_update_dialog_state) TextView state;
    @InjectView(R.id.fw_update_dialog_state_bottom) TextView stateBottom;
    @InjectView(R.id.fw_update_dialog_time_result) TextView timeResult;

    /**
     * Starts as RUNNING, so a dialog shown before any setCurrentState call opens in the uploading
     * layout.
     */
    private FirmwareUpdateState currentState = FirmwareUpdateState.RUNNING;

    /**
     * Bound to the main looper in onCreateDialog. postDismiss depends on it, so it must not be
     * called before the dialog is created.
     */
    private Handler handler;

    AlertDialog dialog;
    DialogInterface.OnClickListener buttonListener;

    /**
     * Holds the last percent passed to updateProgress, kept even outside RUNNING so the show
     * listener can restore the bar.
     */
    int progressPercent;
    /**
     * Counts estimate ticks, which come more than one second apart. It is reset to zero whenever
     * the RUNNING layout is applied, for example on retry.
     */
    int progressCount = 0;
    /**
     * Time of the last estimate tick in epoch milliseconds. It starts at 0, so the first call with
     * written above 0 always passes the one-second check.
     */
    long lastUpdateTime;

    /**
     * Precondition: the views are injected and, for any non-null state, the dialog has been shown,
     * because every case calls dialog.getButton.
     */
    final void updateViewsForState() {

        if (dialog != null)
            dialog.setCancelable(false);

        // A null state only reapplies non-cancelability and leaves the views as they are.
        if (currentState == null)
            return;

        Resources r = getResources();

        // Buttons per state: RUNNING, DISCONNECTED and REBOOTING show only the negative button.
        // FAILED shows both, relabelling the positive one as retry. COMPLETE shows only the
        // positive one, relabelled done.
        switch(currentState){
            case RUNNING:
                // RUNNING, REBOOTING and COMPLETE show the changelog raw resource in white. FAILED
                // and DISCONNECTED show the orange failure text instead.
                setChangelogText(subtitle);
                subtitle.setTextColor(r.getColor(R.color.white));
                state.setVisibility(View.VISIBLE);
                state.setText(R.string.firmware_update_dialog_state_uploading);
                timeResult.setText("0%");
                timeResult.setVisibility(View.VISIBLE);
                stateBottom.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // The bar and tick count restart so the estimate in updateProgress averages only
                // this run.
                progress.setProgress(0);
                progressCount = 0;

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                break;
            case FAILED:
                subtitle.setText(R.string.firmware_update_dialog_subtext_failed);
                subtitle.setTextColor(r.getColor(R.color.fw_update_orange));
                state.setVisibility(View.GONE);
                stateBottom.setVisibility(View.GONE);
                timeResult.setVisibility(View.VISIBLE);
                timeResult.setText(R.string.firmware_update_dialog_state_failed);
                progress.setVisibility(View.GONE);

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.firmware_update_dialog_retry);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                break;
            case DISCONNECTED:
                subtitle.setText(R.string.firmware_update_dialog_subtext_failed);
                subtitle.setTextColor(r.getColor(R.color.fw_update_orange));
                state.setVisibility(View.GONE);
                stateBottom.setVisibility(View.VISIBLE);
                stateBottom.setText(R.string.firmware_update_dialog_state_failed_disconnected);
                timeResult.setVisibility(View.VISIBLE);
                timeResult.setText(R.string.firmware_update_dialog_state_failed);
                progress.setVisibility(View.GONE);

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                break;
            case REBOOTING:
                setChangelogText(subtitle);
                subtitle.setTextColor(r.getColor(R.color.white));
                state.setVisibility(View.VISIBLE);
                state.setText(R.string.firmware_update_dialog_state_uploading);
                stateBottom.setVisibility(View.VISIBLE);
                stateBottom.setText(R.string.firmware_update_dialog_state_restarting);
                timeResult.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                break;
            case COMPLETE:
                setChangelogText(subtitle);
                subtitle.setTextColor(r.getColor(R.color.white));
                state.setVisibility(View.GONE);
                stateBottom.setVisibility(View.GONE);
                timeResult.setVisibility(View.VISIBLE);
                timeResult.setText(R.string.firmware_update_dialog_state_complete);
                progress.setVisibility(View.GONE);

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.firmware_update_dialog_done);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                break;
        }
    }

    private void setVersionText(TextView tv){
        setRawResourceText(tv, R.raw.fw_version);
    }

    /**
     * Reads the raw resource line by line and appends a newline after every line, the last
     * included, so a two-line file "a", "b" becomes "a\nb\n". An empty resource yields empty text.
     */
    private void setRawResourceText(TextView tv,int resId){
        Resources r = getResources();
        InputStream inputStream = r.openRawResource(resId);

        BufferedReader in =
                new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder buf = new StringBuilder();
        String str;
        // try-with-resources closes the reader, and with it the raw resource stream, also when
        // reading fails.
        try (in) {
            while ((str=in.readLine()) != null) {
                buf.append(str + "\n" );
            }
        } catch (IOException e) {
           // After a read error, the text gathered so far is still set on the view.
           e.printStackTrace();
        }

        String text = buf.toString();

        tv.setText(text);
    }

    private void setChangelogText(TextView tv){
        setRawResourceText(tv, R.raw.fw_changelog);
    }

    /**
     * Posts a DismissDialogRunnable to the main-thread handler, so any thread may call this.
     */
    public void postDismiss(){
        handler.post(new DismissDialogRunnable(this));
    }

    /**
     * Returns the current update state
     *
     * @return the current update state
     */
    public FirmwareUpdateState getCurrentState() {
        return currentState;
    }

    /**
     * Returns false while no dialog has been created.
     */
    public boolean isDialogShowing(){
        return (dialog != null ? dialog.isShowing() : false);
    }

    /**
     * update progress
     */
    public void updateProgress(int percent, int written, int expected){
        // Stored before the state check, so the percent survives non-RUNNING states and is
        // replayed when the dialog is shown.
        progressPercent = percent;
        if (currentState != FirmwareUpdateState.RUNNING)
            return;

        if (progress != null){
            progress.setProgress(percent);
        }

        if (timeResult != null){
            // A written value of 0 clears the time text. The show listener relies on this by
            // calling with written 0 and expected 1, which also overwrites the "0%" that the
            // RUNNING layout sets.
            if (written == 0){
                timeResult.setText("");
            } else {
                long currentTime = System.currentTimeMillis();

                // Throttles the estimate to at most one update per second; calls in between only
                // move the bar.
                if (currentTime - lastUpdateTime > 1000) {
                    progressCount++;

                    // avgSpeed is the mean number of bytes written per tick, and the next line
                    // counts each tick as one second. It is floored at 1 so the division below
                    // cannot be by zero.
                    long avgSpeed = (written / progressCount);
                    if (avgSpeed == 0)
                        avgSpeed = 1;

                    // Integer division truncates before scaling. For example, written 5000 after
                    // one tick gives avgSpeed 5000, and expected 20000 gives 15000 / 5000 * 1000 =
                    // 3000 ms, shown as 00:03. With avgSpeed 4000 the result is also 3000, not
                    // 3750.
                    long totalTime = (expected - written) / avgSpeed * 1000;

                    // minutes is not capped at 59, and seconds is the remainder: 125000 ms gives
                    // 02:05.
                    int minutes = (int) (totalTime / 60000);
                    int seconds = (int) ((totalTime / 1000) % 60);

                    lastUpdateTime = System.currentTimeMillis();

                    // With 3 or fewer bytes written, the estimate is computed but blank text is
                    // shown. Otherwise minutes and seconds are each zero-padded to two digits.
                    if (written > 3) {
                        timeResult.setText(((minutes < 10) ? "0" : "") + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds);
                    } else {
                        timeResult.setText("");
                    }
                }
            }
        }
    }

    public void setButtonListener(DialogInterface.OnClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    /**
     * Sets the current update state and synchronizes with the UI
     *
     * @param currentState the new state
     */
    public void setCurrentState(FirmwareUpdateState currentState) {
        // The state is always stored, but views only change while the dialog is showing; otherwise
        // the show listener applies it on show.
        this.currentState = currentState;
        if (dialog != null && dialog.isShowing()) {
            updateViewsForState();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Created here, so later posts run on the main thread wherever postDismiss is called from.
        handler = new Handler(Looper.getMainLooper());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppTheme_FirmwareUpdateDialog);

        builder.setTitle(R.string.firmware_update_title);

        // Both buttons get null listeners here. FirmwareUpdateShowListener replaces them after
        // show, so clicks go to buttonListener without the alert dismissing itself.
        builder.setNegativeButton(R.string.firmware_update_dialog_cancel, null);

        builder.setPositiveButton(R.string.firmware_update_dialog_done, null);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_firmware_update, null);
        builder.setView(view);

		// Injection fills the view fields that setVersionText and the tint code below use.
		ButterKnife.inject(this, view);

        setVersionText(version);

        int color = getResources().getColor(R.color.fw_update_orange);

        // Tints the third layer of the progress drawable orange. mutate() gives this bar its own
        // drawable state, so other bars built from the same resource keep their color. From
        // Lollipop on, the cast is applied to the progress drawable's current drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((LayerDrawable)progress.getProgressDrawable().getCurrent()).getDrawable(2).mutate().setTint(color);
        } else {
            ((LayerDrawable)progress.getProgressDrawable()).getDrawable(2).mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        dialog = builder.create();

        // Non-cancelable at both the fragment and the dialog, with outside touches ignored;
        // updateViewsForState reapplies setCancelable(false) on every state change.
        setCancelable(false);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new FirmwareUpdateShowListener(this));

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected views, so later updateProgress calls find them null and skip the bar
        // and time text.
        ButterKnife.reset(this);
    }
}
