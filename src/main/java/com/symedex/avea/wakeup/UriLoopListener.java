/*
 * When a sound given by URI ends or fails to load, releases its player and lets
 * WakeupService.startPlayback go on with the alarm asset.
 */
package com.symedex.avea.wakeup;

import android.media.MediaPlayer;

class UriLoopListener implements MediaPlayer.OnCompletionListener
{
	final AlarmStartTask runnable;
	UriLoopListener(AlarmStartTask runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.release();
		WakeupService.mediaPlayer = null;
		runnable.service.startPlayback();
	}
}
