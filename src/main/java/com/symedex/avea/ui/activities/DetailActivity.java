/*
 * Hosts one fragment, handed over through the static pendingFragment slot, under a toolbar that
 * shows an up arrow.
 */
package com.symedex.avea.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.elgato.avea.R;

public class DetailActivity extends BaseLampActivity {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Shared by all instances. It must be set before this activity is created, and onCreate uses
     * it only once.
     */
    private static Fragment pendingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (pendingFragment != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, pendingFragment).commit();
        }
        // Cleared even when it was already null, so a later instance cannot add the same fragment
        // again.
        pendingFragment = null;
        toolbar.setNavigationOnClickListener(new DetailBackListener(this));
    }
}
