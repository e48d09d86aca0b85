/*
 * Adapter callback that turns a sound selection into playSong on the picker activity, passing the
 * adapter position unchanged.
 */
package com.symedex.avea.ui.activities;

import com.symedex.avea.ui.adapters.SoundSelectionListener;

class SoundPickerAdapterItemListener implements SoundSelectionListener {
    final SoundPickerActivity activity;

    SoundPickerAdapterItemListener(SoundPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSoundSelected(int position) {
        activity.playSong(position);
    }

}
