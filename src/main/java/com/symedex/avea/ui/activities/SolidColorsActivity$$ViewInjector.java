/*
 * Binds the toolbar and list view of the solid colors layout to a SolidColorsActivity and sends
 * each list item click to openSolidColorSettings. The injector's reset method clears both fields.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.elgato.avea.R;

public class SolidColorsActivity$$ViewInjector<T extends com.symedex.avea.ui.activities.SolidColorsActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.solid_colors_list_view, "field 'solidColorsListView' and method 'openSolidColorSettings'");
    target.solidColorsListView = finder.castView(view, R.id.solid_colors_list_view, "field 'solidColorsListView'");
    ((android.widget.AdapterView<?>) view).setOnItemClickListener(
      new android.widget.AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          android.widget.AdapterView<?> parent,
          android.view.View clickedView,
          int position,
          long id
        ) {
          // Only the position is forwarded; the parent, clicked view and row id are dropped.
          target.openSolidColorSettings(position);
        }
      });
  }

  /**
   * SolidColorsActivity.onDestroy reaches this through ButterKnife.reset.
   */
  @Override public void reset(T target) {
    target.toolbar = null;
    target.solidColorsListView = null;
  }
}
