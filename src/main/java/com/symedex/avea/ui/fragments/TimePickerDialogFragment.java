/*
 * Shows a time picker dialog whose start time and result listener the caller sets before it is
 * shown. The time comes from a Calendar given directly or parsed from a string, and without one
 * the picker opens at the current time. The picked time reaches the OnTimeSetListener when the
 * relabeled done button is pressed.
 */
package com.symedex.avea.ui.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.symedex.avea.util.TimeFormats;
import com.elgato.avea.R;

import java.text.ParseException;
import java.util.Calendar;

public class TimePickerDialogFragment extends android.support.v4.app.DialogFragment
{
  private Calendar calendar;
  private TimePickerDialog.OnTimeSetListener listener;

  // creates the time picker dialog
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Calendar time;
    if (this.calendar == null)
      time = Calendar.getInstance();
    else
      time = this.calendar;
    // HOUR_OF_DAY gives the hour in 0–23.
    int hour = time.get(Calendar.HOUR_OF_DAY);
    int minute = time.get(Calendar.MINUTE);
    // The clock shows 12 or 24 hours depending on the device's time format setting.
    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.AppTheme_TimePickerDialog, this.listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
    // With no text the negative button is not shown, which leaves done as the only button.
    timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, null, (DialogInterface.OnClickListener)null);
    // The dialog itself is the click listener because TimePickerDialog hands a positive click on
    // to its OnTimeSetListener.
    timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wakeup_alarm_timepicker_done), timePickerDialog);
    return timePickerDialog;
  }

  /**
   * Only onCreateDialog reads this, so a calendar set after the dialog is built does not move the
   * open picker.
   */
  public void setCalendar(Calendar calendar)
  {
    this.calendar = calendar;
  }

  public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener)
  {
    this.listener = listener;
  }

  public void setTime(String time)
  {
    Calendar parsedCalendar = Calendar.getInstance();
    try
    {
      // On a ParseException the stack trace is printed and parsedCalendar keeps the current time,
      // so the picker then opens at now.
      parsedCalendar.setTime(TimeFormats.getDateTimeFormat().parse(time));
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    setCalendar(parsedCalendar);
  }
}
