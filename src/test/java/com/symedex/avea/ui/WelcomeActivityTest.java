/*
 * Drives WelcomeActivity's add-lamp flow against StandInLamp objects, started from the drawer or
 * from an intent carrying extra_mode: naming and saving a lamp, returning to MainActivity, backing
 * out of a search, updating old firmware, cancelling an update and losing a lamp mid-upload. The
 * helpers read the lamps' recorded writes: received looks for a command by its bytes, and blocks
 * collects what was sent on the secondary characteristic, where the firmware image goes.
 * startWelcome waits for the view a case expects, and startUpdate opens the update dialog through
 * the firmware button.
 */
package com.symedex.avea.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elgato.avea.R;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.ui.activities.MainActivity;
import com.symedex.avea.ui.activities.WelcomeActivity;
import com.symedex.avea.ui.fragments.FirmwareUpdateDialogFragment;
import com.symedex.avea.ui.fragments.FirmwareUpdateState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandInLamp;

public class WelcomeActivityTest extends LampTestCase {

    private static boolean received(StandInLamp lamp, String bytes) {
        // Matches on the write's text form ending in a colon, a space and the bytes in hex, so "3C
        // 00" finds a write ending in those two bytes.
        return lamp.writes().stream().anyMatch(w -> w.toString().endsWith(": " + bytes));
    }

    private static List<byte[]> blocks(StandInLamp lamp) {
        // Only secondary-characteristic writes, in the order they were sent.
        return lamp.writes().stream().filter(w -> w.characteristic.equals(StandInLamp.SECONDARY_CHARACTERISTIC))
                .map(w -> w.value).toList();
    }

    private static WelcomeActivity startWelcome(Intent intent, int shownView) throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        View view = welcome.findViewById(shownView);
        // The view turns visible only once the activity has reached that step with a lamp.
        assertTrue(idleUntil(() -> view.getVisibility() == View.VISIBLE));
        return welcome;
    }

    private static FirmwareUpdateDialogFragment startUpdate(WelcomeActivity welcome) {
        welcome.findViewById(R.id.welcome_firmware_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is fetched by its fw_update tag only after idling, since the fragment is
        // added through the looper.
        return (FirmwareUpdateDialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("fw_update");
    }

    /** No lamp saved: the drawer's last row starts mode 0; the lamp is named, saved, and the main screen follows. */
    @Test
    public void addsFirstLampFromDrawer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp lamp = StandInLamp.install(context, "00:11:22:33:44:55", "Lamp", "1.1.2.328");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = main.findViewById(R.id.navdrawer_lamps_list);
        // A single row means no lamp is saved and only the add row shows.
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("extra_mode", -1));
        // With no lamp saved the drawer hands over to mode 0 and finishes the main screen.
        assertTrue(main.isFinishing());

        WelcomeActivity welcome = startWelcome(intent, R.id.welcome_name);
        EditText name = welcome.findViewById(R.id.welcome_name);
        // The name field starts with the lamp's advertised name.
        assertEquals("Lamp", name.getText().toString());
        assertTrue(received(lamp, "44 01")); // its welcome light
        // at 1.1.2.328 it needs no update; OK closes that dialog
        AlertDialog noUpdate = (AlertDialog) ((DialogFragment) welcome.getSupportFragmentManager()
                .findFragmentByTag("fw_no_update")).getDialog();
        noUpdate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(noUpdate.isShowing());

        name.setText("Desk");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done in mode 0 opens MainActivity; in mode 1, as in updatesOldLampThenNamesIt, it starts
        // nothing.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The rename reaches the lamp asynchronously, so the test idles for it; the saved entry
        // carries the new name too.
        assertTrue(idleUntil(() -> "Desk".equals(lamp.name())));
        assertEquals("Desk", BulbManager.getInstance().getSavedBulbs().get(0).getName());

        // on the main screen that follows, a lamp that drops comes back once the user returns
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class, next).setup();
        lamp.disconnect();
        // The full round trip of the lifecycle, as when the user leaves and returns, is what
        // brings the dropped lamp back.
        back.pause().stop().restart().start().resume();
        assertTrue(idleUntil(lamp::isConnected));
    }

    /** Backing out of a search for one more lamp ends it: on the main screen a lamp that drops comes back. */
    @Test
    public void backingOutEndsTheSearch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp lamp = StandInLamp.install(context, "00:11:22:33:44:55", "Desk", "1.1.2.328");
        saveLamp("00:11:22:33:44:55", "Desk");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView rows = main.get().findViewById(R.id.navdrawer_lamps_list);
        // The saved lamp is connected before the search for one more begins.
        assertTrue(idleUntil(() -> rows.getChildCount() == 2 && lamp.isConnected()));
        // With one lamp saved, row 1 is the add row.
        shadowOf(rows).performItemClick(1);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(main.get()).getNextStartedActivity());
        // The calls follow the platform's order for opening one activity over another: pause the
        // old, set up the new, then stop the old.
        main.pause();
        welcome.setup();
        main.stop();
        // Ten seconds of looper time with no new lamp near lets the search run without a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // nothing new is near

        // Returning follows the platform's order too: the welcome screen pauses, the main screen
        // comes back, then the welcome screen is stopped and destroyed.
        welcome.get().onBackPressed();
        welcome.pause();
        main.restart().start().resume();
        welcome.stop().destroy();
        lamp.disconnect();
        assertTrue(idleUntil(lamp::isConnected));
    }

    /** Below 1.1.2.328 the lamp is updated, reboots, comes back; Done leads to naming; mode 1 ends back. */
    @Test
    public void updatesOldLampThenNamesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp lamp = StandInLamp.install(context, "00:11:22:33:44:55", "Lamp", "1.1.2.300").installsVersion("1.1.2.328");
        WelcomeActivity welcome = startWelcome(new Intent(context, WelcomeActivity.class).putExtra("extra_mode", 1),
                R.id.welcome_firmware_button);
        FirmwareUpdateDialogFragment update = startUpdate(welcome);
        ProgressBar progress = update.getDialog().findViewById(R.id.fw_update_dialog_progress);
        // shown keeps the highest progress seen while RUNNING; over 50 proves progress was shown
        // during the upload, not only at its end.
        int[] shown = new int[1];
        assertTrue(idleUntil(() -> {
            if (update.getCurrentState() == FirmwareUpdateState.RUNNING) {
                shown[0] = Math.max(shown[0], progress.getProgress());
            }
            return update.getCurrentState() == FirmwareUpdateState.COMPLETE;
        }));
        assertTrue(shown[0] > 50);
        assertEquals("1.1.2.328", lamp.firmwareVersion());

        // it ran bank A, so it got the file's first image (bank B): 16 bytes a block, after the block's index
        byte[] image = new byte[128];
        // 128 bytes are read, the eight blocks' worth.
        context.getResources().openRawResource(R.raw.ericino_2540_328).read(image);
        List<byte[]> blocks = blocks(lamp);
        assertEquals(8, blocks.size());
        for (int i = 0; i < 8; i++) {
            // The index is the first two bytes, low byte first; block 3, for example, must carry
            // image bytes 48 to 63.
            assertEquals(i, blocks.get(i)[0] | blocks.get(i)[1] << 8);
            assertArrayEquals(Arrays.copyOfRange(image, i * 16, i * 16 + 16), Arrays.copyOfRange(blocks.get(i), 2, 18));
        }

        AlertDialog dialog = (AlertDialog) update.getDialog();
        // The positive button closes the dialog and moves the flow on to naming.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        EditText name = welcome.findViewById(R.id.welcome_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Desk");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(welcome.isFinishing());
        // In mode 1, Done finishes the screen without starting another.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertEquals("Desk", BulbManager.getInstance().getSavedBulbs().get(0).getName());
    }

    /** An update cancelled during the upload leaves the lamps free: naming and the drawer's toggle reach them. */
    @Test
    public void cancelledUpdateLeavesLampsFree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp old = StandInLamp.install(context, "00:11:22:33:44:55", "Old", "1.1.2.300");
        StandInLamp current = StandInLamp.install(context, "00:11:22:33:44:66", "New", "1.1.2.328");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(context, WelcomeActivity.class).putExtra("extra_mode", 1)).setup().get();
        EditText name = welcome.findViewById(R.id.welcome_name);
        View firmware = welcome.findViewById(R.id.welcome_firmware_button);
        for (int step = 0; step < 2; step++) { // the lamps come in either order
            assertTrue(idleUntil(() -> name.getVisibility() == View.VISIBLE || firmware.getVisibility() == View.VISIBLE));
            // Each pass deals with whichever of the firmware button or the name field is up.
            if (firmware.getVisibility() == View.VISIBLE) {
                FirmwareUpdateDialogFragment update = startUpdate(welcome);
                // Cancel comes only after the old lamp has received 3C 00, so it falls inside the
                // update.
                assertTrue(idleUntil(() -> received(old, "3C 00")));
                ((AlertDialog) update.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                name.setText("Desk");
                name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        }
        // Only the current lamp was named.
        assertTrue(idleUntil(() -> "Desk".equals(current.name())));

        ListView rows = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.navdrawer_lamps_list);
        // Two rows: the named lamp and the add row; the lamp whose update was cancelled was not
        // saved.
        assertTrue(idleUntil(() -> rows.getChildCount() == 2));
        shadowOf(rows).performItemClick(0);
        // A non-zero first fade channel shows the drawer's toggle still reaches the lamp after the
        // cancelled update.
        assertTrue(idleUntil(() -> current.fadeTarget()[0] > 0));
    }

    /** Cancel moves on to the next lamp; that one is lost during the upload; Cancel then searches again. */
    @Test
    public void lampLostDuringUploadEndsDisconnected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp one = StandInLamp.install(context, "00:11:22:33:44:55", "One", "1.1.2.300");
        StandInLamp two = StandInLamp.install(context, "00:11:22:33:44:66", "Two", "1.1.2.300");
        WelcomeActivity welcome = startWelcome(new Intent(context, WelcomeActivity.class).putExtra("extra_mode", 1),
                R.id.welcome_firmware_button);
        FirmwareUpdateDialogFragment first = startUpdate(welcome);
        // Either lamp may be offered first, so the test waits for 3C 00 at whichever gets it and
        // assigns the two roles from that.
        assertTrue(idleUntil(() -> received(one, "3C 00") || received(two, "3C 00")));
        StandInLamp cancelled = received(one, "3C 00") ? one : two;
        StandInLamp lost = cancelled == one ? two : one;
        ((AlertDialog) first.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel must close the first dialog before the second update starts.
        assertFalse(first.getDialog().isShowing());

        FirmwareUpdateDialogFragment second = startUpdate(welcome);
        // The lamp drops only after at least one block has reached it, so the loss lands
        // mid-upload.
        assertTrue(idleUntil(() -> !blocks(lost).isEmpty()));
        lost.disconnect();
        assertTrue(idleUntil(() -> second.getCurrentState() != FirmwareUpdateState.RUNNING));
        // The dialog must settle on DISCONNECTED, not on any other end state.
        assertEquals(FirmwareUpdateState.DISCONNECTED, second.getCurrentState());
        // The lamp whose update was cancelled never received a block.
        assertTrue(blocks(cancelled).isEmpty());

        ((AlertDialog) second.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel after the loss puts the screen back to searching and hides the firmware button.
        assertEquals(context.getString(R.string.welcome_searching),
                ((TextView) welcome.findViewById(R.id.welcome_title)).getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.welcome_firmware_button).getVisibility());
    }
}
