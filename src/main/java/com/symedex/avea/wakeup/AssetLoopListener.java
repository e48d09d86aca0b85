/*
 * When the morning-birds sound ends, releases its player, clears the shared field and hands over
 * to WakeupService.startPlayback for the alarm asset.
 */
package com.symedex.avea.wakeup;

import android.media.MediaPlayer;

class AssetLoopListener implements MediaPlayer.OnCompletionListener
{
	final AlarmStartTask runnable;

	AssetLoopListener(AlarmStartTask runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.release();
		WakeupService.mediaPlayer = null;
		runnable.service.startPlayback();
	}
}
