/*
 * Opens scene details for a tapped list row by passing the row position straight to the activity;
 * the row id is ignored, so the activity finds the scene by position alone.
 */
package com.symedex.avea.ui.activities;

import android.view.View;
import android.widget.AdapterView;

class MainSceneItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity$$ViewInjector injector;
    final MainActivity activity;

    MainSceneItemClickListener(MainActivity$$ViewInjector injector, MainActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.openSceneDetails(position);
    }

}
