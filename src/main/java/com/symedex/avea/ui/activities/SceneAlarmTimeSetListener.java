/*
 * Saves a time picked in the dialog as the scene's wake-up time and shows it on the settings
 * screen.
 */
package com.symedex.avea.ui.activities;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.symedex.avea.util.TimeFormats;

import java.util.Calendar;
import java.util.GregorianCalendar;

class SceneAlarmTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final SceneSettingsActivity activity;

    SceneAlarmTimeSetListener(SceneSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        final Calendar civilCalendar = new GregorianCalendar();
        civilCalendar.set(Calendar.HOUR_OF_DAY, hour);
        civilCalendar.set(Calendar.MINUTE, minute);
        civilCalendar.set(Calendar.SECOND, 0);

        // Hour and minute replace those of the current date, with seconds zeroed. The stored
        // string is nextOccurrence of that time in date-time format, while the label below shows
        // only the time.
        final String wakeUpTime = TimeFormats.getDateTimeFormat().format(TimeFormats.nextOccurrence(civilCalendar.getTime()));
        final String wakeUpTimeForUser = TimeFormats.getTimeFormat().format(civilCalendar.getTime());
        activity.wakeupTime.setText(wakeUpTimeForUser);
        activity.scene.getInfo().setWakeupTime(wakeUpTime);
        // The commit is scheduled after the info is updated, so the new wake-up time is included.
        activity.sceneScheduler.scheduleCommit();
    }

}
