/*
 * Shows and edits one scene, found by the id in the launching intent, in one of two modes chosen
 * by scene.isWakeup(). Ordinary scenes get brightness and vividness sliders and a power button
 * that applies or stops the scene on the bulbs. A wakeup scene shows its alarm time and sound, and
 * a power button that schedules, cancels or stops the alarm. Changes are written to the shared
 * Scene and saved through sceneScheduler.scheduleCommit. Bulb events and onResume refresh the
 * button text and title. While the alarm rings, the window shows over the lock screen until a stop
 * or a NOT_RINGING wakeup event clears the flags.
 */
package com.symedex.avea.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.symedex.avea.model.WakeupHolder;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.scenes.SceneScheduler;
import com.symedex.avea.ui.fragments.NavigationDrawerFragment;
import com.symedex.avea.ui.fragments.TimePickerDialogFragment;
import com.symedex.avea.ui.widget.WidgetUtils;
import com.symedex.avea.util.CommonUtils;
import com.symedex.avea.util.ImageUtils;
import com.symedex.avea.util.SpanFormatter;
import com.symedex.avea.util.TimeFormats;
import com.symedex.avea.wakeup.AlarmReceiver;
import com.symedex.avea.wakeup.AlarmState;
import com.symedex.avea.wakeup.WakeupService;
import com.elgato.avea.R;

public class SceneSettingsActivity extends BaseLampActivity {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.scene_settings_background)
    ImageView background;

    @InjectView(R.id.scene_settings_reset)
    ImageView reset;

    @InjectView(R.id.scene_settings_alarm_info)
    ImageView alarmInfo;

    @InjectView(R.id.scene_settings_favorite)
    CheckBox favorite;

    @InjectView(R.id.scene_settings_power_button)
    Button powerButton;

    @InjectView(R.id.scene_settings_alarm_layout)
    View alarmLayout;

    @InjectView(R.id.scenesettingsalarm_settings_wakeup_time)
    TextView wakeupTime;

    @InjectView(R.id.scenesettingsalarm_settings_sound_name)
    TextView soundName;

    @InjectView(R.id.scene_settings_bottom_layout)
    View bottomLayout;

    @InjectView(R.id.scene_settings_brightness_label)
    TextView brightnessLabel;

    @InjectView(R.id.scene_settings_brightness_seek_bar)
    SeekBar brightnessSeekBar;

    @InjectView(R.id.scene_settings_vividness_label)
    TextView vividnessLabel;

    @InjectView(R.id.scene_settings_vividness_seek_bar)
    SeekBar vividnessSeekBar;

    /**
     * Set once in onCreate from the intent id. Every later handler uses it directly, so the id
     * must resolve to a scene.
     */
    Scene scene;

    /**
     * Set by refreshPowerButton when no bulb is connected. While it is true, power and
     * refreshTitle do not treat an active scene as running.
     */
    private boolean powerDisabled;

    final SceneScheduler sceneScheduler = SceneScheduler.getInstance();

    /**
     * Built on the first favorite toggle and reused. It is cancelled when the scene is unfavorited
     * or the activity is destroyed.
     */
    private Toast toast;

    /**
     * Only the scene id travels in the intent. onCreate looks the scene up by that id and uses -1
     * when the extra is missing.
     */
    public static Intent createIntent(Context context, Scene scene) {
        Intent intent = new Intent(context, SceneSettingsActivity.class);
        intent.putExtra("ARG_SCENE_ID", scene.getInfo().getId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked once at creation. These flags are cleared again in power, or when a NOT_RINGING
        // wakeup event arrives.
        if (WakeupService.getAlarmState() == AlarmState.RINGING) {
            // Show over the lock screen and wake the display while the alarm rings
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_scene_settings);
        ButterKnife.inject(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new SceneBackListener(this));

        final NavigationDrawerFragment navigationDrawerFragment =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer is set up only if the fragment exists, is ready and is not in edit mode, and
        // it gets no drawer layout.
        if (navigationDrawerFragment != null && navigationDrawerFragment.isReady() && !navigationDrawerFragment.isEditing()) {
            navigationDrawerFragment.setUp(R.id.navigation_drawer, null);
            applyActionBarPadding(navigationDrawerFragment.getDrawerView(), true);
        }

        scene = SceneManager.getInstance().getSceneById(getIntent().getIntExtra("ARG_SCENE_ID", -1));

        // Removes the action bar background and shows the upper-cased title in the scene's title
        // color. refreshTitle may later make it bold.
        getSupportActionBar().setBackgroundDrawable(null);
        getSupportActionBar().setTitle(SpanFormatter.colorText(
                scene.getTitleColor(),
                scene.getInfo().getTitle().toUpperCase()));

        // The favorite listener fires only if this changes the box's state, and favoriteChanged
        // ignores a value that already matches the scene.
        favorite.setChecked(scene.isFavorite());

        // Ordinary scene: the button text follows scene.isActive. The accent is the scene's own
        // color only when the scene has a color name; otherwise the same fixed color value used
        // for the wakeup favorite drawable is applied.
        if (!scene.isWakeup()) {

            if (scene.isActive()) {
                powerButton.setText(R.string.power_button_deactivate);
            } else {
                powerButton.setText(R.string.power_button_activate);
            }

            if (!TextUtils.isEmpty(scene.getInfo().getColorName())) {
                applyAccentColor(scene.getAccentColor());
            } else {
                applyAccentColor(-208318);
            }

            // The sliders run from 0 to 100 over fractional scene values. Brightness 0.75 becomes
            // progress 75, and power divides by 100f to get 0.75 back. The int cast truncates, so
            // 0.759 also shows as 75.
            brightnessSeekBar.setMax(100);
            vividnessSeekBar.setMax(100);
            brightnessSeekBar.setProgress((int)(scene.getInfo().getBrightness() * 100));
            vividnessSeekBar.setProgress((int)(scene.getInfo().getVividness() * 100));

            brightnessSeekBar.setOnSeekBarChangeListener(new SceneBrightnessChangeListener(this));
            vividnessSeekBar.setOnSeekBarChangeListener(new SceneLevelChangeListener(this));
        } else {
            // Wakeup scene: the slider area is hidden but keeps its space, the reset icon is
            // removed from the layout, and the alarm controls and info icon are shown.
            bottomLayout.setVisibility(View.INVISIBLE);
            alarmLayout.setVisibility(View.VISIBLE);
            reset.setVisibility(View.GONE);
            alarmInfo.setVisibility(View.VISIBLE);

            wakeupTime.setText(TimeFormats.formatTime(scene.getInfo().getWakeupTime()));
            soundName.setText(scene.getInfo().getSoundName());
            favorite.setBackground(ImageUtils.createFavoriteDrawable(-208318));
            // While the alarm rings, the hardware volume keys change the alarm stream rather than
            // the default one.
            if (WakeupService.getAlarmState() == AlarmState.RINGING) {
                setVolumeControlStream(AudioManager.STREAM_ALARM);
            } else {
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
        }

        background.setImageBitmap(CommonUtils.loadBitmap(scene.getBackgroundImage()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // toast stays null until the first favorite toggle, hence the check.
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Only wakeup scenes react. On NOT_RINGING the scene is deactivated and committed, the button
     * goes back to scheduling, the alarm is cancelled and the lock-screen flags from onCreate are
     * cleared. The sticky holder is removed in any alarm state so it is handled once; a non-wakeup
     * scene leaves it on the bus.
     */
    public void onEventMainThread(WakeupHolder wakeupHolder) {
        if (scene.isWakeup()) {
            if (wakeupHolder.getAlarmState() == AlarmState.NOT_RINGING) {
                scene.setActive(false);
                sceneScheduler.scheduleCommit();

                powerButton.setText(R.string.wakeup_alarm_schedule);
                AlarmReceiver.cancelAlarm(this);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            AveaApplication.getEventBus().removeStickyEvent(wakeupHolder);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1698 is the request code that alarmSound passes to the sound picker. The label is
            // read again from scene.getInfo() whatever the result code is.
            case 1698:
                soundName.setText(scene.getInfo().getSoundName());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The refresh also runs on return from other screens, so the button shows alarm or bulb
        // changes made elsewhere.
        if (scene.isWakeup()) {
            refreshAlarmControls();
        } else {
            refreshPowerButton();
        }
    }

    /**
     * Each bulb event goes to the base handler, then the button and title are recomputed from the
     * current bulb state.
     */
    @Override
    public void onEventMainThread(BulbInfo event) {
        super.onEventMainThread(event);
        refreshPowerButton();
    }

    @Override
    public void onEventMainThread(BulbStatus event) {
        super.onEventMainThread(event);
        refreshPowerButton();
    }

    @Override
    public void onEventMainThread(BulbState event) {
        super.onEventMainThread(event);
        refreshPowerButton();
    }

    @OnClick(R.id.scene_settings_alarm_info)
    void alarmInfo() {
        startActivity(new Intent(this, WakeUpInfoActivity.class));
    }

    @OnClick(R.id.scenesettings_alarm_settings_sound_layout)
    void alarmSound() {
        startActivityForResult(new Intent(this, SoundPickerActivity.class), 1698);
    }

    /**
     * The picker opens at the scene's current wakeup time, and the chosen time is delivered to a
     * SceneAlarmTimeSetListener built on this activity.
     */
    @OnClick(R.id.scene_settings_alarm_wakeup_time_layout)
    void alarmTime() {
        TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
        timePickerDialogFragment.setTime(scene.getInfo().getWakeupTime());
        timePickerDialogFragment.setOnTimeSetListener(new SceneAlarmTimeSetListener(this));
        timePickerDialogFragment.show(getSupportFragmentManager(), "time");
    }

    /**
     * Acts only when the checked value differs from the scene's flag, so repeated or programmatic
     * callbacks with the same value do nothing. Favoriting posts a sticky SceneHolder, which
     * MainActivity.onResume uses to scroll to this scene; unfavoriting removes any SceneHolder. In
     * both cases the change is committed and the widgets are asked to update.
     */
    @OnCheckedChanged(R.id.scene_settings_favorite)
    void favoriteChanged(boolean favorite) {
        if (favorite != scene.isFavorite()) {
            scene.setFavorite(favorite);
            sceneScheduler.scheduleCommit();

            if (favorite) {
                // The toast text, including the title, is built once; later favorites show the
                // same toast again.
                if (toast == null) {
                    toast = CommonUtils.makeToast(this,
                            getString(R.string.scene_added_to_favorites, scene.getInfo().getTitle()));
                }
                toast.show();

                AveaApplication.getEventBus().postSticky(new SceneHolder(scene));
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                AveaApplication.getEventBus().removeStickyEvent(SceneHolder.class);
            }

            WidgetUtils.requestWidgetUpdate(CommonUtils.getAppContext());
        }
    }

    /**
     * Wakeup scene: while the alarm rings, a press stops the alarm service, cancels the alarm,
     * deactivates the scene, resets all LEDs and undoes the ringing-only volume and window
     * settings. Otherwise a press toggles between scheduling and cancelling the alarm. Other
     * scenes toggle between stopping all LEDs and applying the scene with the current slider
     * values.
     */
    @OnClick(R.id.scene_settings_power_button)
    void power() {
        if (scene.isWakeup()) {
            if (WakeupService.getAlarmState() == AlarmState.RINGING) {
                Intent stopIntent = new Intent(SceneSettingsActivity.this, WakeupService.class);
                stopIntent.setAction("com.elgato.avea.wakeup.action.STOP_ALARM");
                startService(stopIntent);
                powerButton.setText(R.string.wakeup_alarm_schedule);
                AlarmReceiver.cancelAlarm(SceneSettingsActivity.this);
                scene.setActive(false);
                SceneScheduler.getInstance().resetAllLeds();
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                if (!scene.isActive()) {
                    scene.setActive(true);
                    AlarmReceiver.scheduleAlarm(SceneSettingsActivity.this, false);
                    powerButton.setText(R.string.wakeup_alarm_cancel);
                } else {
                    scene.setActive(false);
                    powerButton.setText(R.string.wakeup_alarm_schedule);
                    AlarmReceiver.cancelAlarm(SceneSettingsActivity.this);
                }
            }

            // Rebuilds the options menu after the alarm state changes.
            supportInvalidateOptionsMenu();

            sceneScheduler.scheduleCommit();
        } else {
            // Stops only when the scene is active, power is enabled and some bulb is active. For
            // example, an active scene with no active bulb is applied again rather than stopped.
            if (scene.isActive() && !powerDisabled && BulbManager.getInstance().hasActiveBulb()) {
                sceneScheduler.stopAllLeds();
            } else {
                scene.setActive(true);

                // Slider progress goes back to a fraction before applying: progress 40 becomes
                // 0.4.
                float brightness = brightnessSeekBar.getProgress() / 100f;
                scene.getInfo().setBrightness(brightness);
                float vividness = vividnessSeekBar.getProgress() / 100f;
                scene.getInfo().setVividness(vividness);
                sceneScheduler.applySceneToAll(scene, true);

                // Marks this scene as the current one after it is sent to all bulbs.
                SceneManager.getInstance().setActiveScene(scene);
            }

            // The text is read from scene.isActive after either branch has run.
            powerButton.setText(scene.isActive()
                    ? R.string.power_button_deactivate
                    : R.string.power_button_activate);

            sceneScheduler.scheduleCommit();
            WidgetUtils.requestWidgetUpdate(CommonUtils.getAppContext());
        }
    }

    /**
     * Only moves the sliders to their default values. Any change to the scene must come from the
     * seek bar listeners set in onCreate, which setProgress notifies.
     */
    @OnClick(R.id.scene_settings_reset)
    void reset() {
        brightnessSeekBar.setProgress((int) (scene.getInfo().getDefaultBrightness() * 100));
        vividnessSeekBar.setProgress((int) (scene.getInfo().getDefaultVividness() * 100));
    }

    /**
     * Three button texts: stop while the alarm rings, cancel when the scene is active (scheduled),
     * and schedule otherwise. The volume keys follow the alarm stream only while it rings.
     */
    private void refreshAlarmControls() {
        if (WakeupService.getAlarmState() == AlarmState.RINGING) {
            powerButton.setText(R.string.wakeup_alarm_stop);
            setVolumeControlStream(AudioManager.STREAM_ALARM);
        } else {
            if (scene.isActive()) {
                powerButton.setText(getString(R.string.wakeup_alarm_cancel));
            } else {
                powerButton.setText(R.string.wakeup_alarm_schedule);
            }
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    /**
     * Enables the button first, so a later call can undo an earlier disable. For ordinary scenes,
     * having no connected bulb disables it and sets powerDisabled. The deactivate text needs both
     * an active bulb and an active scene. Wakeup scenes keep the text set by refreshAlarmControls.
     */
    private void refreshPowerButton() {
        powerButton.setEnabled(true);

        if (!scene.isWakeup()) {
            if (!BulbManager.getInstance().hasConnectedBulbs()) {
                powerButton.setText(R.string.power_button_activate);
                powerButton.setEnabled(false);
                powerDisabled = true;
            } else {
                if (BulbManager.getInstance().hasActiveBulb()) {
                    powerButton.setText(scene.isActive()
                            ? R.string.power_button_deactivate
                            : R.string.power_button_activate);
                } else {
                    powerButton.setText(R.string.power_button_activate);
                }
                powerDisabled = false;
            }
        }

        refreshTitle();
    }

    /**
     * A bold title marks a scene that is really running. This is the same three-part test that
     * power uses to decide whether to stop.
     */
    private void refreshTitle() {
        if (getSupportActionBar() != null) {
            if (scene.isActive() && !powerDisabled && BulbManager.getInstance().hasActiveBulb()) {
                getSupportActionBar().setTitle(SpanFormatter.boldText(SpanFormatter.colorText(
                        scene.getTitleColor(),
                        scene.getInfo().getTitle().toUpperCase())));
            } else {
                getSupportActionBar().setTitle(SpanFormatter.colorText(
                        scene.getTitleColor(),
                        scene.getInfo().getTitle().toUpperCase()));
            }
        }
    }

    /**
     * Colors both labels, both slider thumbs, the progress layer of each slider and the favorite
     * background. Lollipop and later use setTint; older versions use an SRC_ATOP color filter.
     */
    private void applyAccentColor(int color) {
        brightnessLabel.setTextColor(color);
        vividnessLabel.setTextColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            brightnessSeekBar.getThumb().setTint(color);
            vividnessSeekBar.getThumb().setTint(color);
        } else {
            brightnessSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            vividnessSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        // On Lollipop and later, the LayerDrawable is the progress drawable's current drawable.
        // The layer at index 2 is mutated before tinting, so drawables that share its state with
        // other seek bars are not recolored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((LayerDrawable)brightnessSeekBar.getProgressDrawable().getCurrent()).
                    getDrawable(2).mutate().setTint(color);
            ((LayerDrawable)vividnessSeekBar.getProgressDrawable().getCurrent()).
                    getDrawable(2).mutate().setTint(color);
        } else {
            ((LayerDrawable)brightnessSeekBar.getProgressDrawable()).
                    getDrawable(2).mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            ((LayerDrawable)vividnessSeekBar.getProgressDrawable()).
                    getDrawable(2).mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        favorite.setBackground(ImageUtils.createFavoriteDrawable(color));
    }
}
