/*
 * Binds every view of the scene settings screen into SceneSettingsActivity and wires its input.
 * The reset, alarm info, power, wakeup time and sound views call the matching methods through
 * debounced click listeners, and the favorite checkbox passes its new checked state to
 * favoriteChanged. Every lookup is required, so each id must exist in the layout. reset nulls the
 * fourteen view fields but leaves the listeners attached to the views.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

import com.elgato.avea.R;

public class SceneSettingsActivity$$ViewInjector<T extends com.symedex.avea.ui.activities.SceneSettingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.scene_settings_background, "field 'background'");
    target.background = finder.castView(view, R.id.scene_settings_background, "field 'background'");
    // The same local view both fills the field and gets the listener. The description names both
    // uses, so a failed lookup reports both.
    view = finder.findRequiredView(source, R.id.scene_settings_reset, "field 'reset' and method 'reset'");
    target.reset = finder.castView(view, R.id.scene_settings_reset, "field 'reset'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          // DebouncingOnClickListener drops a second tap that arrives before the first one has
          // been handled, so a quick double tap runs reset once.
          target.reset();
        }
      });
    view = finder.findRequiredView(source, R.id.scene_settings_alarm_info, "field 'alarmInfo' and method 'alarmInfo'");
    target.alarmInfo = finder.castView(view, R.id.scene_settings_alarm_info, "field 'alarmInfo'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.alarmInfo();
        }
      });
    // This listener is attached before onCreate calls favorite.setChecked. For a favorite scene
    // the box turns from unchecked to checked, the listener fires with true, and favoriteChanged
    // returns early because the value already matches the scene.
    view = finder.findRequiredView(source, R.id.scene_settings_favorite, "field 'favorite' and method 'favoriteChanged'");
    target.favorite = finder.castView(view, R.id.scene_settings_favorite, "field 'favorite'");
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(
      new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          android.widget.CompoundButton buttonView,
          boolean isChecked
        ) {
          target.favoriteChanged(isChecked);
        }
      });
    view = finder.findRequiredView(source, R.id.scene_settings_power_button, "field 'powerButton' and method 'power'");
    target.powerButton = finder.castView(view, R.id.scene_settings_power_button, "field 'powerButton'");
    // A debounced power tap runs power once, so it does not toggle the scene or the alarm twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.power();
        }
      });
    // alarmLayout and bottomLayout are plain View fields, so the view is assigned without a cast.
    view = finder.findRequiredView(source, R.id.scene_settings_alarm_layout, "field 'alarmLayout'");
    target.alarmLayout = view;
    view = finder.findRequiredView(source, R.id.scenesettingsalarm_settings_wakeup_time, "field 'wakeupTime'");
    target.wakeupTime = finder.castView(view, R.id.scenesettingsalarm_settings_wakeup_time, "field 'wakeupTime'");
    view = finder.findRequiredView(source, R.id.scenesettingsalarm_settings_sound_name, "field 'soundName'");
    target.soundName = finder.castView(view, R.id.scenesettingsalarm_settings_sound_name, "field 'soundName'");
    view = finder.findRequiredView(source, R.id.scene_settings_bottom_layout, "field 'bottomLayout'");
    target.bottomLayout = view;
    view = finder.findRequiredView(source, R.id.scene_settings_brightness_label, "field 'brightnessLabel'");
    target.brightnessLabel = finder.castView(view, R.id.scene_settings_brightness_label, "field 'brightnessLabel'");
    view = finder.findRequiredView(source, R.id.scene_settings_brightness_seek_bar, "field 'brightnessSeekBar'");
    target.brightnessSeekBar = finder.castView(view, R.id.scene_settings_brightness_seek_bar, "field 'brightnessSeekBar'");
    view = finder.findRequiredView(source, R.id.scene_settings_vividness_label, "field 'vividnessLabel'");
    target.vividnessLabel = finder.castView(view, R.id.scene_settings_vividness_label, "field 'vividnessLabel'");
    view = finder.findRequiredView(source, R.id.scene_settings_vividness_seek_bar, "field 'vividnessSeekBar'");
    target.vividnessSeekBar = finder.castView(view, R.id.scene_settings_vividness_seek_bar, "field 'vividnessSeekBar'");
    // These two containers only get click handlers. No field holds them, so reset has nothing to
    // clear for them.
    view = finder.findRequiredView(source, R.id.scene_settings_alarm_wakeup_time_layout, "method 'alarmTime'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.alarmTime();
        }
      });
    view = finder.findRequiredView(source, R.id.scenesettings_alarm_settings_sound_layout, "method 'alarmSound'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.alarmSound();
        }
      });
  }

  /**
   * Runs when the injected views should no longer be referenced; the listeners set in inject are
   * not removed.
   */
  @Override public void reset(T target) {
    target.toolbar = null;
    target.background = null;
    target.reset = null;
    target.alarmInfo = null;
    target.favorite = null;
    target.powerButton = null;
    target.alarmLayout = null;
    target.wakeupTime = null;
    target.soundName = null;
    target.bottomLayout = null;
    target.brightnessLabel = null;
    target.brightnessSeekBar = null;
    target.vividnessLabel = null;
    target.vividnessSeekBar = null;
  }
}
