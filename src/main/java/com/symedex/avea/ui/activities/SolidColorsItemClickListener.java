/*
 * Opens solid colour settings for a tapped list row by passing the row position straight to the
 * activity; the row id is ignored, so the colour is found by position alone.
 */
package com.symedex.avea.ui.activities;

import android.view.View;
import android.widget.AdapterView;

class SolidColorsItemClickListener implements AdapterView.OnItemClickListener {
    final SolidColorsActivity$$ViewInjector injector;
    final SolidColorsActivity activity;

    SolidColorsItemClickListener(SolidColorsActivity$$ViewInjector injector, SolidColorsActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.openSolidColorSettings(position);
    }

}
