/*
 * Models a driver's tracking schedule, made of a time window, weekdays, an auto-restart moment and
 * an active flag. fromJson parses it from JSON, and the object is carried between components as a
 * Parcel. fromJson also derives scheduleType from the active flag and from whether the restart
 * moment has passed, using the time zone saved in the app preferences. Both fromJson and isActive
 * write the active flag into the shared preferences under schedulerPrefKey, so reading a schedule
 * updates that stored flag as a side effect. The String times are formatted and parsed with
 * DateUtils.getDateFormat(), and the Calendar getters turn them back into calendars.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingSchedule implements Parcelable {

    private long driverId;
    private boolean active;
    private String timeFrom;
    private String timeTo;
    private String furtherTime;
    private List<String> weekdays;
    private String autoRestartAt;
    private String scheduleType;

    /**
     * Preference key under which the active flag is mirrored; the keys after it name the fields
     * that fromJson reads from the JSON object.
     */
    public static String schedulerPrefKey = "tracking_sheduler";
    public static String driverIdKey = "driver_id";
    public static String activeKey = "active";
    public static String timeFromKey = "time_from";
    public static String timeToKey = "time_to";
    public static String furtherTimeKey = "further_time";
    public static String weekdaysKey = "weekdays";
    public static String autoRestartAtKey = "auto_restart_at";

    public TrackingSchedule() {
    }

    public TrackingSchedule(long driverId, boolean active, String timeFrom, String timeTo
            , String furtherTime, List<String> weekdays, String autoRestartAt
            , String scheduleType) {
        this.driverId = driverId;
        this.active = active;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.furtherTime = furtherTime;
        this.weekdays = weekdays;
        this.autoRestartAt = autoRestartAt;
        this.scheduleType = scheduleType;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    /**
     * Not a plain getter: each call stores the current flag in the app preferences before
     * returning it, so code reading that preference sees the value of the schedule queried last.
     */
    public boolean isActive() {
        UBIApplication.getPreferences().edit()
                .putBoolean(schedulerPrefKey, active)
                .apply();
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    /**
     * The Date overloads format through the same DateUtils format that the Calendar getters parse
     * with, so a value set here can be read back by getTimeFromCalendar.
     */
    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = DateUtils.getDateFormat().format(timeFrom);
    }

    public String getTimeTo() {
        return timeTo;
    }

    /**
     * When no end time is set, returns today at 23:59:01.001, so an open-ended window runs to the
     * end of the day. If the stored text fails to parse, the stack trace is printed and the
     * calendar keeps the current moment.
     */
    public Calendar getTimeToCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(getTimeTo())) {
            try {
                calendar.setTime(DateUtils.getDateFormat().parse(timeTo));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 1);
            calendar.set(Calendar.MILLISECOND, 1);
        }
        return calendar;
    }

    /**
     * Mirrors getTimeToCalendar with a start-of-day fallback of 00:00:01.001 today, so with both
     * ends unset the window spans almost the whole day.
     */
    public Calendar getTimeFromCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(getTimeFrom())) {
            try {
                calendar.setTime(DateUtils.getDateFormat().parse(timeFrom));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);
            calendar.set(Calendar.MILLISECOND, 1);
        }
        return calendar;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = DateUtils.getDateFormat().format(timeTo);
    }

    public String getFurtherTime() {
        return furtherTime;
    }

    public void setFurtherTime(String furtherTime) {
        this.furtherTime = furtherTime;
    }

    public List<String> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(List<String> weekdays) {
        this.weekdays = weekdays;
    }

    public String getAutoRestartAt() {
        return autoRestartAt;
    }

    /**
     * Unlike the window getters there is no fallback time: an empty or unparseable value yields a
     * calendar at the current moment.
     */
    public Calendar getAutoRestartAtCalendar(){
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(getAutoRestartAt())) {
            try {
                calendar.setTime(DateUtils.getDateFormat().parse(getAutoRestartAt()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return calendar;
    }

    public void setAutoRestartAt(String autoRestartAt) {
        this.autoRestartAt = autoRestartAt;
    }

    public void setAutoRestartAt(Date autoRestartAt) {
        this.autoRestartAt = DateUtils.getDateFormat().format(autoRestartAt);
    }

    /**
     * The three date fields pass through DateUtils.convertDate before storage, while furtherTime
     * is kept as received. weekdays stays an empty list when the key is absent, and any element
     * that cannot be read is logged and skipped, so the list can be shorter than the array.
     */
    public static TrackingSchedule fromJson(JSONObject obj) throws ParseException {
        long driverId = obj.optLong(driverIdKey);
        boolean active = obj.optBoolean(activeKey);
        // Stores the active flag in preferences as soon as it is read, before the date conversions
        // that may throw ParseException, so the flag is saved even if parsing then fails.
        UBIApplication.getPreferences().edit()
                .putBoolean(schedulerPrefKey, active)
                .apply();
        String timeFrom = DateUtils.convertDate(obj.optString(timeFromKey));
        String timeTo = DateUtils.convertDate(obj.optString(timeToKey));
        String furtherTime = obj.optString(furtherTimeKey);
        List<String> weekdays = new ArrayList<>();
        if (obj.has(weekdaysKey)) {
            for (int i = 0; i < obj.optJSONArray(weekdaysKey).length(); i++) {
                try {
                    weekdays.add(obj.optJSONArray(weekdaysKey).getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String autoRestartAt = DateUtils.convertDate(obj.optString(autoRestartAtKey));
        // scheduleType depends on the converted autoRestartAt, so it is computed after all other
        // fields.
        String scheduleType = resolveScheduleType(active, autoRestartAt);

        return new TrackingSchedule(driverId, active, timeFrom, timeTo, furtherTime,
                weekdays, autoRestartAt, scheduleType);
    }

    /**
     * Worked cases: active with a restart time already past gives "schedule". A restart time still
     * ahead gives "restart" whatever the flag, and inactive with a past restart time also gives
     * "restart". An empty restart value fails to parse and counts as past, so it gives "schedule"
     * when active and "always_on" when not.
     */
    private static String resolveScheduleType(boolean active, String autoRestartAt) {
        if (isDatePast(autoRestartAt) && active) {
            return "schedule";
        }
        if (!TextUtils.isEmpty(autoRestartAt)) {
            return "restart";
        }
        return "always_on";
    }

    // An unparseable date counts as already past
    private static boolean isDatePast(String date) {
        // Parses in the time zone named by the "time_zone_name" preference, falling back to UTC.
        // The final comparison is between instants, so the zone only changes how the text is read.
        SimpleDateFormat sdf = DateUtils.getRestartDateFormat();
        TimeZone tz = TimeZone.getTimeZone(UBIApplication.getPreferences().getString("time_zone_name", "UTC"));
        sdf.setTimeZone(tz);
        Calendar calendar = Calendar.getInstance(tz, Locale.US);
        try {
            calendar.setTime(sdf.parse(date));

            return calendar.before(Calendar.getInstance());
        } catch (ParseException e) {
            return true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. The boolean travels as a
        // single byte (1 for true, 0 for false), and scheduleType is carried along even though
        // fromJson recomputes it instead of reading it.
        dest.writeLong(this.driverId);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.timeFrom);
        dest.writeString(this.timeTo);
        dest.writeString(this.furtherTime);
        dest.writeStringList(this.weekdays);
        dest.writeString(this.autoRestartAt);
        dest.writeString(this.scheduleType);
    }

    protected TrackingSchedule(Parcel in) {
        this.driverId = in.readLong();
        this.active = in.readByte() != 0;
        this.timeFrom = in.readString();
        this.timeTo = in.readString();
        this.furtherTime = in.readString();
        this.weekdays = in.createStringArrayList();
        this.autoRestartAt = in.readString();
        this.scheduleType = in.readString();
    }

    public static final Creator<TrackingSchedule> CREATOR = new Creator<TrackingSchedule>() {
        @Override
        public TrackingSchedule createFromParcel(Parcel source) {
            return new TrackingSchedule(source);
        }

        @Override
        public TrackingSchedule[] newArray(int size) {
            return new TrackingSchedule[size];
        }
    };
}
