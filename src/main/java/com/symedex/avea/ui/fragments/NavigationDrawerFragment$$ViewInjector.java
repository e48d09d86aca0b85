/*
 * Binds six required views of a NavigationDrawerFragment from its layout and wires three of them
 * to handlers. A lamp list item click calls onItemClick, a click on the edit container calls
 * editLamps, and a click on the support view calls openSupport. editButton, editSaveButton,
 * editContainer and supportButton are stored as plain views without a cast. reset nulls the fields
 * but leaves the listeners on the views.
 */
package com.symedex.avea.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.elgato.avea.R;

/** Sets up view injection via ButterKnife. */
public class NavigationDrawerFragment$$ViewInjector<T extends NavigationDrawerFragment>
   implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.navdrawer_lamps_list, "field 'mDrawerListView' and method 'onItemClick'");
    target.mDrawerListView = finder.castView(view, R.id.navdrawer_lamps_list, "field 'mDrawerListView'");
    ((AdapterView<?>) view).setOnItemClickListener(
            new android.widget.AdapterView.OnItemClickListener() {
      @Override public void onItemClick(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        // Only the position reaches the fragment; the adapter view, row view and row id are
        // dropped.
        target.onItemClick(p2);
      }
    });
    view = finder.findRequiredView(source, R.id.navdrawer_version, "field 'version'");
    target.version = finder.castView(view, R.id.navdrawer_version, "field 'version'");
    view = finder.findRequiredView(source, R.id.navdrawer_lamps_edit, "field 'editButton'");
    target.editButton = view;
    view = finder.findRequiredView(source, R.id.navdrawer_lamps_edit_container, "field 'editContainer' and method 'editLamps'");
    target.editContainer = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.editLamps();
        }
      });
    view = finder.findRequiredView(source, R.id.navdrawer_lamps_edit_save, "field 'editSaveButton'");
    target.editSaveButton = view;
    view = finder.findRequiredView(source, R.id.navdrawer_elgato_support, "field 'supportButton' and method 'openSupport'");
    target.supportButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.openSupport();
        }
      });
  }

  @Override public void reset(T target) {
    target.mDrawerListView = null;
    target.version = null;
    target.editButton = null;
    target.editContainer = null;
    target.editSaveButton = null;
    target.supportButton = null;
  }
}
