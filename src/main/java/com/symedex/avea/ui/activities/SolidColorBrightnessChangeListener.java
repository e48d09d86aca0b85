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
        if (BulbManager.getInstance().hasConnectedBulbs()) {
            // Only the button label changes here; unlike the scene sliders, the scene is not
            // activated during the drag, and the value is sent but not stored.
            if (!activity.scene.isActive()) {
                activity.powerButton.setText(R.string.power_button_deactivate);
            }
            activity.sceneScheduler.setSceneBrightness(activity.scene, (float) progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (BulbManager.getInstance().hasConnectedBulbs()) {
            // On release, progress divided by 100 is applied and stored, and settings are saved;
            // nothing happens while disconnected.
            float brightness = (float) seekBar.getProgress() / 100f;
            activity.sceneScheduler.setSceneBrightness(activity.scene, brightness);
            activity.scene.getInfo().setBrightness(brightness);
            activity.sceneScheduler.scheduleCommit();
        }
    }

}
