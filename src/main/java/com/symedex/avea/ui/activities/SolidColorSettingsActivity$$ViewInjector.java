/*
 * Binds the views of the solid color settings layout to the fields of a SolidColorSettingsActivity
 * and attaches its three listeners. inject looks up each view by id in source, casts it to the
 * field's type and assigns it, so inject must run before the activity touches any of those fields.
 * Checked changes on the favorite box go to favoriteChanged, and clicks on the power and reset
 * views go to power and reset. The injector's own reset method only nulls the fields, so the
 * listeners stay attached to the views.
 */
package com.symedex.avea.ui.activities;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.elgato.avea.R;

public class SolidColorSettingsActivity$$ViewInjector<T extends com.symedex.avea.ui.activities.SolidColorSettingsActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if source has no view with the id, and the quoted text names the
    // field in that error.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.solid_color_settings_background, "field 'background'");
    // The background is kept as a plain View, so no cast is needed.
    target.background = view;
    // One lookup serves both the field and the listener, which is why the text names both.
    view = finder.findRequiredView(source, R.id.solid_color_settings_favorite, "field 'favorite' and method 'favoriteChanged'");
    target.favorite = finder.castView(view, R.id.solid_color_settings_favorite, "field 'favorite'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton buttonView,
          boolean isChecked
        ) {
          // CompoundButton also fires this for setChecked calls made in code, so favoriteChanged
          // runs when onCreate sets the initial state, not only when the user taps.
          target.favoriteChanged(isChecked);
        }
      });
    view = finder.findRequiredView(source, R.id.solid_color_settings_power_button, "field 'powerButton' and method 'power'");
    target.powerButton = finder.castView(view, R.id.solid_color_settings_power_button, "field 'powerButton'");
    // The debouncing listener drops further clicks until the main thread has re-enabled it, so a
    // fast double tap calls power once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) {
          target.power();
        }
      });
    view = finder.findRequiredView(source, R.id.solid_color_settings_brightness_label, "field 'brightnessLabel'");
    target.brightnessLabel = finder.castView(view, R.id.solid_color_settings_brightness_label, "field 'brightnessLabel'");
    view = finder.findRequiredView(source, R.id.solid_color_settings_brightness_seek_bar, "field 'brightnessSeekBar'");
    target.brightnessSeekBar = finder.castView(view, R.id.solid_color_settings_brightness_seek_bar, "field 'brightnessSeekBar'");
    view = finder.findRequiredView(source, R.id.solid_color_settings_vividness_label, "field 'colorLabel'");
    target.colorLabel = finder.castView(view, R.id.solid_color_settings_vividness_label, "field 'colorLabel'");
    view = finder.findRequiredView(source, R.id.solid_color_settings_vividness_seek_bar, "field 'colorSeekBar'");
    target.colorSeekBar = finder.castView(view, R.id.solid_color_settings_vividness_seek_bar, "field 'colorSeekBar'");
    // The reset view is looked up only to attach its listener, and no field keeps it.
    view = finder.findRequiredView(source, R.id.solid_color_settings_reset, "method 'reset'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View clickedView
        ) {
          target.reset();
        }
      });
  }

  /**
   * Clears every field that inject filled, so the activity must not read them afterwards.
   */
  @Override public void reset(T target) {
    target.toolbar = null;
    target.background = null;
    target.favorite = null;
    target.powerButton = null;
    target.brightnessLabel = null;
    target.brightnessSeekBar = null;
    target.colorLabel = null;
    target.colorSeekBar = null;
  }
}
