/*
 * Turns timestamps into human-readable labels. getRelativeTime parses a string with parseDate,
 * measures whole minutes to now with minutesSince, and maps that count onto minute, hour, day,
 * week, month and year buckets from string resources. getRelativeDay instead compares calendar
 * days in a given time zone to pick today, yesterday or a localized full date.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.text.TextUtils;

import com.selective.drive.R;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RelativeTimeUtils {
    public static String getRelativeTime(String strDate, Context context) {
        Date date = parseDate(strDate);
        long differenceInMillis = date.getTime();
        String relativeTime = null;
        // Dates in the future, or at or before the epoch, match no bucket and the method returns
        // null.
        if (differenceInMillis <= now().getTime() && differenceInMillis > 0) {
            int dateDiff = minutesSince(differenceInMillis);
            if (dateDiff == 0) {
                relativeTime = context.getResources().getString(R.string.just_now);
            } else if (dateDiff == 1) {
                return "1 " + context.getResources().getString(R.string.date_util_unit_minute);
            } else if (dateDiff >= 2 && dateDiff <= 44) {
                relativeTime = dateDiff + " " + context.getResources().getString(R.string.date_util_unit_minutes);
            } else if (dateDiff >= 45 && dateDiff <= 89) {
                relativeTime = "1 " + context.getResources().getString(R.string.date_util_unit_hour);
            } else if (dateDiff >= 90 && dateDiff <= 1439) {
                // Integer division truncates before rounding: 150 minutes gives 150 / 60 = 2
                // hours.
                relativeTime = Math.round(dateDiff / 60) + " " + context.getResources().getString(R.string.date_util_unit_hours);
            } else if (dateDiff >= 1440 && dateDiff <= 2519) {
                relativeTime = context.getResources().getString(R.string.yesterday);
            } else if (dateDiff >= 2520 && dateDiff <= 10079) {
                relativeTime = Math.round(dateDiff / 1440) + " " + context.getResources().getString(R.string.date_util_unit_days);
            } else if (dateDiff >= 10080 && dateDiff <= 10081) {
                relativeTime = context.getResources().getString(R.string.last_week);
            } else if (dateDiff >= 10081 && dateDiff <= 43199) {
                // Integer division again: 20000 minutes gives 20000 / 10080 = 1, and that count
                // also selects the plural form.
                float month = dateDiff / 10080;
                relativeTime = Math.round(month) + " " + context.getResources().getQuantityString(R.plurals.week_ago, Math.round(month));
            } else if (dateDiff >= 43200 && dateDiff <= 86399) {
                relativeTime = context.getResources().getString(R.string.last_month);
            } else if (dateDiff >= 86400 && dateDiff <= 525599) {
                relativeTime = Math.round(dateDiff / 43200) + " " + context.getResources().getString(R.string.date_util_unit_months);
            } else if (dateDiff >= 525600 && dateDiff <= 1051199) {
                relativeTime = context.getResources().getString(R.string.last_year);
            } else {
                // Covers two years and more: 1100000 minutes gives 1100000 / 525600 = 2.
                relativeTime = Math.round(dateDiff / 525600) + " " + context.getResources().getString(R.string.date_util_unit_years);
            }
        }
        return relativeTime;
    }

    public static String getRelativeDay(Date date, TimeZone timeZone, SimpleDateFormat sdf, String today, String yesterday, String optionalFormat, Context context) {

        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(date);
        // Setting the zone after the time keeps the same instant and recomputes the year and
        // day-of-year fields in that zone.
        targetCal.setTimeZone(timeZone);

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeZone(timeZone);

        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.setTimeZone(timeZone);
        // Yesterday is one calendar day back from now in the same zone, so month and year
        // boundaries are handled by Calendar arithmetic.
        yesterdayCal.add(Calendar.DATE, -1);

        if (targetCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) &&
                targetCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)) {
            // When a format is supplied, a date that falls today is shown formatted with it in
            // that zone instead of the today label.
            if (!TextUtils.isEmpty(optionalFormat))
                return DateUtils.formatDate(date, optionalFormat, timeZone);
            else return today;
        } else if (targetCal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) &&
                targetCal.get(Calendar.DAY_OF_YEAR) == yesterdayCal.get(Calendar.DAY_OF_YEAR)) {
            return yesterday;
        } else {
            return DateUtils.localizeDate(sdf.format(date), context);
        }
    }


    private static int minutesSince(long millis) {
        // Absolute difference, truncated to whole minutes by long division: 119999 ms gives 119
        // seconds and then 1 minute.
        return Math.round((Math.abs(now().getTime() - millis) / 1000) / 60);
    }

    private static Date now() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Tries DateUtils' main date-time format, then this pattern with a zone offset, then
     * DateUtils' fallback format. If all three fail it returns the Date created at the start of
     * the call, so getRelativeTime shows the just_now string for unparseable input.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        Date parsedDate = new Date();
        try {
            parsedDate = DateUtils.getDateTimeFormat().parse(date);
        } catch (ParseException e) {
            try {
                parsedDate = dateFormat.parse(date);
            } catch (ParseException e1) {
                try {
                    parsedDate = DateUtils.getFallbackDateFormat().parse(date);
                } catch (ParseException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return parsedDate;
    }
}
