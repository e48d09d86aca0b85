/*
 * Reacts to the navigation drawer opening and closing by updating the host fragment and its
 * activity. Each callback first lets ActionBarDrawerToggle update its indicator. Then, only when
 * the fragment is ready, it rebuilds the options menu and reports the event to EventTracker.
 * Closing also calls editLamps while editMode is set; opening records that the user has seen the
 * drawer, in the fragment and in default shared preferences.
 */
package com.symedex.avea.ui.fragments;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.symedex.avea.tracking.EventTracker;

class NavigationDrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {
  final NavigationDrawerFragment fragment;

  NavigationDrawerToggle(NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescRes, int closeDescRes)
  {
    super(activity, drawerLayout, toolbar, openDescRes, closeDescRes);
    this.fragment = fragment;
  }

  // drawer has been closed
  @Override
  public void onDrawerClosed(View drawerView)
  {
    super.onDrawerClosed(drawerView);
    // The fragment work runs only while isReady() is true. The superclass call above always runs.
    if (fragment.isReady())
    {
      if (fragment.editMode)
        fragment.editLamps();
      fragment.getActivity().supportInvalidateOptionsMenu();
      EventTracker.getInstance().trackDrawerClosed();
    }
  }

  // drawer has been opened
  @Override
  public void onDrawerOpened(View drawerView)
  {
    super.onDrawerOpened(drawerView);
    if (fragment.isReady())
    {
      // The in-memory flag is checked first, so the preference is written only on the first open
      // and never again for this fragment.
      if (!fragment.drawerLearned)
      {
        fragment.drawerLearned = true;
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
      }
      fragment.getActivity().supportInvalidateOptionsMenu();
      EventTracker.getInstance().trackDrawerOpened();
    }
  }
}
