/*
 * Starts the alarm sound on the main looper, chosen by the start scene's sound URI: none, the
 * morning-birds asset, or any other URI, which also gets a volume ramp. When either sound ends, a
 * loop listener hands over to the alarm asset through WakeupService.startPlayback. The alarm
 * stream volume is saved first so the end of the alarm can restore it, and ring marks the state as
 * ringing. Last, it opens the scene settings over the main screen and releases the broadcast's
 * wake lock.
 */
package com.symedex.avea.wakeup;

import android.animation.ValueAnimator;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.model.WakeupHolder;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.scenes.SceneScheduler;
import com.symedex.avea.ui.activities.MainActivity;
import com.symedex.avea.ui.activities.SceneSettingsActivity;

import java.io.IOException;

class AlarmStartTask implements Runnable
{
	final WakeupService service;
	final Intent intent;

	AlarmStartTask(WakeupService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	@Override
	public void run() {
		// The audio manager and the maximum and current alarm volumes are read before any change,
		// so previousVolume holds the level to restore when the alarm is stopped or ends.
		WakeupService.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
		service.maxVolume = WakeupService.audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		service.previousVolume = WakeupService.audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

		// An empty or null URI matches no branch, so nothing plays and only the activities below
		// are opened.
		String audioUri = SceneManager.getInstance().getStartScene().getInfo().getSoundUri();
		// With no sound the LEDs are reset and ring is not called, so the state is not set to
		// ringing.
		if ("avea://none".equals(audioUri)) {
			SceneScheduler.getInstance().resetAllLeds();
		} else if ("avea://morning_birds".equals(audioUri)) {
			WakeupService.mediaPlayer = new MediaPlayer();
			Scene s = SceneManager.getInstance().getStartScene();
			AssetFileDescriptor afd = s.getMorningBirdsAsset();
			try {
				WakeupService.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				WakeupService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				WakeupService.mediaPlayer.setOnCompletionListener(new AssetLoopListener(this));
				WakeupService.mediaPlayer.prepare();
				WakeupService.mediaPlayer.start();
				ring();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (!TextUtils.isEmpty(audioUri)) {
			final Uri uri = Uri.parse(audioUri);
			WakeupService.mediaPlayer = new MediaPlayer();
			try {
				WakeupService.mediaPlayer.setDataSource(service.getApplicationContext(), uri);
				WakeupService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				WakeupService.mediaPlayer.setOnCompletionListener(new UriLoopListener(this));
				WakeupService.mediaPlayer.prepare();
				WakeupService.mediaPlayer.start();
				// The player volume rises linearly from 0 to 1 over one play of the sound: with a
				// 60 s sound it is 0.25 after 15 s.
				WakeupService.volumeRamp = ValueAnimator.ofFloat(0f, 1f);
				WakeupService.volumeRamp.setDuration(WakeupService.mediaPlayer.getDuration());
				WakeupService.volumeRamp.setInterpolator(new LinearInterpolator());
				WakeupService.volumeRamp.addUpdateListener(new VolumeRampListener(this));
				WakeupService.volumeRamp.start();
				ring();
			} catch (IOException e) {
				e.printStackTrace();
				// A sound that can't be loaded, such as a removed file, gives way to the alarm
				// asset at once, as its end would, and the alarm rings all the same.
				new UriLoopListener(this).onCompletion(WakeupService.mediaPlayer);
				ring();
			}
		}

		// The back stack puts MainActivity and its parents under the start scene's settings, so
		// Back leaves the settings for the main screen.
		TaskStackBuilder builder = TaskStackBuilder.create(service);
		builder.addParentStack(MainActivity.class);
		builder.addNextIntent(new Intent(service, MainActivity.class));
		builder.addNextIntent(SceneSettingsActivity.createIntent(service, SceneManager.getInstance().getStartScene()));
		builder.startActivities();

		// releases the wake lock taken when the alarm broadcast started the service
		AlarmReceiver.completeWakefulIntent(intent);
	}

	/**
	 * A volume below half is raised to half, rounded down. With max 15 the threshold is 7.5, so any
	 * volume from 0 to 7 becomes 7. A sticky event lets subscribers that register later still see
	 * the ringing state.
	 */
	private void ring() {
		if (service.previousVolume < service.maxVolume / 2.0f) {
			WakeupService.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) Math.floor(service.maxVolume / 2.0f), 0);
		}
		WakeupService.alarmState = AlarmState.RINGING;
		AveaApplication.getEventBus().postSticky(new WakeupHolder(WakeupService.alarmState));
	}
}
