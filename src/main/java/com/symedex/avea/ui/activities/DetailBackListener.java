/*
 * Forwards any click on its view to DetailActivity.onBackPressed, so the tap acts like the system
 * back key.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

class DetailBackListener implements View.OnClickListener {
    final DetailActivity activity;

    DetailBackListener(DetailActivity activity) {
        this.activity = activity;

    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
