/*
 * Binds the main screen's toolbar, optional drawer layout and scene list, and sends each list item
 * click to openSceneDetails with the clicked position. reset drops all three view references.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.elgato.avea.R;

public class MainActivity$$ViewInjector<T extends com.symedex.avea.ui.activities.MainActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    // Optional lookup with no description, so drawerLayout can stay null when the current layout
    // has no drawer.
    view = finder.findOptionalView(source, R.id.drawer_layout, null);
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.main_scenes_list_view, "field 'mainScenesListView' and method 'openSceneDetails'");
    target.mainScenesListView = finder.castView(view, R.id.main_scenes_list_view, "field 'mainScenesListView'");
    ((android.widget.AdapterView<?>) view).setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override public void onItemClick(
        android.widget.AdapterView<?> parent,
        android.view.View itemView,
        int position,
        long id
      ) {
        // Only the position is passed on; the parent, item view and id are dropped.
        target.openSceneDetails(position);
      }
    });
  }

  /**
   * Only the fields are nulled; the item click listener stays attached to the list view.
   */
  @Override public void reset(T target) {
    target.toolbar = null;
    target.drawerLayout = null;
    target.mainScenesListView = null;
  }
}
