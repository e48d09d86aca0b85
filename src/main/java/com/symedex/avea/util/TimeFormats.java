/*
 * Formats and parses times in short styles chosen by the device's 24-hour setting: 24-hour devices
 * get German formats and others get US formats. formatTime turns a stored date-time string into a
 * time only. nextOccurrence finds the next moment that matches a time of day.
 */
package com.symedex.avea.util;

import com.symedex.avea.AveaApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormats {
    /**
     * Tries the device's preferred date-time format first, then US, then German, so strings saved
     * under either setting still parse. Returns null on null input or when all three parses fail.
     */
    public static String formatTime(String timeIn) {
        String result = null;
        if (timeIn != null) {
            try {
                result = getTimeFormat().format(getDateTimeFormat().parse(timeIn));
            } catch (ParseException e1) {
                try {
                    result = getTimeFormat().format(getUsDateTimeFormat().parse(timeIn));
                } catch (ParseException e2) {
                    try {
                        result = getTimeFormat().format(getGermanDateTimeFormat().parse(timeIn));
                    } catch (ParseException e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public static DateFormat getDateTimeFormat() {
        boolean is24Hours = android.text.format.DateFormat.is24HourFormat(AveaApplication.getContext());
        return is24Hours ? getGermanDateTimeFormat() : getUsDateTimeFormat();
    }

    public static Date nextOccurrence(Date date) {
        // Starts from now, takes the given hour and minute, and sets seconds to zero. If that
        // moment has already passed, it moves 24 hours ahead. For example, at 18:00 a date at
        // 07:30 yields 07:30 tomorrow, and one at 19:00 yields 19:00 today.
        Date result = new Date();
        result.setHours(date.getHours());
        result.setMinutes(date.getMinutes());
        result.setSeconds(0);
        if (result.before(new Date())) {
            result = new Date(result.getTime() + TimeUnit.DAYS.toMillis(1));
        }
        return result;
    }

    public static DateFormat getGermanDateTimeFormat() {
        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.GERMAN);
    }

    public static DateFormat getUsDateTimeFormat() {
        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.US);
    }

    public static DateFormat getTimeFormat() {
        boolean is24Hours = android.text.format.DateFormat.is24HourFormat(AveaApplication.getContext());
        return is24Hours ? getGermanTimeFormat() : getUsTimeFormat();
    }

    public static DateFormat getGermanTimeFormat() {
        return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.GERMAN);
    }

    public static DateFormat getUsTimeFormat() {
        return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.US);
    }
}
