package com.symedex.avea.ui.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * When a boosted preview ends, the alarm level goes back to the activity's saved level.
 */
class SoundPickerRestoreVolumeListener implements MediaPlayer.OnCompletionListener {
    final SoundPickerActivity activity;

    SoundPickerRestoreVolumeListener(SoundPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        activity.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, activity.savedVolume, 0);
    }

}
