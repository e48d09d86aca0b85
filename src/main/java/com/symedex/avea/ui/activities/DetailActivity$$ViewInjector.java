/*
 * Binds the detail screen's toolbar view to the activity's toolbar field by resource id and sets
 * that field back to null on reset. The lookup is required, so the layout must contain that view.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.elgato.avea.R;

public class DetailActivity$$ViewInjector<T extends com.symedex.avea.ui.activities.DetailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  @Override public void reset(T target) {
    target.toolbar = null;
  }
}
