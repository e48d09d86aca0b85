/*
 * Checks the main screen's scene list under Robolectric. The test waits for the scenes to load,
 * then clicks each row and checks which activity starts. It then favourites a solid colour from
 * its settings screen and checks that the main list selects that row when the main screen resumes.
 */
package com.symedex.avea.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.elgato.avea.R;
import com.symedex.avea.LampTestCase;
import com.symedex.avea.scenes.SceneManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends LampTestCase {

    /** The list shows the scenes, a tap opens the screen for the kind of scene, a new favourite is scrolled to. */
    @Test
    public void listOpensScreensAndScrollsToFavorite() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Scenes load asynchronously, so idleUntil runs the looper until SceneManager holds five
        // before the adapter is read.
        assertTrue(idleUntil(() -> SceneManager.getInstance().getScenes().size() == 5));
        ListView list = main.findViewById(R.id.main_scenes_list_view);
        assertEquals(5, list.getAdapter().getCount());
        // populateItems makes the ListView create its row views, which
        // findIndexOfItemContainingText needs in order to search their text.
        shadowOf(list).populateItems();
        assertEquals(1, shadowOf(list).findIndexOfItemContainingText("FLOW"));

        // Expected target for each row index in list order: row 2 opens the group screen and row 4
        // opens a single colour's settings.
        Class<?>[] screens = {SceneSettingsActivity.class, SceneSettingsActivity.class, SolidColorsActivity.class,
                SceneSettingsActivity.class, SolidColorSettingsActivity.class};
        // Kept outside the loop so the row 4 intent can open that same colour's settings screen
        // below.
        Intent intent = null;
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }

        // Pausing before the favourite and resuming after lets the main screen pick up the new
        // favourite on resume.
        controller.pause();
        SolidColorSettingsActivity white = Robolectric.buildActivity(SolidColorSettingsActivity.class, intent).setup().get();
        white.favorite.performClick();
        controller.resume();
        assertEquals(4, list.getSelectedItemPosition());
    }
}
