package com.obromex.ubi.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obromex.dd.UBIApplication;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date formats of the app. The server sends ISO 8601 timestamps ("Z", "+hh:mm" or "+hhmm" zone,
 * with or without fractions); the normalize methods bring them to SERVER_PATTERN, which the
 * server formats parse. The shared server format is one instance: its time zone (set by
 * setTimeZone) applies to every user.
 */
public class DateUtils {
    public static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_PATTERN = "MMM dd, yyyy";
    public static final String TIME_PATTERN = "hh:mm a";
    public static final String TIME_FORMAT_PATTERN = TIME_PATTERN;
    public static final String DAY_FORMAT_PATTERN = "EEE, MMM dd";
    public static final String DATE_TIME_PATTERN = DATE_PATTERN + " " + TIME_PATTERN;
    public static final String DISPLAY_PATTERN = DATE_TIME_PATTERN;
    public static final String LOCALIZED_PATTERN = "EEEE, MMM dd";

    /** The server's display settings ("date_format", "time_format"), read by update*Format. */
    public static String dateFormat = "MM/dd/yyyy";
    public static String timeFormat = "hh:mm:ss a";

    /**
     * Date and time are group 1, with "T" or a space between them. Fraction digits are group 2,
     * the zone is group 3.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2})(?:[.,](\\d+))?\\s*(Z|[+-]\\d{2}:?\\d{2})?");
    private static final SimpleDateFormat serverFormat = serverFormat();

    /**
     * Parses every ISO form the server sends (normalizing first); formats SERVER_PATTERN. The
     * shared one is used from the app's threads at once, so each parse and format holds it.
     */
    private static SimpleDateFormat serverFormat() {
        // Locale.US keeps the digits and names ASCII whatever the phone's language.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US) {
            @Override
            public Date parse(String source) throws ParseException {
                // Normalizes, so "…Z" and "+05:30" forms parse. Then it goes through the
                // synchronized parse below.
                return super.parse(normalize(source));
            }

            // Synchronized methods lock this instance, the same monitor setTimeZone takes. A zone
            // change cannot land in the middle of a parse or format.
            @Override
            public synchronized Date parse(String source, java.text.ParsePosition position) {
                return super.parse(source, position);
            }

            @Override
            public synchronized StringBuffer format(Date date, StringBuffer target, java.text.FieldPosition position) {
                return super.format(date, target, position);
            }
        };
        // UTC until setTimeZone changes it for every caller of the shared getters.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // the shared server format

    public static SimpleDateFormat getDateFormat() {
        // Every shared getter returns this one instance. Changing its zone or pattern affects
        // every caller.
        return serverFormat;
    }

    public static SimpleDateFormat getFormat() {
        return serverFormat;
    }

    public static SimpleDateFormat getFormatter() {
        return serverFormat;
    }

    public static SimpleDateFormat getIsoFormat() {
        return serverFormat;
    }

    public static SimpleDateFormat getTimestampFormat() {
        return serverFormat;
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return serverFormat;
    }

    public static void setTimeZone(TimeZone timeZone) {
        synchronized (serverFormat) {
            serverFormat.setTimeZone(timeZone);
        }
    }

    public static void setDefaultTimeZone(TimeZone timeZone) {
        setTimeZone(timeZone);
    }

    // new server formats, for callers that keep or change their own

    public static SimpleDateFormat createParseFormat() {
        // A fresh instance on each call, in UTC. The caller may change its zone.
        return serverFormat();
    }

    public static SimpleDateFormat isoFormat() {
        return serverFormat();
    }

    public static SimpleDateFormat utcFormat() {
        return serverFormat();
    }

    public static SimpleDateFormat getRequestDateFormat() {
        return serverFormat();
    }

    public static SimpleDateFormat getRestartDateFormat() {
        return serverFormat();
    }

    public static SimpleDateFormat getDateParser() {
        return serverFormat();
    }

    public static SimpleDateFormat getTimeParser() {
        return serverFormat();
    }

    /** A timestamp without zone, read in the format's zone. */
    public static SimpleDateFormat getFallbackDateFormat() {
        // Not normalized and not locked. It uses the device's default zone unless the caller sets
        // one.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    // server text to SERVER_PATTERN text

    /**
     * "2018-05-01T12:00:00Z" gives "2018-05-01T12:00:00.000+0000". Empty text and "null" give "";
     * text that is no ISO timestamp is returned as it is.
     */
    public static String normalize(String timestamp) {
        if (TextUtils.isEmpty(timestamp) || "null".equals(timestamp)) {
            return "";
        }
        // Trimmed only for the match; text that does not match comes back untrimmed.
        Matcher m = ISO.matcher(timestamp.trim());
        if (!m.matches()) {
            return timestamp;
        }
        // Padded or cut to milliseconds: "5" gives "500", "123456" gives "123".
        String fraction = m.group(2) == null ? "000" : (m.group(2) + "00").substring(0, 3);
        // "+05:30" gives "+0530". A missing zone is taken as UTC.
        String zone = m.group(3) == null || m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
        return m.group(1).replace(' ', 'T') + "." + fraction + zone;
    }

    public static String normalizeDate(String timestamp) {
        return normalize(timestamp);
    }

    public static String normalizeTimestamp(String timestamp) {
        return normalize(timestamp);
    }

    public static String convertDate(String timestamp) {
        return normalize(timestamp);
    }

    public static String parseDate(String timestamp) {
        return normalize(timestamp);
    }

    public static String formatDate(String timestamp) {
        return normalize(timestamp);
    }

    public static String toApiDate(String timestamp) {
        return normalize(timestamp);
    }

    /** Parses the text (normalized first); null when empty or not parseable. */
    public static Date parseDate(String timestamp, SimpleDateFormat format) {
        // Normalizing twice gives the same text, so passing a server format, which normalizes
        // again, is harmless.
        String text = normalize(timestamp);
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Only ParseException is caught. A runtime error from the format still propagates.
            return format.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    // display

    public static String formatDate(Date date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** The time of a server timestamp in the given zone ("GMT-05:00", a zone id...). */
    public static String formatTimeInZone(String timestamp, String timeZone) {
        Date date = parseDate(timestamp, createParseFormat());
        if (date == null) {
            return "";
        }
        // An empty zone means UTC. An id TimeZone does not know gives GMT.
        return formatDate(date, TIME_PATTERN, TimeZone.getTimeZone(TextUtils.isEmpty(timeZone) ? "UTC" : timeZone));
    }

    /** "h:mm a", e.g. "6:00 AM". */
    public static SimpleDateFormat getTimeFormat() {
        return new SimpleDateFormat("h:mm a", Locale.US);
    }

    public static String formatTime(Calendar calendar) {
        SimpleDateFormat format = getTimeFormat();
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static String formatCalendarTime(Calendar calendar) {
        return formatTime(calendar);
    }

    public static String formatTime12Hour(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The date stays today's. Calendar is lenient, so 25 rolls over to 1 AM. (18, 0) gives
        // "6:00 PM".
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return formatTime(calendar);
    }

    public static String formatTime24Hour(int hour, int minute) {
        // No range check: (7, 5) gives "07:05", and (25, 70) gives "25:70".
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    public static long minutesBetween(Date start, Date end) {
        // Truncates toward zero. 90 s gives 1; end 90 s before start gives -1.
        return (end.getTime() - start.getTime()) / 60000L;
    }

    /** Calendar.DAY_OF_WEEK of today in the user's time zone. */
    public static Integer getCurrentDayOfWeek() {
        String zone = UBIApplication.getPreferences().getString("time_zone_name", "UTC");
        // 1 is Sunday, 7 is Saturday. An unknown zone name is read as GMT.
        return Calendar.getInstance(TimeZone.getTimeZone(zone), Locale.US).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Puts the month and weekday names of text written in US English into the preferred language
     * ("preferred_language").
     */
    public static String localizeDate(String text, Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("preferred_language", "en");
        if (TextUtils.isEmpty(language) || text == null) {
            return text;
        }
        DateFormatSymbols us = DateFormatSymbols.getInstance(Locale.US);
        DateFormatSymbols target = DateFormatSymbols.getInstance(Locale.forLanguageTag(language));
        // The word boundaries keep "Jan" from matching inside "January". A full name and its short
        // form are replaced separately.
        String result = replaceNames(text, us.getMonths(), target.getMonths());
        result = replaceNames(result, us.getWeekdays(), target.getWeekdays());
        result = replaceNames(result, us.getShortMonths(), target.getShortMonths());
        return replaceNames(result, us.getShortWeekdays(), target.getShortWeekdays());
    }

    public static String localize(String text, Context context) {
        return localizeDate(text, context);
    }

    private static String replaceNames(String text, String[] from, String[] to) {
        for (int i = 0; i < from.length && i < to.length; i++) {
            // The weekday arrays have an empty entry at index 0, which is skipped.
            if (!from[i].isEmpty() && !to[i].isEmpty()) {
                // Quoted, so a name holding regex or "$" characters is taken literally.
                text = text.replaceAll("\\b" + Pattern.quote(from[i]) + "\\b", Matcher.quoteReplacement(to[i]));
            }
        }
        return text;
    }

    public static void updateDateFormat() {
        // A missing preference keeps the current value.
        dateFormat = UBIApplication.getPreferences().getString("date_format", dateFormat);
    }

    public static void updateTimeFormat() {
        timeFormat = UBIApplication.getPreferences().getString("time_format", timeFormat);
    }
}
