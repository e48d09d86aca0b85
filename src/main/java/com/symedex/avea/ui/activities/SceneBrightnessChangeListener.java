package com.symedex.avea.ui.activities;

import android.widget.SeekBar;

import com.symedex.avea.ble.BulbManager;
import com.elgato.avea.R;

class SceneBrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SceneSettingsActivity activity;

    SceneBrightnessChangeListener(SceneSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, since fromUser is not checked; an off scene is
        // switched on so the preview shows.
        if (BulbManager.getInstance().isConnected()) {
            if (!activity.scene.isOn()) {
                activity.powerButton.setText(R.string.power_button_deactivate);
                activity.sceneManager.setActive(activity.scene, true);
            }
            // Dragging only previews; progress is divided by 100, e.g. 75 becomes 0.75.
            activity.sceneManager.previewBrightness(activity.scene, (float) progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release the value is applied, preview ends, and settings are saved; nothing is saved
        // while disconnected.
        if (BulbManager.getInstance().isConnected()) {
            float brightness = (float) seekBar.getProgress() / 100f;
            activity.sceneManager.setBrightness(activity.scene, brightness, true);
            activity.sceneManager.setPreviewing(false);
            activity.scene.getSettings().setBrightness(brightness);
            activity.sceneManager.save();
        }
    }

}
