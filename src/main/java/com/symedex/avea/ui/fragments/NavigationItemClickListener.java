/*
 * Passes a tap on a drawer list row to the fragment's onItemClick, keeping only the position; the
 * parent, the row view and the row id are dropped.
 */
package com.symedex.avea.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

class NavigationItemClickListener implements AdapterView.OnItemClickListener {
  final NavigationDrawerFragment$$ViewInjector injector;
  final NavigationDrawerFragment target;

  NavigationItemClickListener(NavigationDrawerFragment$$ViewInjector injector, NavigationDrawerFragment target)
  {
    this.injector = injector;
    this.target = target;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    this.target.onItemClick(position);
  }
}
