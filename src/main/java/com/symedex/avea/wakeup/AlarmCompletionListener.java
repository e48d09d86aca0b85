/*
 * Ends the alarm after the alarm asset plays through: it releases and clears the shared player,
 * posts the not-ringing state, cancels the scheduled broadcasts, restores the alarm volume saved
 * before ringing and resets all LEDs.
 */
package com.symedex.avea.wakeup;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.WakeupHolder;
import com.symedex.avea.scenes.SceneScheduler;

class AlarmCompletionListener implements MediaPlayer.OnCompletionListener
{
	final WakeupService service;

	AlarmCompletionListener(WakeupService service) {
		this.service = service;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.release();
		// Cleared so stopAlarm and the media-key handler find no player to touch.
		WakeupService.mediaPlayer = null;
		WakeupService.alarmState = AlarmState.NOT_RINGING;
		AveaApplication.getEventBus().post(new WakeupHolder(WakeupService.alarmState));
		AlarmReceiver.cancelAlarm(service);
		// previousVolume was captured by AlarmStartTask.
		if (WakeupService.audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != service.previousVolume) {
			WakeupService.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, service.previousVolume, 0);
		}
		SceneScheduler.getInstance().resetAllLeds();
	}
}
