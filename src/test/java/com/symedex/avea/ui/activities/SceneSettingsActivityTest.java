package com.symedex.avea.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elgato.avea.R;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.SceneManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandInLamp;

public class SceneSettingsActivityTest extends LampTestCase {

    /** A lamp nearby, found and connected by a scan with pairing on. */
    static StandInLamp connectLamp() throws InterruptedException {
        StandInLamp lamp = StandInLamp.install(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "Lamp", "1.1.2.328");
        BulbManager.getInstance().setPairingEnabled(true);
        BulbManager.getInstance().startScan();
        assertTrue(idleUntil(() -> BulbManager.getInstance().hasConnectedBulbs() && SceneManager.getInstance().getScenes().size() == 5));
        return lamp;
    }

    /** Whether the lamp got the command, of this length, after its first `from` writes. */
    static boolean wrote(StandInLamp lamp, int from, int command, int length) {
        List<StandInLamp.Write> writes = lamp.writes();
        return writes.subList(from, writes.size()).stream().anyMatch(w -> w.command() == command && w.value.length == length);
    }

    private static void assertBars(SceneSettingsActivity screen, int brightness, int vividness) {
        assertEquals(brightness, screen.brightnessSeekBar.getProgress());
        assertEquals(vividness, screen.vividnessSeekBar.getProgress());
    }

    private static SceneSettingsActivity open(int index) {
        return Robolectric.buildActivity(SceneSettingsActivity.class, SceneSettingsActivity.createIntent(
                RuntimeEnvironment.getApplication(), SceneManager.getInstance().getScenes().get(index))).setup().get();
    }

    /** Power applies a static or a dynamic scene and stops it; the bars preview, apply and keep their values. */
    @Test
    public void powerBarsResetAndFavorite() throws Exception {
        StandInLamp lamp = connectLamp();
        SceneSettingsActivity screen = open(0);
        screen.powerButton.performClick();
        assertTrue(idleUntil(() -> lamp.brightness() == 3286)); // vividness 0.8
        assertArrayEquals(new int[] {0x200, 0, 0x600, 0xfff}, lamp.leds()); // the mid colour
        assertArrayEquals(new int[] {0x200, 0, 0x600, 0xfff}, lamp.fadeTarget());
        int n = lamp.writes().size();
        SceneSettingsActivity flow = open(1);
        flow.powerButton.performClick();
        assertTrue(idleUntil(() -> wrote(lamp, n, 0x2A, 2))); // start sequence, after the packets
        assertTrue(wrote(lamp, n, 0x15, 17)); // packet 0x15 at offset 0: the 15 compiled bytes
        flow.powerButton.performClick();
        // the lamp fades to dark; its answer turns the button back
        assertTrue(idleUntil(() -> Arrays.equals(new int[4], lamp.fadeTarget())
                && flow.getString(R.string.power_button_activate).equals(flow.powerButton.getText().toString())));

        SeekBar vividness = screen.vividnessSeekBar, brightness = screen.brightnessSeekBar;
        vividness.setProgress(40);
        assertTrue(idleUntil(() -> lamp.brightness() == 1668));
        vividness.setProgress(60);
        shadowOf(vividness).getOnSeekBarChangeListener().onStopTrackingTouch(vividness);
        assertTrue(idleUntil(() -> lamp.brightness() == 2477));
        int k = lamp.writes().size();
        brightness.setProgress(30);
        assertTrue(idleUntil(() -> lamp.dynamics() == 31)); // dynamics: 2 + 98 * 0.3
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        screen.favorite.performClick();
        assertEquals(screen.getString(R.string.scene_added_to_favorites, "Calm"),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        assertBars(open(0), 30, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the debounced save
        clearSingletons(); // the app starts again
        screen = open(0);
        assertBars(screen, 30, 60);
        assertTrue(screen.favorite.isChecked());

        screen.reset.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the click debounce ends
        assertBars(screen, 50, 80);
    }
}
