/*
 * Drives automatic start and stop of tracking from a TrackingSchedule held in a static field,
 * which setScheduler must fill before any other call. updateSchedule cancels pending alarms, then
 * by mode either waits for a resume time, follows a weekly start/stop window, or keeps tracking
 * on. It sets one exact alarm for the next change and switches tracking through DeviceUtils. Start
 * and stop times are rebuilt as today's date in the time zone stored in preferences, and enabled
 * weekdays are stored in preferences by Calendar day constant.
 */
package com.obromex.ubi.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.obromex.dd.TrackingScheduleReceiver;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TrackingSchedule;
import com.selective.drive.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TrackingScheduler {

    /**
     * Monday-first order used for lookups in getNextDayLabel; the values are Calendar constants,
     * so Sunday is 1 and Saturday is 7.
     */
    public static final List<Integer> WEEK_DAYS = Collections.unmodifiableList(Arrays.asList(
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY));


    /**
     * Shared by every static method; the getters and setters dereference it, so setScheduler must
     * be called first.
     */
    private static TrackingSchedule scheduler;

    public static void updateSchedule(Context context) {

        // Clearing old alarms first means each run leaves at most the one alarm it sets below.
        cancelAlarms(context);

        // In airplane mode tracking is switched off and no alarm is set.
        if (AppUtils.isAirplaneModeOn(context)) {
            DeviceUtils.setTrackingEnabled(context, false);
            return;
        }

        // Deletes the stored record for the current schedule; the in-memory object is still used
        // below.
        removeScheduler();

        switch (getMode()) {

            case "restart":
                // Once the resume time has passed, the mode becomes always_on for an inactive
                // schedule or schedule for an active one, and the method runs again. The second
                // run cannot re-enter this branch because the mode is no longer restart.
                if (getResumeTime().before(Calendar.getInstance())) {
                    if (!scheduler.isActive()) {
                        setMode("always_on");
                    } else {
                        setMode("schedule");
                    }
                    updateSchedule(context);
                } else {
                    Calendar resumeTime = getResumeTime();

                    // Otherwise tracking stays off until the start alarm fires at the resume time.
                    setAlarm(context, resumeTime.getTime(), startPendingIntent(context));

                    stopTracking(context);
                    Log.i("set resume alarm", formatTime(resumeTime));
                }
                break;

            case "schedule":

                Integer today = DateUtils.getCurrentDayOfWeek();
                Map<Integer, Boolean> dayEnabledMap = getDayEnabledMap();

                // A start that is not before the stop means the window runs overnight, for example
                // 22:00 to 06:00.
                boolean startBeforeStop = getStartTime().before(getStopTime());

                // Today counts only if it is enabled and the current time falls before the start
                // or before the stop, or inside a window that runs past midnight; otherwise the
                // search moves on to later days.
                if (dayEnabledMap.get(today)) {
                    switch (resolveNextDay(Calendar.getInstance(), getStartTime(), getStopTime())) {
                        case 0:
                            // Before today's start: the alarm is set for today's start, and
                            // tracking stays off until then.
                            scheduleStartAlarm(context, 0);
                            stopTracking(context);
                            return;
                        case 1:
                            // Inside the window: the alarm is set for today's stop, and tracking
                            // stays on.
                            scheduleStopAlarm(context, 0);
                            startTracking(context);
                            return;
                        case -1:
                            // Both times have passed today; for an overnight window this means
                            // tracking stays on until tomorrow's stop. For a daytime window,
                            // control falls out of the switch to the search below.
                            if (!startBeforeStop) {
                                scheduleStopAlarm(context, 1);
                                startTracking(context);
                                return;
                            }
                    }
                }

                stopTracking(context);

                // Looks at the next six days, wrapping past Saturday: with today Friday (6), i = 7
                // is Saturday and i = 8 becomes Sunday (1). correctDiff is how many days ahead
                // that day is. If no other day is enabled, no alarm is set and tracking stays off.
                for (int i = today + 1; i < today + WEEK_DAYS.size(); i++) {
                    int day = i > WEEK_DAYS.size() ? i - WEEK_DAYS.size() : i;
                    if (dayEnabledMap.get(day)) {
                        // go to correct day
                        int correctDiff = i - today;
                        // call correctAlarm
                        if (startBeforeStop) {
                            scheduleStartAlarm(context, correctDiff);
                        } else {
                            scheduleStopAlarm(context, correctDiff);
                        }
                        return;
                    }
                }

                break;

            case "always_on":
                cancelAlarms(context);
                startTracking(context);
                break;
        }
    }

    public static void removeScheduler() {
        if (scheduler != null)
            UBIApplication.getDatabase().deleteScheduler(scheduler);
    }

    /**
     * Builds today's date in the stored zone ('UTC' when unset) with the schedule's hour and
     * minute. Seconds and milliseconds are fixed at 1.
     */
    public static Calendar getStartTime() {
        SharedPreferences preferences = UBIApplication.getPreferences();
        TimeZone timeZone = TimeZone.getTimeZone(preferences.getString("time_zone_name", "UTC"));
        Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
        calendar.set(Calendar.HOUR_OF_DAY, scheduler.getTimeFromCalendar().get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, scheduler.getTimeFromCalendar().get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MILLISECOND, 1);
        return calendar;
    }

    public static void setStartTime(Calendar startTime) {
        scheduler.setTimeFrom(startTime.getTime());
        Log.i("Scheduler start time", formatTime(startTime));
    }

    /**
     * Same instant as the schedule's restart time, expressed in the stored zone.
     */
    public static Calendar getResumeTime() {
        SharedPreferences preferences = UBIApplication.getPreferences();
        TimeZone timeZone = TimeZone.getTimeZone(preferences.getString("time_zone_name", "UTC"));

        Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
        calendar.setTimeInMillis(scheduler.getAutoRestartAtCalendar().getTimeInMillis());
        return calendar;
    }

    public static void setResumeTime(Calendar resumeTime) {
        scheduler.setAutoRestartAt(resumeTime.getTime());
    }

    public static Calendar getStopTime() {
        SharedPreferences preferences = UBIApplication.getPreferences();
        TimeZone timeZone = TimeZone.getTimeZone(preferences.getString("time_zone_name", "UTC"));
        Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
        calendar.set(Calendar.HOUR_OF_DAY, scheduler.getTimeToCalendar().get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, scheduler.getTimeToCalendar().get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MILLISECOND, 1);
        return calendar;
    }

    public static void setStopTime(Calendar stopTime) {
        scheduler.setTimeTo(stopTime.getTime());
    }

    /**
     * Keys are 'TrackingScheduleSettingsUtils.DAY_' plus the Calendar constant; a day that was
     * never saved counts as enabled.
     */
    public static Map<Integer, Boolean> getDayEnabledMap() {

        SharedPreferences preferences = UBIApplication.getPreferences();

        Map<Integer, Boolean> dayEnabledMap = new HashMap<>();

        for (int day : WEEK_DAYS) {
            dayEnabledMap.put(day, preferences.getBoolean("TrackingScheduleSettingsUtils.DAY_" + day, true));
        }

        return dayEnabledMap;
    }

    /**
     * The map must hold all seven days; a missing entry fails when its null Boolean is unboxed.
     */
    public static void saveDayEnabledMap(Map<Integer, Boolean> dayEnabledMap) {

        SharedPreferences preferences = UBIApplication.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        for (int day : WEEK_DAYS) {
            editor.putBoolean("TrackingScheduleSettingsUtils.DAY_" + day, dayEnabledMap.get(day));
        }

        editor.apply();
    }

    public static void setScheduler(TrackingSchedule trackingSchedule) {
        scheduler = trackingSchedule;
    }

    public static void setMode(String selectedMode) {
        scheduler.setScheduleType(selectedMode);
    }

    public static String getMode() {
        return scheduler.getScheduleType();
    }

    /**
     * Finds how far away the first enabled day is, counting today as offset 0 and searching in
     * WEEK_DAYS order from the current weekday in the calendar's zone. The tomorrow flag shifts
     * the offset by one.
     */
    public static String getNextDayLabel(Context context, Map<Integer, Boolean> dayEnabledMap, Calendar calendar, boolean tomorrow) {

        Calendar now = Calendar.getInstance(calendar.getTimeZone(), Locale.US);
        int currentIndex = WEEK_DAYS.indexOf(now.get(Calendar.DAY_OF_WEEK));

        int firstEnabledDayOfWeekIndex = -1;
        for (int index = 0; index < WEEK_DAYS.size(); index++) {
            int day = WEEK_DAYS.get((currentIndex + index) % WEEK_DAYS.size());
            if (dayEnabledMap.get(day)) {
                firstEnabledDayOfWeekIndex = index;
                break;
            }
        }

        if (tomorrow) {
            firstEnabledDayOfWeekIndex = (firstEnabledDayOfWeekIndex + 1) % WEEK_DAYS.size();
        }

        switch (firstEnabledDayOfWeekIndex) {

            case -1:
                return context.getString(R.string.TrackingSettings_never);

            case 0:
                return context.getString(R.string.TrackingSettings_today);

            case 1:
                return context.getString(R.string.TrackingSettings_tomorrow);

            case 2:
                return context.getString(R.string.TrackingSettings_day_after_tomorrow);

            // Offsets of three or more name the weekday in English: with today Monday and Thursday
            // first enabled, offset 3 gives THURSDAY (5), and getWeekdays()[5] is 'Thursday'.
            default:
                DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
                int dayOfWeek = WEEK_DAYS.get((currentIndex + firstEnabledDayOfWeekIndex) % WEEK_DAYS.size());
                return context.getString(R.string.TrackingSettings_at) + " " + dfs.getWeekdays()[dayOfWeek];
        }
    }

    /**
     * Compares the hour, then the minute; seconds and the date are ignored, so 09:30 on two
     * different days compares as 0.
     */
    public static int compareTimeOfDay(Calendar calendar, Calendar calendar1) {
        if (calendar.get(Calendar.HOUR_OF_DAY) > calendar1.get(Calendar.HOUR_OF_DAY)) {
            return 1;
        }
        if (calendar.get(Calendar.HOUR_OF_DAY) < calendar1.get(Calendar.HOUR_OF_DAY)) {
            return -1;
        }
        if (calendar.get(Calendar.MINUTE) > calendar1.get(Calendar.MINUTE)) {
            return 1;
        }
        if (calendar.get(Calendar.MINUTE) < calendar1.get(Calendar.MINUTE)) {
            return -1;
        }
        return 0;
    }

    // private

    private static void scheduleStartAlarm(Context context, int diff) {
        Calendar correctedStartTime = getStartTime();
        // Adding days through DAY_OF_MONTH relies on the lenient Calendar rolling over, so day 31
        // plus 1 becomes the 1st of the next month.
        correctedStartTime.set(Calendar.DAY_OF_MONTH, correctedStartTime.get(Calendar.DAY_OF_MONTH) + diff);
        setAlarm(context, correctedStartTime.getTime(), startPendingIntent(context));
        Log.i("set Schedule Start", formatTime(correctedStartTime));
    }

    private static void scheduleStopAlarm(Context context, int correctDiff) {
        Calendar correctedStopTime = getStopTime();
        correctedStopTime.set(Calendar.DAY_OF_MONTH, correctedStopTime.get(Calendar.DAY_OF_MONTH) + correctDiff);
        setAlarm(context, correctedStopTime.getTime(), stopPendingIntent(context));
        Log.i("set Schedule Stop", formatTime(correctedStopTime));
    }

    private static void setAlarm(Context context, Date trackingTime, PendingIntent pendingIntent) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sets an exact wall-clock alarm that wakes the device from KitKat on; older releases
            // use plain set.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, trackingTime.getTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, trackingTime.getTime(), pendingIntent);
        }
    }

    private static PendingIntent startPendingIntent(Context context) {
        // The start and stop intents share an action and request code 13 and differ only in an
        // extra, which PendingIntent matching ignores. Both therefore refer to one PendingIntent
        // whose extra FLAG_UPDATE_CURRENT replaces, so only the most recently set alarm is
        // pending.
        Intent intent = new Intent("com.obromex.ubi.TRACKING_SETTINGS_ALARM");
        intent.putExtra(TrackingScheduleReceiver.typeExtra, "start_tracking");
        return PendingIntent.getBroadcast(context, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent stopPendingIntent(Context context) {
        Intent intent = new Intent("com.obromex.ubi.TRACKING_SETTINGS_ALARM");
        intent.putExtra(TrackingScheduleReceiver.typeExtra, "stop_tracking");
        return PendingIntent.getBroadcast(context, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void cancelAlarms(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(startPendingIntent(context));
        alarmManager.cancel(stopPendingIntent(context));
    }

    private static void startTracking(Context context) {
        if (!DeviceUtils.isTrackingEnabled(context)) {
            DeviceUtils.setTrackingEnabled(context, true);
        }
    }

    private static void stopTracking(Context context) {
        if (DeviceUtils.isTrackingEnabled(context)) {
            DeviceUtils.setTrackingEnabled(context, false);
        }
    }

    private static int resolveNextDay(Calendar calendar, Calendar startTime, Calendar stopTime) {

        // All three are instants on today's date, so an overnight window shows up as a start that
        // is not before the stop.
        boolean beforeStart = calendar.before(startTime);
        boolean beforeStop = calendar.before(stopTime);
        boolean startBeforeStop = startTime.before(stopTime);

        // Returns 0 when the start comes next, 1 when the stop comes next, and -1 when both have
        // passed. For 22:00 to 06:00, at 03:00 both lie ahead and the start is not before the
        // stop, giving 1. At 10:00 only the start lies ahead, giving 0, and at 23:00 both have
        // passed, giving -1.
        if (beforeStart && beforeStop) {
            return startBeforeStop ? 0 : 1;
        } else if (beforeStart) {
            return 0;
        } else if (beforeStop) {
            return 1;
        } else {
            return -1;
        }
    }

    private static String formatTime(Calendar calendar) {
        return DateUtils.getDateTimeFormat().format(calendar.getTime());
    }
}
