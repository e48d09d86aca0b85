/*
 * Checks under Robolectric that the app starts as its manifest declares: the application object is
 * AveaApplication, the launcher intent names MainActivity, and once scenes have loaded the main
 * list shows exactly the scenes SceneManager holds. No lamp is installed here, so only the scenes
 * built from the assets matter.
 */
package com.symedex.avea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.elgato.avea.R;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends LampTestCase {

    /** The launcher activity of the manifest comes up and lists the scenes built from the assets. */
    @Test
    public void launcherShowsScenesFromAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof AveaApplication);
        // The launcher intent comes from the package manager, not from a hand-built intent, so a
        // change to the manifest's launcher entry fails the next assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Scenes appear only after the looper and the app's threads have run, so the list is read
        // only once at least four exist.
        assertTrue(idleUntil(() -> SceneManager.getInstance().getScenes().size() >= 4));
        ListView list = activity.findViewById(R.id.main_scenes_list_view);
        assertTrue(list.getAdapter().getCount() >= 4);
        // The adapter must show the manager's whole list, not merely reach four rows.
        assertEquals(SceneManager.getInstance().getScenes().size(), list.getAdapter().getCount());
    }
}
