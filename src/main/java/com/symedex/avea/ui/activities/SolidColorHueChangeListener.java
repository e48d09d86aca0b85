/*
 * Drives the solid-colour slider. While the user drags, it sends the colour and previews it as the
 * background; on release it stores the value, activates the scene, schedules a commit and
 * refreshes widgets.
 */
package com.symedex.avea.ui.activities;

import android.widget.SeekBar;

import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.scenes.SceneManager;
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
        // With no bulb connected, the slider sends nothing and does not tint the background, and
        // releasing it saves nothing.
        if (BulbManager.getInstance().hasConnectedBulbs()) {
            if (!activity.scene.isActive()) {
                activity.powerButton.setText(R.string.power_button_deactivate);
            }
            // setSceneColor sends the blend at this position (at most once per 100 ms), stores it as
            // the scene's saturation and returns it; the colour is converted for display before
            // tinting the background.
            final int color = CommonUtils.parseCompactColor(
                    activity.sceneScheduler.setSceneColor(activity.scene, (float) progress / 100f));
            activity.background.setBackgroundColor(CommonUtils.toDisplayColor(color));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (BulbManager.getInstance().hasConnectedBulbs()) {
            // Progress is divided by 100, so 25 is stored as a saturation of 0.25. The scene is
            // activated only here, not during the drag.
            final float hue = (float) seekBar.getProgress() / 100f;
            activity.scene.getInfo().setSaturation(hue);
            activity.scene.setActive(true);
            SceneManager.getInstance().setActiveScene(activity.scene);
            activity.sceneScheduler.scheduleCommit();
            // Widgets are refreshed last, after the scene is marked active and the commit is
            // scheduled.
            WidgetUtils.requestWidgetUpdate(activity);
        }
    }

}
