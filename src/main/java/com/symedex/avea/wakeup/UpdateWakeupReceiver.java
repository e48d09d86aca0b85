/*
 * Reschedules the wake-up alarm when the device finishes booting or the time zone changes.
 * AlarmReceiver enables this receiver on scheduling and disables it on cancelling, and
 * DONT_KILL_APP keeps the app's process running through that switch.
 */
package com.symedex.avea.wakeup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UpdateWakeupReceiver extends BroadcastReceiver
{
	public static void enableReceiver(Context context) {
		ComponentName component = new ComponentName(context, UpdateWakeupReceiver.class);

		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public static void disableReceiver(Context context) {
		ComponentName component = new ComponentName(context, UpdateWakeupReceiver.class);

		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
			Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {

			// Forced, so the stored wake-up time is used without the next-occurrence step.
			AlarmReceiver.scheduleAlarm(context, true);
		}
    }
}
