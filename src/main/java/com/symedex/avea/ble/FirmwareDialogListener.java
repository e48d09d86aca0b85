/*
 * Handles the update dialog's buttons according to the dialog's current state, stopping the
 * updater's timer, bus subscription and tasks, and reporting the outcome to the callback. Tasks
 * are cancelled with cancel(false), so a background step already running is not interrupted.
 * Clearing the wait flag lets a blocked waitForReply loop return.
 */
package com.symedex.avea.ble;

import android.content.DialogInterface;

import com.symedex.avea.AveaApplication;

class FirmwareDialogListener implements DialogInterface.OnClickListener {
    final FirmwareUpdater updater;
    final UpdateCallback listener;
    final AveaDevice bulb;

    FirmwareDialogListener(FirmwareUpdater updater, UpdateCallback listener, AveaDevice bulb) {
        this.updater = updater;
        this.listener = listener;
        this.bulb = bulb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancelled on every click, whatever the state or button.
        if (updater.timer != null) {
            updater.timer.cancel();
            updater.timer.purge();
        }
        // States not listed here leave everything but the timer untouched.
        switch (updater.dialog.getCurrentState()) {
            case RUNNING:
                AveaApplication.getEventBus().unregister(updater);
                // Only the negative button aborts a running update; other buttons leave the tasks
                // and dialog running.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    updater.readTask.cancel(false);
                    updater.writeTask.cancel(false);
                    if (updater.waitingForReply) {
                        updater.clearWaiting();
                    }
                    // The lamp stays connected, so no disconnect removes the tag start() added.
                    CommandQueue.getInstance().removeTag(bulb.getAddress());
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onUpdateCancelled(bulb);
                    }
                }
                break;
            case FAILED:
            case DISCONNECTED:
                AveaApplication.getEventBus().unregister(updater);
                updater.readTask.cancel(false);
                updater.writeTask.cancel(false);
                if (updater.waitingForReply) {
                    updater.clearWaiting();
                }

                dialog.dismiss();
                if (listener != null) {
                    // Negative reports failure, positive asks for a retry, and any other button
                    // only dismisses.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        listener.onUpdateFailed(bulb);
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        listener.onUpdateRetry(bulb);
                    }
                }
                break;
            // Closing during a reboot is reported as a cancellation, not a failure.
            case REBOOTING:
                AveaApplication.getEventBus().unregister(updater);
                updater.readTask.cancel(false);
                updater.writeTask.cancel(false);
                if (updater.waitingForReply) {
                    updater.clearWaiting();
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.onUpdateCancelled(bulb);
                }
                break;
            case COMPLETE:
                AveaApplication.getEventBus().unregister(updater);
                updater.readTask.cancel(false);
                updater.writeTask.cancel(false);
                if (updater.waitingForReply) {
                    updater.clearWaiting();
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.onUpdateSucceeded(bulb);
                }
                break;
        }
    }
}
