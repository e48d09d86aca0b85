/*
 * The two states of the alarm sound, kept in WakeupService.alarmState and posted to subscribers.
 */
package com.symedex.avea.wakeup;

public enum AlarmState
{
	RINGING, NOT_RINGING
}
