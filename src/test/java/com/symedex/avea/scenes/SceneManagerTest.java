/*
 * Checks how SceneManager keeps its catalogue in files/data/scenesJson: built from the assets and
 * saved on a first start, read back with the user's changes after a restart, and rebuilt when a
 * later start finds the file empty or unparsable. clearSingletons from LampTestCase acts as the
 * app starting again.
 */
package com.symedex.avea.scenes;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.symedex.avea.LampTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SceneManagerTest extends LampTestCase {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File scenesFile = new File(context.getFilesDir(), "data/scenesJson");

    private static List<String> names() {
        return SceneManager.getInstance().getScenes().stream().map(Scene::getName).collect(Collectors.toList());
    }

    /** A first start builds the catalogue from the assets and saves it; the next start reads it back. */
    @Test
    public void catalogueIsBuiltSavedAndReloaded() throws Exception {
        // The catalogue order both starts must give; names compares it exactly.
        List<String> sorting = Arrays.asList("calm", "flow", "colors", "wakeup", "color_white");
        SceneManager.getInstance();
        // A non-empty file shows the first build has been saved.
        assertTrue(idleUntil(() -> scenesFile.length() > 0));
        assertEquals(sorting, names());
        Scene flow = SceneManager.getInstance().getScenes().get(1);
        flow.setFavorite(true);
        flow.getInfo().setBrightness(0.3f);
        SceneManager.getInstance().activateScene(flow);
        SceneManager.getInstance().saveScenes();

        clearSingletons(); // the app starts again
        assertEquals(sorting, names());
        // Looked up by id, since the restart creates new Scene objects.
        Scene reloaded = SceneManager.getInstance().getSceneById(flow.getInfo().getId());
        assertTrue(reloaded.isFavorite() && reloaded.isActive());
        assertEquals(0.3f, reloaded.getInfo().getBrightness(), 0f);
        // The active scene must be the very object the catalogue holds, not a separate copy.
        assertSame(reloaded, SceneManager.getInstance().getActiveScene());
    }

    /** A later start with an empty or corrupt scenes file rebuilds the catalogue from the assets. */
    @Test
    public void brokenScenesFileIsRebuilt() throws Exception {
        // Set once, before any manager exists, so every instance built in the loop starts with the
        // preference present.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("scenes_version", 5).commit();
        scenesFile.getParentFile().mkdirs();
        for (String content : new String[] {"", "{not json"}) {
            // Cleared before writing, so the next getInstance, inside idleUntil, reads the broken
            // content.
            clearSingletons();
            FileWriter writer = new FileWriter(scenesFile);
            writer.write(content);
            writer.close();
            // Five scenes and a file over ten bytes show the catalogue was rebuilt and saved over
            // the broken one.
            assertTrue(idleUntil(() -> SceneManager.getInstance().getScenes().size() == 5 && scenesFile.length() > 10));
        }
    }
}
