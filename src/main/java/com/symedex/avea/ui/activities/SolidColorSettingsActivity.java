/*
 * Edits one scene's brightness, saturation, favorite flag and active state. onCreate resolves the
 * scene from the id that createIntent put in the intent, fills the bars and tints the controls
 * white. Favorite changes, power and reset change the scene and then call scheduleCommit, and
 * favorite and power also ask the widgets to update. Bulb events and onResume call
 * updatePowerButton, which sets the unavailable flag that power and updateTitle read. The activity
 * result is RESULT_OK while the favorite box is checked, which SolidColorsActivity uses to close
 * itself.
 */
package com.symedex.avea.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbState;
import com.symedex.avea.model.BulbStatus;
import com.symedex.avea.model.SceneHolder;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.scenes.SceneScheduler;
import com.symedex.avea.ui.fragments.NavigationDrawerFragment;
import com.symedex.avea.ui.widget.WidgetUtils;
import com.symedex.avea.util.CommonUtils;
import com.symedex.avea.util.ImageUtils;
import com.symedex.avea.util.SpanFormatter;
import com.elgato.avea.R;

public class SolidColorSettingsActivity extends BaseLampActivity {

    /**
     * Key for the scene id extra, read in onCreate with -1 as the fallback.
     */
    private static final String ARG_SCENE_ID = "ARG_SCENE_ID";

    /**
     * ButterKnife.inject in onCreate assigns these fields, so they are not private and are null
     * until then.
     */
    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.solid_color_settings_background) View background;
    @InjectView(R.id.solid_color_settings_favorite) CheckBox favorite;
    @InjectView(R.id.solid_color_settings_power_button) Button powerButton;
    @InjectView(R.id.solid_color_settings_brightness_label) TextView brightnessLabel;
    @InjectView(R.id.solid_color_settings_brightness_seek_bar) SeekBar brightnessSeekBar;
    @InjectView(R.id.solid_color_settings_vividness_label) TextView colorLabel;
    @InjectView(R.id.solid_color_settings_vividness_seek_bar) SeekBar colorSeekBar;

    /**
     * Resolved once in onCreate and shared by every handler below.
     */
    Scene scene;

    /**
     * Created on the first add to favorites and reused, so both the unfavorite branch and
     * onDestroy can cancel the same toast.
     */
    private Toast toast;
    /**
     * Set by updatePowerButton while no bulb is connected; in that state power and updateTitle
     * treat the scene as not running.
     */
    private boolean unavailable = false;
    final SceneScheduler sceneScheduler = SceneScheduler.getInstance();

    /**
     * Only the scene id travels in the intent, and the new activity resolves it again through
     * SceneManager.
     */
    public static Intent createIntent(Context context, Scene scene) {
        Intent intent = new Intent(context, SolidColorSettingsActivity.class);
        intent.putExtra(ARG_SCENE_ID, scene.getInfo().getId());
        return intent;
    }

    /**
     * Paints the labels, thumbs and progress layers in color: API 21 and later use setTint, and
     * older versions use an SRC_ATOP color filter. mutate gives each progress layer its own
     * drawable state, so the tint does not spread to other drawables that share that state.
     */
    private void applyColor(int color) {
        brightnessLabel.setTextColor(color);
        colorLabel.setTextColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            brightnessSeekBar.getThumb().setTint(color);
            colorSeekBar.getThumb().setTint(color);
        } else {
            brightnessSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            colorSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        // Layer 2 of the seek bar's progress drawable is the progress layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((LayerDrawable)brightnessSeekBar.getProgressDrawable().getCurrent()).getDrawable(2).mutate().setTint(color);
            ((LayerDrawable)colorSeekBar.getProgressDrawable().getCurrent()).getDrawable(2).mutate().setTint(color);
        } else {
            ((LayerDrawable)brightnessSeekBar.getProgressDrawable()).getDrawable(2).mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            ((LayerDrawable)colorSeekBar.getProgressDrawable()).getDrawable(2).mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        // A new favorite drawable is built from the color on every call.
        favorite.setBackground(ImageUtils.createFavoriteDrawable(color));
    }

    /**
     * Work is done only when isChecked differs from the scene, but the result is set on every
     * call. For example, opening a scene that is already a favorite makes onCreate's
     * setChecked(true) call this with equal values: nothing is committed and no toast is shown,
     * yet the result becomes RESULT_OK.
     */
    @OnCheckedChanged(R.id.solid_color_settings_favorite) void favoriteChanged(boolean isChecked) {
        int result = RESULT_CANCELED;
        if (isChecked != scene.isFavorite()) {
            scene.setFavorite(isChecked);

            // Queues the changed favorite flag for the scheduler's commit.
            sceneScheduler.scheduleCommit();

            if (isChecked) {
                if (toast == null)
                    toast = CommonUtils.makeToast(this, getString(R.string.scene_added_to_favorites, scene.getInfo().getTitle()));
                toast.show();
                // Posting it as sticky lets subscribers that register later still receive this
                // scene.
                AveaApplication.getEventBus().postSticky(new SceneHolder(scene));
            } else {
                if (toast != null)
                    toast.cancel();
                // Removes whichever SceneHolder is sticky, not only one holding this scene.
                AveaApplication.getEventBus().removeStickyEvent(SceneHolder.class);
            }

            WidgetUtils.requestWidgetUpdate(CommonUtils.getAppContext());
        }
        // RESULT_OK while checked, otherwise RESULT_CANCELED.
        setResult(isChecked ? RESULT_OK : result);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solid_color_settings);
        ButterKnife.inject(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // inject must come first, because toolbar is null until ButterKnife fills it.
        toolbar.setNavigationOnClickListener(new SolidColorBackListener(this));
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer is set up only when it exists, is ready and is not being edited.
        if (navigationDrawerFragment != null && navigationDrawerFragment.isReady() && !navigationDrawerFragment.isEditing()) {
            navigationDrawerFragment.setUp(R.id.navigation_drawer, null);
            applyActionBarPadding(navigationDrawerFragment.getDrawerView(), true);
        }

        // A missing extra gives -1 as the id passed to getSceneById.
        scene = SceneManager.getInstance().getSceneById(getIntent().getIntExtra(ARG_SCENE_ID, -1));
        // Opaque white is used for the title and every tinted control.
        int color = Color.WHITE;

        // Removes the action bar's own background so the view behind it shows through.
        getSupportActionBar().setBackgroundDrawable(null);
        getSupportActionBar().setTitle(SpanFormatter.colorText(color, scene.getInfo().getTitle().toUpperCase()));

        // If the scene is a favorite, this fires favoriteChanged, which is already listening.
        favorite.setChecked(scene.isFavorite());

        applyColor(color);
        powerButton.setText(scene.isActive() ? R.string.power_button_deactivate : R.string.power_button_activate);
        // Brightness from 0 to 1 is shown as a percentage: 0.757 becomes 75, because the cast
        // truncates.
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.setProgress((int) (scene.getInfo().getBrightness() * 100f));
        // The listener is attached after setProgress, so setting the initial value does not reach
        // it.
        brightnessSeekBar.setOnSeekBarChangeListener(new SolidColorBrightnessChangeListener(this));
        background.setBackgroundColor(scene.getBackgroundColor());
        // Saturation is scaled the same way: 0.5 becomes 50, the value reset uses.
        colorSeekBar.setProgress((int) (scene.getInfo().getSaturation() * 100f));
        colorSeekBar.setOnSeekBarChangeListener(new SolidColorHueChangeListener(this));
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels a toast that is still showing so it does not outlive the screen.
        if (toast != null)
            toast.cancel();
    }

    /**
     * Each bulb event refreshes the power label and the title.
     */
    @Override public void onEventMainThread(BulbInfo event) {
        super.onEventMainThread(event);
        updatePowerButton();
    }

    @Override public void onEventMainThread(BulbStatus event) {
        super.onEventMainThread(event);
        updatePowerButton();
    }

    @Override public void onEventMainThread(BulbState event) {
        super.onEventMainThread(event);
        updatePowerButton();
    }

    /**
     * Bulb state may have changed while the screen was paused, so it is read again.
     */
    @Override protected void onResume() {
        super.onResume();
        updatePowerButton();
    }

    /**
     * Brightness goes back to the scene's default, and saturation to 0.5, shown as 50 on the bar.
     */
    @OnClick(R.id.solid_color_settings_reset) void reset() {
        brightnessSeekBar.setProgress((int) (scene.getInfo().getDefaultBrightness() * 100f));
        colorSeekBar.setProgress(50);
        // The bars store their values on release, not on a change made here.
        scene.getInfo().setBrightness(scene.getInfo().getDefaultBrightness());
        scene.getInfo().setSaturation(0.5f);
        sceneScheduler.scheduleCommit();
    }

    /**
     * If the scene is on and there is an available active bulb, all LEDs are stopped. Otherwise
     * the slider values are applied to all bulbs and the scene becomes the active one. In both
     * cases the label follows scene.isActive().
     */
    @OnClick(R.id.solid_color_settings_power_button) void power() {
        // Same test as in updateTitle, so a press stops only what the bold title shows as running.
        if (scene.isActive() && !unavailable && BulbManager.getInstance().hasActiveBulb()) {
            sceneScheduler.stopAllLeds();
        } else {
            // Reads the bars rather than the scene, so a value moved but not yet released is
            // applied too; a progress of 75 gives 0.75.
            float b = brightnessSeekBar.getProgress() / 100f;
            scene.getInfo().setBrightness(b);
            float s = colorSeekBar.getProgress() / 100f;
            scene.getInfo().setSaturation(s);
            // The scene is applied to all bulbs before it is marked active and made SceneManager's
            // active scene.
            sceneScheduler.applySceneToAll(scene, true);
            scene.setActive(true);
            SceneManager.getInstance().setActiveScene(scene);
        }
        powerButton.setText(scene.isActive() ? R.string.power_button_deactivate : R.string.power_button_activate);
        sceneScheduler.scheduleCommit();
        WidgetUtils.requestWidgetUpdate(CommonUtils.getAppContext());
    }

    /**
     * There are three cases. With no connected bulb the button shows activate, is disabled and
     * marks the screen unavailable. With an active bulb the label follows scene.isActive().
     * Otherwise it shows activate even if the scene is active.
     */
    private void updatePowerButton() {
        // The button is enabled first, so it comes back once a bulb reconnects.
        powerButton.setEnabled(true);
        if (!BulbManager.getInstance().hasConnectedBulbs()) {
            powerButton.setText(R.string.power_button_activate);
            powerButton.setEnabled(false);
            unavailable = true;
        } else {
            if (BulbManager.getInstance().hasActiveBulb()) {
                powerButton.setText(scene.isActive() ? R.string.power_button_deactivate : R.string.power_button_activate);
            } else {
                powerButton.setText(R.string.power_button_activate);
            }
            unavailable = false;
        }
        // Runs after unavailable is set, because updateTitle reads it.
        updateTitle();
    }

    private void updateTitle() {
        if (getSupportActionBar() != null) {
            // A running scene shows a bold title; otherwise the same white title is shown in
            // normal weight.
            if (scene.isActive() && !unavailable && BulbManager.getInstance().hasActiveBulb()) {
                getSupportActionBar().setTitle(SpanFormatter.boldText(SpanFormatter.colorText(Color.WHITE, scene.getInfo().getTitle().toUpperCase())));
            } else {
                getSupportActionBar().setTitle(SpanFormatter.colorText(Color.WHITE, scene.getInfo().getTitle().toUpperCase()));
            }
        }
    }
}
