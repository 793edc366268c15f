/*
 * Formats a Calendar's moment as date-only or time-only text. Each method uses the format that
 * Android's DateFormat picks from the context's locale and the user's settings.
 */
package com.privenex.batterysaver.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DataUtil
{
    public static String getReadableDateFromCalendar(Context context, Calendar cal)
    {
        Date date = cal.getTime();
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    public static String getReadableTimeFromCalendar(Context context, Calendar cal)
    {
        Date date = cal.getTime();
        // getTimeFormat follows the device's 12-hour or 24-hour setting.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
        return dateFormat.format(date);
    }
}
