package com.symedex.avea.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elgato.avea.R;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.lamp.LampModel;
import com.symedex.avea.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import standin.StandInLamp;

public class NavigationDrawerTest extends LampTestCase {

    /** A first start opens the drawer by itself; once the user has opened it, later starts leave it closed. */
    @Test
    public void drawerOpensByItselfUntilLearned() {
        DrawerLayout first = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isDrawerOpen(GravityCompat.START));
        first.closeDrawer(GravityCompat.START, false);
        first.openDrawer(GravityCompat.START, false);

        DrawerLayout later = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.drawer_layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later.isDrawerOpen(GravityCompat.START));
    }

    /** The drawer lists, toggles, renames and removes a saved lamp, and opens the add-lamp and support screens. */
    @Test
    public void drawerDrivesSavedLamps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp lamp = StandInLamp.install(context, "00:11:22:33:44:55", "Desk", "1.1.2.328");
        saveLamp("00:11:22:33:44:55", "Desk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = main.findViewById(R.id.navdrawer_lamps_list);
        // the lamp's row and the add-lamp row; once connected the lamp shows as available and off
        assertTrue(idleUntil(() -> rows.getChildCount() == 2
                && rows.getChildAt(0).findViewById(R.id.item_lamp_name).getAlpha() == 1f));
        assertEquals("Desk", ((TextView) rows.getChildAt(0).findViewById(R.id.item_lamp_name)).getText().toString());
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.item_lamp_color).getVisibility());

        // off: the active scene (warm white) fades in, and the dot shows the lamp's colour; on: the lamp goes dark
        shadowOf(rows).performItemClick(0);
        assertTrue(idleUntil(() -> rows.getChildAt(0).findViewById(R.id.item_lamp_color).getVisibility() == View.VISIBLE));
        assertArrayEquals(new int[] {0xa00, 0, 0x600, 0xfff}, lamp.fadeTarget());
        assertEquals(0x6DFF6000, ((ColorDrawable) rows.getChildAt(0).findViewById(R.id.item_lamp_color).getBackground()).getColor());
        shadowOf(rows).performItemClick(0);
        assertTrue(idleUntil(() -> rows.getChildAt(0).findViewById(R.id.item_lamp_color).getVisibility() == View.INVISIBLE));
        assertArrayEquals(new int[4], lamp.fadeTarget());
        shadowOf(rows).performItemClick(0); // on again, then turned off as a lamp
        assertTrue(idleUntil(() -> lamp.fadeTarget()[0] > 0));
        new LampModel(BulbManager.getInstance().getConnectedBulbs().get(0)).turnOff();
        assertTrue(idleUntil(() -> Arrays.equals(new int[4], lamp.fadeTarget())));

        // the version row, the support page for the locale, Back closing the open drawer
        assertEquals(context.getString(R.string.navdrawer_version, "1.10.1084"),
                ((TextView) main.findViewById(R.id.navdrawer_version)).getText().toString());
        main.findViewById(R.id.navdrawer_elgato_support).performClick();
        assertEquals(Uri.parse(context.getString(R.string.support_url, Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry())), shadowOf(main).getNextStartedActivity().getData());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll(); // the frame the platform would draw
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        // with a lamp saved, the last row adds one more (mode 1)
        shadowOf(rows).performItemClick(1);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("extra_mode", -1));
        assertFalse(main.isFinishing());

        // edit mode: Done renames, remove drops the last lamp and the welcome flow starts (mode 0)
        main.findViewById(R.id.navdrawer_lamps_edit_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = rows.getChildAt(0).findViewById(R.id.item_lamp_edit_name);
        name.setText("Reading");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(idleUntil(() -> "Reading".equals(lamp.name())));
        rows.getChildAt(0).findViewById(R.id.item_lamp_edit_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("extra_mode", -1));
        assertTrue(main.isFinishing());
        assertFalse(BulbManager.getInstance().hasSavedBulbs(context));
    }
}
