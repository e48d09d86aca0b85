package com.symedex.avea.ui.activities;

import android.widget.SeekBar;

import com.symedex.avea.ble.BulbManager;
import com.elgato.avea.R;

class SolidColorBrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SolidColorSettingsActivity activity;

    SolidColorBrightnessChangeListener(SolidColorSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (BulbManager.getInstance().isConnected()) {
            // Only the button label changes here; unlike the scene sliders, the scene is not
            // activated during the drag.
            if (!activity.scene.isOn()) {
                activity.powerButton.setText(R.string.power_button_deactivate);
            }
            activity.sceneController.previewBrightness(activity.scene, (float) progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (BulbManager.getInstance().isConnected()) {
            // On release, progress divided by 100 is applied, preview ends, and settings are
            // saved; nothing happens while disconnected.
            float brightness = (float) seekBar.getProgress() / 100f;
            activity.sceneController.setBrightness(activity.scene, brightness, true);
            activity.sceneController.setPreviewing(false);
            activity.scene.getSettings().setBrightness(brightness);
            activity.sceneController.save();
        }
    }

}
