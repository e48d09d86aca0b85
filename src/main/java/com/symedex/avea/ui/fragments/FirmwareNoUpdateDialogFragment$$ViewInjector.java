/*
 * Binds the subtitle TextView of a FirmwareNoUpdateDialogFragment from the inflated layout and
 * stops with an error naming the field if the view is missing. reset clears the field again so the
 * fragment holds no destroyed view.
 */
package com.symedex.avea.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.elgato.avea.R;

/** Sets up view injection via ButterKnife. */
public class FirmwareNoUpdateDialogFragment$$ViewInjector<T extends FirmwareNoUpdateDialogFragment>
   implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fw_update_dialog_subtitle, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.fw_update_dialog_subtitle, "field 'subtitle'");
  }

  @Override public void reset(T target) {
    target.subtitle = null;
  }
}
