package com.symedex.avea.ui.adapters;

/**
 * Receives the position of the sound row the user tapped.
 */
public interface SoundSelectionListener {
    void onSoundSelected(int position);
}
