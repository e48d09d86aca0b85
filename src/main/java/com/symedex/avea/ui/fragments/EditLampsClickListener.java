/*
 * Forwards a debounced click on the drawer's edit control to NavigationDrawerFragment.editLamps;
 * the clicked view and the stored injector are not used.
 */
package com.symedex.avea.ui.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class EditLampsClickListener extends DebouncingOnClickListener {
  final NavigationDrawerFragment$$ViewInjector injector;
  final NavigationDrawerFragment target;

  EditLampsClickListener(NavigationDrawerFragment$$ViewInjector injector, NavigationDrawerFragment target)
  {
    this.injector = injector;
    this.target = target;
  }

  @Override
  public void doClick(View view)
  {
    this.target.editLamps();
  }
}
