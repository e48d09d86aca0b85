package com.symedex.avea.ui.activities;

import android.widget.SeekBar;

import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.SceneManager;
import com.elgato.avea.R;

class SceneLevelChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SceneSettingsActivity activity;

    SceneLevelChangeListener(SceneSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, since fromUser is not checked; an off scene is
        // switched on so the preview shows.
        if (BulbManager.getInstance().hasConnectedBulbs()) {
            if (!activity.scene.isActive()) {
                activity.powerButton.setText(R.string.power_button_deactivate);
                activity.scene.setActive(true);
                SceneManager.getInstance().setActiveScene(activity.scene);
            }
            // While dragging, the scheduler sends at most one update per 100 ms and stores the
            // level as the scene's vividness; progress is divided by 100, e.g. 40 becomes 0.4.
            activity.sceneScheduler.setSceneTemperature(activity.scene, (float) progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release the final level is applied and stored, and settings are saved; nothing is
        // saved while disconnected.
        if (BulbManager.getInstance().hasConnectedBulbs()) {
            float level = (float) seekBar.getProgress() / 100f;
            activity.sceneScheduler.setAllLedsLevel(activity.scene, level, true);
            activity.scene.getInfo().setVividness(level);
            activity.sceneScheduler.scheduleCommit();
        }
    }

}
