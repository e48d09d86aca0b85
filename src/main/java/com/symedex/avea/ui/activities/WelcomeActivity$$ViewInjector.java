/*
 * Binds WelcomeActivity's view fields to the views of its layout, and clears them again.
 * ButterKnife.inject runs inject with a Finder that looks each id up in source, and
 * ButterKnife.reset, called from onDestroy, runs reset. Every view is looked up as required, so a
 * layout without one of these ids makes the injection fail instead of leaving a field null.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.elgato.avea.R;

public class WelcomeActivity$$ViewInjector<T extends com.symedex.avea.ui.activities.WelcomeActivity> implements ButterKnife.Injector<T> {
  /**
   * Plain View fields take the found view as it is. Typed fields go through castView, which casts
   * the view to the field's type. The quoted text names the field in any error.
   */
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.welcome_root, "field 'root'");
    target.root = view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.welcome_lamp, "field 'lamp'");
    target.lamp = view;
    view = finder.findRequiredView(source, R.id.welcome_lamp_bg_active, "field 'lampBgActive'");
    target.lampBgActive = view;
    view = finder.findRequiredView(source, R.id.welcome_title, "field 'title'");
    target.title = finder.castView(view, R.id.welcome_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.welcome_index, "field 'index'");
    target.index = finder.castView(view, R.id.welcome_index, "field 'index'");
    view = finder.findRequiredView(source, R.id.welcome_progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.welcome_progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.welcome_name, "field 'name'");
    target.name = finder.castView(view, R.id.welcome_name, "field 'name'");
    // The firmware button also gets the debounced click listener, which starts the update.
    view = finder.findRequiredView(source, R.id.welcome_firmware_button, "field 'firmwareButton' and method 'startFirmwareUpdate'");
    target.firmwareButton = finder.castView(view, R.id.welcome_firmware_button, "field 'firmwareButton'");
    view.setOnClickListener(new WelcomeFirmwareClickListener(this, target));
  }

  /**
   * Nulls each field that inject set, so the activity keeps no reference to its views after
   * onDestroy.
   */
  @Override public void reset(T target) {
    target.root = null;
    target.toolbar = null;
    target.lamp = null;
    target.lampBgActive = null;
    target.title = null;
    target.index = null;
    target.progress = null;
    target.name = null;
    target.firmwareButton = null;
  }
}
