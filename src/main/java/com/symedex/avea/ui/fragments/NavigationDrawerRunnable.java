/*
 * Brings the fragment's drawer toggle indicator in line with the drawer's current open or closed
 * state.
 */
package com.symedex.avea.ui.fragments;

class NavigationDrawerRunnable implements Runnable {
  final NavigationDrawerFragment fragment;

  NavigationDrawerRunnable(NavigationDrawerFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void run()
  {
    this.fragment.drawerToggle.syncState();
  }
}
