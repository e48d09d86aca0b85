/*
 * Handles the wake-up intents on an IntentService worker thread. PLAY_ALARM and STOP_ALARM are
 * posted to the main looper, BEGIN_RAMP connects the saved bulbs and applies the start scene with
 * the seconds left until wake-up, and the volume keys step the alarm volume while a sound plays.
 * The static fields share the player, ramp, audio manager, state and saved volume with the
 * listener classes and across service instances. Event-bus subscriptions connect bulbs and apply
 * the scene during the ramp.
 */
package com.symedex.avea.wakeup;

import android.animation.ValueAnimator;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.symedex.avea.AveaApplication;
import com.symedex.avea.ble.AveaDevice;
import com.symedex.avea.ble.BulbManager;
import com.symedex.avea.model.BulbInfo;
import com.symedex.avea.model.BulbScanResult;
import com.symedex.avea.model.ScanState;
import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.scenes.SceneScheduler;
import com.symedex.avea.util.TimeFormats;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class WakeupService extends IntentService
{
	/**
	 * Null until an alarm first rings or is stopped, so getAlarmState can return null.
	 */
	static AlarmState alarmState;
	static MediaPlayer mediaPlayer;
	/**
	 * Created only for a sound given by URI; stopAlarm checks it for null.
	 */
	static ValueAnimator volumeRamp;
	/**
	 * Set by AlarmStartTask; stopAlarm uses it once a player exists, and the media-key branch
	 * fetches it if it is still null.
	 */
	static AudioManager audioManager;
	/**
	 * Per instance, set by AlarmStartTask on the instance that plays the alarm.
	 */
	int maxVolume;
	// Static: STOP_ALARM reaches a new service instance, which restores the volume from before the
	// alarm too.
	static int previousVolume;

	public static AlarmState getAlarmState() {
		return alarmState;
	}

	public WakeupService() {
		super("WakeupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.elgato.avea.wakeup.action.PLAY_ALARM".equals(intent.getAction())) {
			// Posting to the main looper lets the player's completion callbacks and the volume
			// ramp run there after this intent's handling returns.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new AlarmStartTask(this, intent));

		} else if ("com.elgato.avea.wakeup.action.STOP_ALARM".equals(intent.getAction())) {
			// Stopped on the main looper too, where the volume ramp sets the player's volume.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					stopAlarm();
				}
			});

		} else if ("com.elgato.avea.wakeup.action.BEGIN_RAMP".equals(intent.getAction())) {

			// Registers for bulb events only once.
			if (!AveaApplication.getEventBus().isRegistered(this)) {
				// Registered with priority 1; the onEventMainThread methods below then receive
				// BulbInfo and BulbScanResult events.
				AveaApplication.getEventBus().register(this, 1);
			}

			if (BulbManager.getInstance().isBluetoothReady()) {
				BulbManager.getInstance().stopScan();
				// With no saved bulbs in memory, they are reloaded using the application context
				// before connecting.
				if (BulbManager.getInstance().getSavedBulbs().isEmpty()) {
					BulbManager.getInstance().reloadSavedBulbs(getApplicationContext());
				}
				BulbManager.getInstance().connectSavedBulbs(true);

				Scene s = SceneManager.getInstance().getStartScene();
				// The scene goes first: applying it drops the commands still queued for the bulbs,
				// the timing among them.
				SceneScheduler.getInstance().applySceneToAll(s, true);
				Date alarmTime = null;
				try {
					alarmTime = TimeFormats.getDateTimeFormat().parse(s.getInfo().getWakeupTime());
				} catch (ParseException e) {}
				if (alarmTime != null) {
					// Seconds left until the wake-up time, truncated: the ramp broadcast 16
					// minutes ahead gives 960. A time already past gives a negative count.
					int alarmSeconds = (int)((alarmTime.getTime() - System.currentTimeMillis()) / 1000);
					SceneScheduler.getInstance().setAllLedsTiming(alarmSeconds);
				}
			}
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				// Each key press moves the alarm stream one step and shows the volume UI; keys
				// pressed while no sound plays are ignored.
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction()) {
					if (audioManager == null) {
						audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					}
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamVolume(AudioManager.STREAM_ALARM) - 1, AudioManager.FLAG_SHOW_UI);
				} else if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction()) {
					if (audioManager == null) {
						audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					}
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamVolume(AudioManager.STREAM_ALARM) + 1, AudioManager.FLAG_SHOW_UI);
				}
			}
		}
	}

	/**
	 * Plays the alarm asset once on the alarm stream, after which AlarmCompletionListener ends the
	 * alarm. Both loop listeners call it after releasing the previous player.
	 */
	final void startPlayback() {
		mediaPlayer = new MediaPlayer();
		Scene s = SceneManager.getInstance().getStartScene();
		AssetFileDescriptor afd = s.getAlarmAsset();
		try {
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mediaPlayer.setOnCompletionListener(new AlarmCompletionListener(this));
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The player is released, playing or not, and the volume from before the alarm restored.
	 * Update listeners are removed before cancel so no further update touches the player.
	 */
	private void stopAlarm() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != previousVolume) {
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
			}
		}
		if (volumeRamp != null) {
			volumeRamp.removeAllUpdateListeners();
			volumeRamp.cancel();
		}
		alarmState = AlarmState.NOT_RINGING;
	}

	/**
	 * Each bulb that reports its info while the start scene is active gets the scene and the
	 * seconds left, so a bulb that connects after the ramp began gets the same timing as the
	 * others.
	 */
	public void onEventMainThread(BulbInfo event) {
		Scene s = SceneManager.getInstance().getStartScene();
		if (s.isActive()) {
			SceneScheduler.getInstance().applySceneToDevice(s, event.getBulb(), true);
			Date alarmTime = null;
			try {
				alarmTime = TimeFormats.getDateTimeFormat().parse(s.getInfo().getWakeupTime());
			} catch (ParseException e) {}
			if (alarmTime != null) {
				int alarmSeconds = (int)((alarmTime.getTime() - System.currentTimeMillis()) / 1000);
				SceneScheduler.getInstance().setLedTiming(alarmSeconds, event.getBulb());
			}
		}
	}

	/**
	 * Once a scan finishes with bulbs found, each is connected and the scan is closed; a scan with
	 * no list, or one still running, is ignored.
	 */
	public void onEventMainThread(BulbScanResult result) {
		if (result.getBulbs() != null && result.getScanState() == ScanState.SCAN_FINISHED) {
			for (AveaDevice dev: result.getBulbs()) {
				BulbManager.getInstance().connectBulb(dev, true);
			}
			BulbManager.getInstance().finishScan();
		}
	}
}
