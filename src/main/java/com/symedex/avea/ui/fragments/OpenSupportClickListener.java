/*
 * Forwards a debounced click on the drawer's support control to
 * NavigationDrawerFragment.openSupport; the clicked view is ignored and the injector is only
 * stored.
 */
package com.symedex.avea.ui.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class OpenSupportClickListener extends DebouncingOnClickListener {
  final NavigationDrawerFragment$$ViewInjector injector;
  final NavigationDrawerFragment target;

  OpenSupportClickListener(NavigationDrawerFragment$$ViewInjector injector, NavigationDrawerFragment target)
  {
    this.injector = injector;
    this.target = target;
  }

  @Override
  public void doClick(View view)
  {
    this.target.openSupport();
  }
}
