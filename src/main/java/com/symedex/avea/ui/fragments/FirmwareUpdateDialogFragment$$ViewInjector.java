/*
 * Looks up the six required views of a FirmwareUpdateDialogFragment in the inflated dialog layout
 * and assigns each to its field, cast to that field's type. A missing view stops injection with an
 * error naming the field. FirmwareUpdateDialogFragment calls reset from onDestroyView.
 */
package com.symedex.avea.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.elgato.avea.R;

/** Sets up view injection via ButterKnife. */
public class FirmwareUpdateDialogFragment$$ViewInjector<T extends FirmwareUpdateDialogFragment>
   implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fw_update_dialog_version, "field 'version'");
    target.version = finder.castView(view, R.id.fw_update_dialog_version, "field 'version'");
    view = finder.findRequiredView(source, R.id.fw_update_dialog_subtitle, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.fw_update_dialog_subtitle, "field 'subtitle'");
    view = finder.findRequiredView(source, R.id.fw_update_dialog_progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.fw_update_dialog_progress, "field 'progress'");
    view = finder.findRequiredView(source, R.id.fw_update_dialog_state, "field 'state'");
    target.state = finder.castView(view, R.id.fw_update_dialog_state, "field 'state'");
    view = finder.findRequiredView(source, R.id.fw_update_dialog_state_bottom, "field 'stateBottom'");
    target.stateBottom = finder.castView(view, R.id.fw_update_dialog_state_bottom, "field 'stateBottom'");
    view = finder.findRequiredView(source, R.id.fw_update_dialog_time_result, "field 'timeResult'");
    target.timeResult = finder.castView(view, R.id.fw_update_dialog_time_result, "field 'timeResult'");
  }

  /**
   * Clears every injected field so the fragment keeps no views of a destroyed layout. Until the
   * next inject, the fragment's null checks see these fields as absent.
   */
  @Override public void reset(T target) {
    target.version = null;
    target.subtitle = null;
    target.progress = null;
    target.state = null;
    target.stateBottom = null;
    target.timeResult = null;
  }
}
