/*
 * Debounced click handler that calls morningBirds on the sound picker activity; repeated clicks
 * are dropped until the butterknife base class re-enables and calls doClick.
 */
package com.symedex.avea.ui.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class SoundMorningBirdsClickListener extends DebouncingOnClickListener {
    final SoundPickerActivity$$ViewInjector injector;
    final SoundPickerActivity activity;

    SoundMorningBirdsClickListener(SoundPickerActivity$$ViewInjector injector, SoundPickerActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.morningBirds();
    }

}
