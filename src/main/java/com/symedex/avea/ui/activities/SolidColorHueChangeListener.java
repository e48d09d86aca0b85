package com.symedex.avea.ui.activities;

import android.widget.SeekBar;

import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.ui.widget.WidgetUtils;
import com.symedex.avea.util.CommonUtils;
import com.elgato.avea.R;

class SolidColorHueChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SolidColorSettingsActivity activity;

    SolidColorHueChangeListener(SolidColorSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, since fromUser is not checked.
        if (BulbManager.getInstance().isConnected()) {
            if (!activity.scene.isOn()) {
                activity.powerButton.setText(R.string.power_button_deactivate);
            }
            // previewHue returns the colour, which is converted for display before tinting the
            // background.
            final int color = activity.sceneController.previewHue(activity.scene, (float) progress / 100f);
            activity.background.setBackgroundColor(CommonUtils.toDisplayColor(color));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (BulbManager.getInstance().isConnected()) {
            // On release the hue is stored, the scene activated with it, settings saved and
            // widgets refreshed.
            final float hue = (float) seekBar.getProgress() / 100f;
            activity.scene.getSettings().setHue(hue);
            activity.sceneController.setActive(activity.scene, true);
            activity.sceneController.save();
            WidgetUtils.updateWidgets(activity);
        }
    }

}
