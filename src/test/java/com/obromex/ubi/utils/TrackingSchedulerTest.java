/*
 * Tests TrackingScheduler's decisions about whether tracking runs now and which alarm comes next,
 * read from Robolectric's shadow AlarmManager. Each case first stores the time zone "UTC" in the
 * app preferences. It then builds a TrackingSchedule, optionally limits the enabled weekdays,
 * hands the schedule to setScheduler, and calls updateSchedule. The schedule is set before
 * updateSchedule in every case, because the state checked afterwards comes from that call.
 */
package com.obromex.ubi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TrackingSchedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The rules of the tracking schedule: which alarm is set and whether tracking runs now. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackingSchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // The schedule's hours are read in this zone, so storing UTC makes the expected alarm
        // times independent of the JVM's zone name setting.
        UBIApplication.getPreferences().edit().putString("time_zone_name", "UTC").commit();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static TrackingSchedule schedule(boolean active, String mode) {
        // Id 1, the active flag and the mode are the values that matter here; the other text
        // fields are left empty.
        TrackingSchedule s = new TrackingSchedule(1, active, "", "", "", new ArrayList<>(), "", mode);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 7);
        start.set(Calendar.MINUTE, 30);
        s.setTimeFrom(start.getTime());
        // Only the hour changes, so the window runs from 07:30 to 19:30 today.
        start.set(Calendar.HOUR_OF_DAY, 19);
        s.setTimeTo(start.getTime());
        return s;
    }

    private static void onlyDay(int day) {
        Map<Integer, Boolean> days = new HashMap<>();
        // Every weekday in WEEK_DAYS is mapped to false except the one given.
        for (int d : TrackingScheduler.WEEK_DAYS) days.put(d, d == day);
        TrackingScheduler.saveDayEnabledMap(days);
    }

    @Test
    public void aPauseStopsTrackingUntilTheResumeAlarm() {
        TrackingSchedule s = schedule(true, "restart");
        Date resume = new Date(System.currentTimeMillis() + 3 * 3600 * 1000L);
        s.setAutoRestartAt(resume);
        TrackingScheduler.setScheduler(s);
        TrackingScheduler.updateSchedule(context);
        assertFalse(DeviceUtils.isTrackingEnabled(context));
        // Both times are divided by 1000, so they are compared to the second and any millisecond
        // difference is ignored.
        assertEquals(resume.getTime() / 1000, alarms.getNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void aPastPauseOfAnInactiveScheduleTurnsTrackingOn() {
        DeviceUtils.setTrackingEnabled(context, false);
        TrackingSchedule s = schedule(false, "restart");
        s.setAutoRestartAt(new Date(System.currentTimeMillis() - 60000));
        TrackingScheduler.setScheduler(s);
        TrackingScheduler.updateSchedule(context);
        // An inactive schedule whose restart time has passed is expected to switch to always_on,
        // enable tracking and leave no alarm set.
        assertEquals("always_on", TrackingScheduler.getMode());
        assertTrue(DeviceUtils.isTrackingEnabled(context));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theNextEnabledDayGetsTheStartAlarm() {
        TrackingScheduler.setScheduler(schedule(true, "schedule"));
        int today = DateUtils.getCurrentDayOfWeek();
        // With days numbered 1 to 7, (today + 1) % 7 + 1 is today plus two, wrapped around the
        // week: today 3 gives 5, and today 6 gives 1.
        onlyDay((today + 1) % 7 + 1); // the day after tomorrow
        TrackingScheduler.updateSchedule(context);

        assertFalse(DeviceUtils.isTrackingEnabled(context));
        // The alarm is expected at today's start time moved two days ahead, exact to the
        // millisecond.
        Calendar expected = TrackingScheduler.getStartTime();
        expected.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(expected.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void anOvernightWindowThatHasStartedKeepsTrackingOnUntilTomorrowsStop() {
        DeviceUtils.setTrackingEnabled(context, false);
        TrackingSchedule s = schedule(true, "schedule");
        // starts a minute ago and stops at midnight (the schedule's hours are in UTC)
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, utc.get(Calendar.HOUR_OF_DAY));
        // At minute 0 this sets minute -1, and the lenient Calendar rolls back to 59 of the
        // previous hour.
        time.set(Calendar.MINUTE, utc.get(Calendar.MINUTE) - 1);
        s.setTimeFrom(time.getTime());
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        // A stop at 00:00, earlier than the start, makes an overnight window that has already
        // begun, so tracking is expected on with the stop alarm set for tomorrow.
        s.setTimeTo(time.getTime());
        TrackingScheduler.setScheduler(s);
        TrackingScheduler.updateSchedule(context);

        assertTrue(DeviceUtils.isTrackingEnabled(context));
        Calendar expected = TrackingScheduler.getStopTime();
        expected.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(expected.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
