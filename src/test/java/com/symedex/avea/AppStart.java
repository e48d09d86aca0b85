package com.symedex.avea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.elgato.avea.R;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInLamp;

/**
 * Starts the app under Robolectric as its users start it: the manifest's application, then the
 * launcher activity, with the stand-in lamp advertising nearby. It prints the main screen's scene
 * list. Run it with the README's start command; the test suite leaves it out.
 */
public class AppStart extends LampTestCase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInLamp.install(context, "00:11:22:33:44:55", "Lamp", "1.1.2.328");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idleUntil(() -> SceneManager.getInstance().getScenes().size() >= 4);

        ListView list = activity.findViewById(R.id.main_scenes_list_view);
        System.out.println("Started " + activity.getClass().getSimpleName() + " with "
                + list.getAdapter().getCount() + " scenes:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Scene scene = (Scene) list.getAdapter().getItem(i);
            System.out.println("  " + scene.getInfo().getTitle());
        }
    }
}
