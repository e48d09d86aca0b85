/*
 * Schedules and cancels two exact wake-up broadcasts, one that starts the alarm sound and one that
 * starts the light ramp, and forwards each broadcast to WakeupService under a wake lock. The start
 * scene's wake-up time and sound decide when the sound broadcast fires, while the ramp fires 16
 * minutes before the wake-up time. Scheduling enables UpdateWakeupReceiver and cancelling disables
 * it.
 */
package com.symedex.avea.wakeup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.symedex.avea.scenes.Scene;
import com.symedex.avea.scenes.SceneManager;
import com.symedex.avea.util.TimeFormats;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AlarmReceiver extends WakefulBroadcastReceiver
{
	private static AlarmManager alarmManager;
	private static PendingIntent playAlarmIntent;
	private static PendingIntent rampIntent;

	/**
	 * Both PendingIntents use request code 0 but differ by action, so they stay distinct. Building
	 * equal intents again here is what lets cancelAlarm cancel what scheduleAlarm set.
	 */
	public static void initAlarms(Context context) {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent playIntent = new Intent(context, AlarmReceiver.class);
		playIntent.setAction("com.elgato.avea.wakeup.action.PLAY_ALARM");
		playAlarmIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);

		Intent rampAction = new Intent(context, AlarmReceiver.class);
		rampAction.setAction("com.elgato.avea.wakeup.action.BEGIN_RAMP");
		rampIntent = PendingIntent.getBroadcast(context, 0, rampAction, 0);
	}

	public static void scheduleAlarm(Context context, boolean forceSchedule) {
		initAlarms(context);

		Scene scene = SceneManager.getInstance().getStartScene();
		Date alarmTime = null;
		try {
			// A time that fails to parse leaves alarmTime null, so nothing is scheduled, yet the
			// update receiver is still enabled below.
			alarmTime = TimeFormats.getDateTimeFormat().parse(scene.getInfo().getWakeupTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (alarmTime != null) {
			if (!forceSchedule) {
				// A forced schedule keeps the parsed time as it stands; otherwise it is replaced
				// by what TimeFormats.nextOccurrence returns.
				alarmTime = TimeFormats.nextOccurrence(alarmTime);
			}
			// A null or empty sound URI matches none of the branches below and schedules no sound
			// broadcast, only the ramp.
			String soundUri = scene.getInfo().getSoundUri();
			if ("avea://none".equals(soundUri)) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), playAlarmIntent);
			} else if ("avea://morning_birds".equals(soundUri)) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTime() - TimeUnit.MINUTES.toMillis(10), playAlarmIntent);
			} else if (!TextUtils.isEmpty(soundUri)) {
				MediaPlayer alarmPlayer = MediaPlayer.create(context, Uri.parse(soundUri));
				if (alarmPlayer != null) {
					// start early enough that the sound ends 30 seconds after the alarm time
					int alarmLength = alarmPlayer.getDuration();
					// With the alarm at 7:00:00 and a 90 000 ms sound, the broadcast fires at
					// 6:59:00 and the sound ends at 7:00:30.
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTime() - alarmLength + 3*TimeUnit.SECONDS.toMillis(10), playAlarmIntent);
					alarmPlayer.stop();
					alarmPlayer.release();
				} else {
					// A sound that can't be loaded, such as a removed file, still rings at the alarm
					// time, with the alarm asset in its place.
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTime(), playAlarmIntent);
				}
			}
			// the light ramp begins 16 minutes before the alarm time
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTime() - TimeUnit.MINUTES.toMillis(16), rampIntent);
		}

		UpdateWakeupReceiver.enableReceiver(context);
	}

	public static void cancelAlarm(Context context) {
		initAlarms(context);
		alarmManager.cancel(playAlarmIntent);
		alarmManager.cancel(rampIntent);

		UpdateWakeupReceiver.disableReceiver(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentService = new Intent(context, WakeupService.class);
		intentService.setAction(intent.getAction());
		startWakefulService(context, intentService);
	}
}
