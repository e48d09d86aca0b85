/*
 * Drives an update of one bulb. start holds the command queue with the bulb's address as a tag,
 * registers for sticky bus events, shows the progress dialog and runs the load task, which hands
 * parsed images to the write task. BulbState events for the bulb schedule a delayed notify
 * runnable and a three-minute timeout. A named BulbStatus while updating marks the dialog COMPLETE
 * and schedules a status poll.
 */
package com.symedex.avea.ble;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbScanResult;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.ui.fragments.FirmwareUpdateDialogFragment;
import com.symedex.avea.ui.fragments.FirmwareUpdateState;

import java.util.Timer;

@SuppressWarnings("ConstantConditions")
public class FirmwareUpdater {

    static final String TAG = FirmwareUpdater.class.getSimpleName();

    final AveaDevice bulb;
    final android.support.v7.app.AppCompatActivity activity;

    final FirmwareUpdateDialogFragment dialog;

    private final Handler handler;

    Timer timer;

    /**
     * Cleared by clearWaiting or by waitForReply after its timeout. Volatile: replies clear it on
     * another thread than the update task that polls it.
     */
    volatile boolean waitingForReply;

    private final UpdateCallback listener;

    boolean updating = false;

    /**
     * An AsyncTask instance runs only once, so each updater supports one start.
     */
    AsyncTask<Void, Integer, Boolean> readTask = new FirmwareLoadTask(this);
    AsyncTask<FirmwareImage, Integer, Boolean> writeTask = new FirmwareUpdateTask(this);

    private Runnable timeoutTask = new GuardedNotifyRunnable(this);

    public FirmwareUpdater(android.support.v7.app.AppCompatActivity activity, AveaDevice bulb, UpdateCallback listener) {
        super();
        this.activity = activity;
        this.bulb = bulb;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        dialog = new FirmwareUpdateDialogFragment();
        dialog.setButtonListener(new FirmwareDialogListener(this, listener, bulb));
    }

    /**
     * Reads from startIndex: 4 skipped bytes, 2 bytes of page count, 2 of word count, then 4
     * signature bytes, before building the header and splitting blocks over the image's byte
     * length.
     */
    FirmwareImage parseImage(byte[] data, int startIndex) {

        FirmwareImage image = new FirmwareImage(this);

        int offset = startIndex;

        offset += 4;

        image.pageCount = new byte[2];
        System.arraycopy(data, offset, image.pageCount, 0, 2);
        offset += 2;

        Log.d(TAG, "version: " + String.format("0x%04X", image.getPageCount()) + ", " + image.getHalfPageCount());

        image.wordCount = new byte[2];
        System.arraycopy(data, offset, image.wordCount, 0, 2);
        offset += 2;
        Log.d(TAG, "length: " + String.format("0x%04X", image.getWordCount()) + ", " + image.getByteLength());

        // An even page count selects bank A: 6 gives true, 7 gives false.
        if ((image.getPageCount() & 0x0001) == 0x0000) {
            image.bankA = true;
        } else {
            image.bankA = false;
        }

        image.signature = new byte[4];
        System.arraycopy(data, offset, image.signature, 0, 4);

        image.buildHeader();

        image.splitIntoBlocks(data, startIndex, image.getByteLength());

        StringBuffer sb = new StringBuffer();
        int byteCount = 0;
        for (byte b : image.getHeader()) {
            sb.append(String.format("%02X", b));
            byteCount++;
            if (byteCount % 4 == 0) sb.append(" ");
        }
        Log.d(TAG, "imageNotifyData: " + sb.toString() + "\t");

        return image;
    }

    /**
     * Polls every 50 ms and returns true once the flag is cleared, or false after 40 polls (about
     * 2 s), clearing the flag itself. An interrupted sleep does not count toward the 40.
     */
    boolean waitForReply() {
        boolean result = true;
        int waits = 0;
        while (waitingForReply) {
            try {
                Log.d(TAG, "waiting...");
                Thread.sleep(50);
                waits++;
                if (waits == 40) { // after 40 waits of 50ms, give up
                    result = false;
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!result) {
            clearWaiting();
        }
        return result;
    }

    /**
     * Until the tag is removed, the command queue starts no further writes; sticky registration
     * also delivers events posted before this call.
     */
    public void start() {
        if (bulb != null) {
            CommandQueue.getInstance().addTag(bulb.getAddress());
        }
        AveaApplication.getEventBus().registerSticky(this);
        dialog.show(activity.getSupportFragmentManager(), "fw_update");
        readTask.execute();
    }

    public void clearWaiting() {
        waitingForReply = false;
    }

    public boolean isDialogActive() {
        return dialog.isDialogShowing() && (dialog.getCurrentState() == FirmwareUpdateState.RUNNING) && !updating;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(BulbInfo info) {
        handler.removeCallbacks(timeoutTask);
        // Removing the sticky copy keeps a later registerSticky from receiving it again.
        AveaApplication.getEventBus().removeStickyEvent(info);
    }

    @SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
    public void onEventMainThread(BulbStatus status) {
        // Only events for this bulb with a non-null name count, and only while updating is set.
        if ((status.getBulb() != null) && status.getBulb().getAddress().equals(bulb.getAddress())) {
            if (status.getBulb().getName() != null) { // known
                if (updating) {
                    handler.removeCallbacks(timeoutTask);
                    dialog.setCurrentState(FirmwareUpdateState.COMPLETE);

                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    // A cancelled Timer cannot schedule again, so a new one runs the poll once
                    // after 10 s.
                    timer = new Timer();
                    timer.schedule(new StatusPollTask(this), 10000);
                }
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(BulbState state) {
        // Removing first leaves at most one timeout pending: each matching event restarts the
        // 180000 ms countdown, and events for other bulbs only cancel it.
        handler.removeCallbacks(timeoutTask);
        if ((state.getBulb() != null) && state.getBulb().getAddress().equals(bulb.getAddress())) {
            handler.postDelayed(new DeviceNotifyRunnable(this), 2000);
            handler.postDelayed(timeoutTask, 3 * 60 * 1000);
        }
        AveaApplication.getEventBus().removeStickyEvent(state);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(BulbScanResult result) {
        AveaApplication.getEventBus().removeStickyEvent(result);
    }
}
