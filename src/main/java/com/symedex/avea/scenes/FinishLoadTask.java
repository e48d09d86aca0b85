package com.symedex.avea.scenes;

import android.content.SharedPreferences;

import com.symedex.avea.ui.widget.WidgetUtils;
import com.symedex.avea.util.CommonUtils;

/**
 * Task that executes on main thread. Carries the settings of the edited scene over, saves the scenes
 * and stores the scenes version.
 */
class FinishLoadTask implements Runnable {

    final SceneLoader loader;
    final SharedPreferences preferences;

    FinishLoadTask(SceneLoader loader, SharedPreferences preferences) {
        this.loader = loader;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        if (loader.manager.editedScene != null) {
            Scene editingScene = loader.manager.editedScene;
            // Cleared first so that getEditedScene searches the new list instead of returning the
            // cached old scene.
            loader.manager.editedScene = null;
            // The brightness, color position (saturation) and vividness of the old edited scene
            // carry over to the edited scene in the new list.
            loader.manager.getEditedScene().getInfo().setBrightness(editingScene.getInfo().getBrightness());
            loader.manager.getEditedScene().getInfo().setSaturation(editingScene.getInfo().getSaturation());
            loader.manager.getEditedScene().getInfo().setVividness(editingScene.getInfo().getVividness());
        }
        loader.manager.saveScenes();
        // Matches the constructor's check, so assets are not reloaded on the next start unless the
        // saved list is empty.
        preferences.edit().putInt("scenes_version", 5).apply();
        WidgetUtils.requestWidgetUpdate(CommonUtils.getAppContext());
    }
}
