/*
 * Drives the solid colour group and one colour's settings screen against a connected StandInLamp.
 * The colour is opened through the group's started-for-result intent. The test then powers it,
 * moves the brightness and colour bars, and resets it. It reopens the colour after the singletons
 * are cleared and finally favourites it. Lamp state is read through leds, fadeTarget, dynamics and
 * sceneId once idleUntil has run the looper far enough.
 */
package com.symedex.avea.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;

import com.elgato.avea.R;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.scenes.SceneManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.StandInLamp;

public class SolidColorsTest extends LampTestCase {

    /** The group lists its colours; a colour's power, bars and reset reach the lamp; a favourite closes the group. */
    @Test
    public void colourScreenDrivesLampAndFavoriteClosesGroup() throws Exception {
        // connectLamp returns only after a lamp is connected and the five scenes exist, so index 2
        // below is valid.
        StandInLamp lamp = SceneSettingsActivityTest.connectLamp();
        SolidColorsActivity group = Robolectric.buildActivity(SolidColorsActivity.class, SolidColorsActivity.createIntent(
                RuntimeEnvironment.getApplication(), SceneManager.getInstance().getScenes().get(2))).setup().get();
        ListView list = group.findViewById(R.id.solid_colors_list_view);
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // The group starts its colours for a result, so this intent is needed twice: once to build
        // the settings screen, and later to hand the favourite's result back to the group.
        ShadowActivity.IntentForResult opened = shadowOf(group).getNextStartedActivityForResult();
        SolidColorSettingsActivity red = Robolectric.buildActivity(SolidColorSettingsActivity.class, opened.intent).setup().get();

        red.powerButton.performClick();
        // Waits on the fourth value reaching 0xfff before comparing all four, so the check does
        // not race the power command.
        assertTrue(idleUntil(() -> lamp.leds()[3] == 0xfff));
        assertArrayEquals(new int[] {0, 0, 0, 0xfff}, lamp.leds()); // the mid colour: red
        assertEquals(11, lamp.sceneId()); // Red's scene id
        red.brightnessSeekBar.setProgress(30);
        assertTrue(idleUntil(() -> lamp.dynamics() == 31)); // 2 + 98 * 0.3
        // setProgress alone does not end a drag, so the release that applies the value is sent by
        // hand.
        shadowOf(red.brightnessSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(red.brightnessSeekBar);
        // Progress 100 is the top of the colour bar, which gives the high colour both on the lamp
        // and in the screen background.
        red.colorSeekBar.setProgress(100);
        assertTrue(idleUntil(() -> lamp.fadeTarget()[0] == 0x400));
        assertArrayEquals(new int[] {0x400, 0x100, 0x100, 0xfff}, lamp.fadeTarget()); // the high colour
        assertEquals(0xFFFF4747, ((ColorDrawable) red.background.getBackground()).getColor());

        red.findViewById(R.id.solid_color_settings_reset).performClick();
        // Runs the looper for a full second so the reset has been saved before clearSingletons
        // discards the in-memory state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the click debounce and the save
        clearSingletons(); // the app starts again
        SolidColorSettingsActivity reopened = Robolectric.buildActivity(SolidColorSettingsActivity.class, opened.intent).setup().get();
        // Values 80 and 50 after a restart show that reset was persisted, not only shown on the
        // old screen.
        assertEquals(80, reopened.brightnessSeekBar.getProgress());
        assertEquals(50, reopened.colorSeekBar.getProgress());

        red.favorite.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(red).getResultCode());
        // Both activities run on their own here, so the colour screen's RESULT_OK is delivered to
        // the group by hand before checking that the group finishes.
        shadowOf(group).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(group.isFinishing());
    }
}
