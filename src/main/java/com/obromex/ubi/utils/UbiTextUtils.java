/*
 * Static helpers that turn app data into user-facing text: password and contact checks, tests for
 * null or "null" strings, number rounding, string-resource lookups for vehicle status and driving
 * stats, and styled Spannable messages for trip events. Styled text is built from parallel arrays
 * in which entry i of parts, typefaces, sizes or colors belongs together. The builders join the
 * parts and lay one span per part over the joined string. Trip-event text flows from
 * buildTripEventMessage into buildTripMessage and buildTripDetailText, and both end in
 * buildStyledTextWithSizes. Those paths read the application context and preferences through
 * UBIApplication and the clock format from DateUtils.timeFormat, and they load fonts from assets
 * on every call.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.AreaStats;
import com.obromex.dd.networking.model.RoadStats;
import com.obromex.dd.networking.model.TrackPoint;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.customviews.CustomTypefaceSpan;
import com.selective.drive.R;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds no fields, so every method depends only on its arguments and on the global app state it
 * reads.
 */
public class UbiTextUtils {

    /**
     * Applies the same rules as isStrongPassword, and shows the bad-password toast on the first
     * rule that fails. For example, "password1" fails at the lowercase check and "Passw0rd"
     * returns true. A null password throws from length().
     */
    public static boolean validatePasswordWithToast(Context context, String password) {
        if (password.length() < 8) return showBadPasswordToast(context);
        // The lowercased text equals the input only when there is no uppercase letter, so this
        // check and the next together require at least one letter of each case.
        if (password.toLowerCase().equals(password)) return showBadPasswordToast(context);
        if (password.toUpperCase().equals(password)) return showBadPasswordToast(context);
        // showBadPasswordToast always returns false, so the || yields true when a digit is present
        // and otherwise shows the toast and yields false.
        return password.matches(".*\\d+.*") || showBadPasswordToast(context);
    }

    /**
     * Returns false so that callers can write "return showBadPasswordToast(ctx)" as the failing
     * result; with a null context it skips the toast and still returns false.
     */
    private static boolean showBadPasswordToast(Context context) {
        if (context != null) {
            Toast.makeText(context, context.getString(R.string.Settings_bad_password_message), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Needs at least 8 characters, at least one uppercase letter, at least one lowercase letter
     * and at least one digit; "Abcdefg1" passes and "ABCDEFG1" fails.
     */
    public static boolean isStrongPassword(String password) {
        if (password.length() < 8) return false;
        if (password.toLowerCase().equals(password)) return false;
        if (password.toUpperCase().equals(password)) return false;
        return password.matches(".*\\d+.*");
    }

    /**
     * Two nulls count as equal; a null compared with a non-null string is false.
     */
    public static boolean equalsNullSafe(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equals(s2));
    }

    /**
     * Joins the build brand and model with one space; the context argument is not read.
     */
    public static String getDeviceName(Context context) {
        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // you can change JPEG to PNG and control the quality with the second argument
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        // The JPEG bytes are turned into Base64 with the DEFAULT flag, which inserts line breaks
        // in long output.
        byte[] bytes = output.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Maps the effective device status string to a string resource id, and any value not listed
     * gives the unknown text. A null status throws, because a switch on a null String does.
     */
    public static int getVehicleStatusText(Vehicle v) {
        switch (v.getEffectiveDeviceStatus()) {
            case "not_installed":
                return R.string.VehicleStatus_not_installed;
            case "installed":
                return R.string.VehicleStatus_installed;
            case "waiting_for_data":
                return R.string.VehicleStatus_waiting_for_data;
            case "parked_with_alert":
                return R.string.VehicleStatus_parked_with_alert;
            case "active":
                return R.string.VehicleStatus_active_text;
            case "in_trip":
                return R.string.VehicleStatus_in_trip;
            case "unplugged":
                // Any device type other than "obd", including null, reports tracking as off rather
                // than as unplugged.
                if (!"obd".equals(v.getDeviceType())) {
                    return R.string.tracking_off;
                } else return R.string.VehicleStatus_unplugged_text;
            case "not_logged_in":
                return R.string.VehicleStatus_not_logged_in;
            default:
                return R.string._unknown;
        }

    }

    /**
     * Passes a size of 1.0 for every part, so no relative-size spans are added and only typefaces
     * apply.
     */
    public static Spannable buildStyledText(String[] parts, Typeface[] typefaces, boolean separate) {
        float[] sizes = new float[parts.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = 1.0f;
        }
        return buildStyledTextWithSizes(parts, typefaces, sizes, separate);
    }

    /**
     * Each part's span covers its text plus, when addSpace is set, the space after it. For
     * example, {"60","km/h"} with addSpace becomes "60 km/h " with spans at 0–3 and 3–8. The loop
     * stops at the shorter of parts and typefaces, so extra parts keep default styling, and sizes
     * needs at least that many entries.
     */
    public static Spannable buildStyledTextWithSizes(String[] parts, Typeface[] typefaces, float[] sizes, boolean addSpace) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            sb.append(s);
            if (addSpace)
                sb.append(' ');
        }
        Spannable result = new SpannableString(sb.toString());
        int pos = 0;
        int prevPos = 0;
        // Spans start and end exactly where the joining loop above placed each part, so both loops
        // must add the separator under the same condition.
        for (int i = 0; i < Math.min(parts.length, typefaces.length); i++) {
            pos += parts[i].length();
            if (addSpace)
                pos++;
            result.setSpan(new CustomTypefaceSpan("sans-serif", typefaces[i], Typeface.NORMAL), prevPos, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A size of exactly 1.0 means unchanged, so no RelativeSizeSpan is attached for it.
            if (sizes[i] != 1.0f)
                result.setSpan(new RelativeSizeSpan(sizes[i]), prevPos, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            prevPos = pos;
        }
        return result;
    }

    /**
     * Always separates parts with a space and passes colors[i] into CustomTypefaceSpan in the slot
     * that the other builders fill with Typeface.NORMAL. The loop runs over typefaces.length, so
     * parts, sizes and colors need at least that many entries.
     */
    public static Spannable buildStyledTextWithColors(String[] parts, Typeface[] typefaces, float[] sizes, Integer[] colors) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            sb.append(s);
            sb.append(' ');
        }
        Spannable result = new SpannableString(sb.toString());
        int pos = 0;
        int prevPos = 0;
        for (int i = 0; i < typefaces.length; i++) {
            pos += parts[i].length();
            pos++;
            result.setSpan(new CustomTypefaceSpan("sans-serif", typefaces[i], colors[i]), prevPos, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (sizes[i] != 1.0f)
                result.setSpan(new RelativeSizeSpan(sizes[i]), prevPos, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            prevPos = pos;
        }
        return result;
    }

    /**
     * Same as buildColoredTextWithSpacing with spaces between parts.
     */
    public static Spannable buildColoredText(String[] parts, float[] sizes, Integer[] colors) {
        return buildColoredTextWithSpacing(parts, sizes, colors, true);
    }

    // add support for adding space or no space
    public static Spannable buildColoredTextWithSpacing(String[] parts, float[] sizes, Integer[] colors, boolean hasSpace) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            sb.append(s);
            if (hasSpace)
                sb.append(' ');
        }
        Spannable result = new SpannableString(sb.toString());
        int pos = 0;
        int prevPos = 0;
        for (int i = 0; i < parts.length; i++) {
            pos += parts[i].length();
            if (hasSpace)
                pos++;
            result.setSpan(new ForegroundColorSpan(colors[i]), prevPos, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Float.compare treats only an exact 1.0 as the unscaled case; any other value, even
            // one very close to 1, adds a size span.
            if (Float.compare(sizes[i], 1f) != 0)
                result.setSpan(new RelativeSizeSpan(sizes[i]), prevPos, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            prevPos = pos;
        }
        return result;
    }

    /**
     * Gives the medium font to parts that match the number pattern and the light font to all other
     * parts. For example, {"42","km"} renders "42" in medium and "km" in light. Both fonts are
     * loaded from the asset paths stored in string resources on each call.
     */
    public static Spannable buildNumberFontText(Context context, String[] parts, boolean separate) {
        Typeface[] typefaces = new Typeface[parts.length];
        Typeface semibold, light;
        semibold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_medium));
        light = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_light));
        for (int i = 0; i < typefaces.length; i++) {
            if (parts[i].matches("^[0-9]\\d*(.\\d+)?$")) {
                typefaces[i] = semibold;
            } else {
                typefaces[i] = light;
            }
        }
        return buildStyledText(parts, typefaces, separate);
    }

    /**
     * Returns "" for null, empty, or any casing of "null", and returns the input unchanged
     * otherwise; "NULL" becomes "".
     */
    public static String nullToEmpty(String s) {
        if (isNullOrEmptyOrNullString(s)) return "";
        else return s;
    }

    /**
     * Lowercases with Locale.US so that "NULL" and "Null" are caught the same way on every device
     * locale.
     */
    public static boolean isNullOrEmptyOrNullString(String s) {
        if (s == null) return true;
        final String ls = s.toLowerCase(Locale.US);
        return TextUtils.isEmpty(ls) || "null".equals(ls);
    }

    /**
     * Same result as isNullOrEmptyOrNullString: TextUtils.isEmpty already returns true for null,
     * so the first check covers null as well as empty.
     */
    public static boolean isBlankOrNullString(String s) {
        if (TextUtils.isEmpty(s)) return true;
        final String ls = s.toLowerCase(Locale.US);
        return TextUtils.isEmpty(ls) || "null".equals(ls);
    }

    /**
     * Returns a rounded string representation of a float.
     *
     * @param value         the float value to round.
     * @param numDecimalPts the number of decimal points to include in the returned string.
     * @return a rounded string representation of the float.
     */


    public static String formatRoundedFloat(float value, int numDecimalPts) {

        // Values of zero or below return "" without checking numDecimalPts. Positive values are
        // rounded HALF_UP and printed through Float.toString, so formatRoundedFloat(1.5f, 0) gives
        // "2.0", not "2".
        if (value > 0) {
            if (numDecimalPts < 0) throw new IllegalArgumentException();

            // BigDecimal.valueOf widens the float to a double first, so 2.345f is seen as
            // 2.3450000286… and rounds to 2.35 at two places.
            BigDecimal bd = BigDecimal.valueOf(value);
            bd = bd.setScale(numDecimalPts, RoundingMode.HALF_UP);
            return Float.toString(bd.floatValue());
        } else {
            return "";
        }

    }

    /**
     * Rounds HALF_UP to numDecimalPts places and then intValue drops the fraction. So
     * roundToInt(2.5f, 0) is 3, but roundToInt(2.46f, 1) rounds to 2.5 and returns 2. Values of
     * zero or below return 0.
     */
    public static int roundToInt(float value, int numDecimalPts) {

        if (value > 0) {
            if (numDecimalPts < 0) throw new IllegalArgumentException();

            BigDecimal bd = BigDecimal.valueOf(value);
            bd = bd.setScale(numDecimalPts, RoundingMode.HALF_UP);
            return bd.intValue();
        } else {
            return 0;
        }

    }

    /**
     * Gives English suffixes only when the preferred_language preference is unset, empty or "en";
     * any other language gets "". The preference is read twice.
     */
    public static String getOrdinalSuffix(int field) {
        if (!(UBIApplication.getPreferences().getString("preferred_language", "").isEmpty()) &&
                !(UBIApplication.getPreferences().getString("preferred_language", "").equals("en"))) {
            return "";
        } else {
            // The last digit picks the suffix, while the last two digits catch the teens. For
            // example, 21 gives "st", 11 and 111 give "th", and 112 gives "th". A negative input
            // has a negative remainder and so always gives "th".
            int number = field % 10;
            int number_1 = field % 100;
            if (number == 1 && number_1 != 11) return "st";
            if (number == 2 && number_1 != 12) return "nd";
            if (number == 3 && number_1 != 13) return "rd";
            return "th";
        }

    }

    /**
     * For example, wrapSuperscript(getOrdinalSuffix(2)) returns "<sup><small>nd</small></sup>".
     */
    public static String wrapSuperscript(String rank) {
        return "<sup><small>" + rank + "</small></sup>";
    }

    /**
     * Picks the area type with the largest share and shows its title and description. Ties go to
     * urban first and then rural, so suburban is chosen only when it beats both. For example,
     * urban 0.4, suburban 0.4 and rural 0.2 shows city.
     */
    public static void showAreaStatsDialog(AreaStats areaStats, android.support.v4.app.FragmentManager fm, Context context) {
        int titleId, descriptionId;
        if (areaStats.getUrban() >= areaStats.getSuburban() &&
                areaStats.getUrban() >= areaStats.getRural()) {
            descriptionId = R.string.Dialog_score_stats_city;
            titleId = R.string.Dialog_score_stats_title_city;
        } else if (areaStats.getRural() >= areaStats.getSuburban() &&
                areaStats.getRural() >= areaStats.getUrban()) {
            descriptionId = R.string.Dialog_score_stats_rural;
            titleId = R.string.rural;
        } else {
            descriptionId = R.string.Dialog_score_stats_suburban;
            titleId = R.string.suburban;
        }
        DialogHelper.showResourceDialog(fm, titleId, descriptionId, context);
    }

    /**
     * Finds the road-type entry with the largest value. The strict comparison keeps the first
     * entry seen on a tie, so the map's iteration order decides ties.
     */
    public static void showRoadStatsDialog(RoadStats roadStats, android.support.v4.app.FragmentManager fm, Context context) {
        Map.Entry<String, Float> maxStatEntry = null;
        for (Map.Entry<String, Float> stats : roadStats.asMap().entrySet()) {
            if (maxStatEntry == null || maxStatEntry.getValue().compareTo(stats.getValue()) < 0) {
                maxStatEntry = stats;
            }
        }
        // Stays 0 when the map is empty or its top key is not one of the five cases, and those
        // zero ids are still passed to showResourceDialog.
        int titleId = 0, description = 0;
        if (maxStatEntry != null) {
            switch (maxStatEntry.getKey()) {
                case "highway":
                    description = R.string.Dialog_score_stats_highway;
                    titleId = R.string.Dialog_score_stats_title_highway;
                    break;
                case "local":
                    description = R.string.Dialog_score_stats_local;
                    titleId = R.string.Dialog_score_stats_title_local;
                    break;
                case "residential":
                    description = R.string.Dialog_score_stats_residential;
                    titleId = R.string.Dialog_score_stats_title_residential;
                    break;
                case "major":
                    description = R.string.Dialog_score_stats_major;
                    titleId = R.string.Dialog_score_stats_title_major;
                    break;
                case "minor":
                    description = R.string.Dialog_score_stats_minor;
                    titleId = R.string.Dialog_score_stats_title_minor;
                    break;
            }
        }
        DialogHelper.showResourceDialog(fm, titleId, description, context);
    }

    /**
     * Builds the first line of an event message. The time zone comes from the vehicle's offset, or
     * GMT+00:00 without a vehicle, and each event type gets its own parallel arrays. Unit and
     * AM/PM parts use size 0.8 and the numbers use the medium font.
     */
    private static CharSequence buildTripMessage(Vehicle vehicle, Trip.EventType eventTyp, TrackPoint point) {
        Context context = UBIApplication.getAppContext();
        Typeface semibold, light;
        light = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_light));
        semibold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_medium));

        TimeZone timeZone = TimeZone.getTimeZone(vehicle != null ? vehicle.getTimeZoneOffset() : "GMT+00:00");
        String[] parts;
        Typeface[] typefaces;
        float[] sizes;
        // The "hh:mm" and "a" patterns use Locale.US, so the marker is always "AM" or "PM"
        // whatever the device language.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
        timeFormat.setTimeZone(timeZone);
        SimpleDateFormat amFormat = new SimpleDateFormat("a", Locale.US);
        amFormat.setTimeZone(timeZone);
        switch (eventTyp) {
            case SPEEDING:
            case MONITOR_SPEEDING:
                // The 24-hour branch shows seconds and has no AM/PM part, so its arrays hold four
                // entries instead of five.
                if (isTwentyFourHourFormat()) {
                    SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                    twentyFourHourFormat.setTimeZone(timeZone);
                    // The speed is shown as given in metric mode and passed through kmToMiles
                    // otherwise, then rounded to a whole number. For example, a 12-hour result is
                    // {"65","mph",<speeding text>,"03:15","PM"}.
                    parts = new String[]{
                            String.valueOf(Math.round(UnitUtils.isMetricUnits() ? point.getSpeed() : UnitUtils.kmToMiles((float) point.getSpeed()))),
                            UnitUtils.isMetricUnits() ? context.getString(R.string.kmh) : context.getString(R.string.mph),
                            context.getString(R.string.trip_message_speeding_detected),
                            twentyFourHourFormat.format(point.getDate())};
                    typefaces = new Typeface[]{semibold, light, light, semibold};
                    sizes = new float[]{1f, 0.8f, 1f, 1f};
                } else {

                    parts = new String[]{
                            String.valueOf(Math.round(UnitUtils.isMetricUnits() ? point.getSpeed()
                                    : UnitUtils.kmToMiles((float) point.getSpeed()))),
                            UnitUtils.isMetricUnits() ? context.getString(R.string.kmh) : context.getString(R.string.mph),
                            context.getString(R.string.trip_message_speeding_detected),
                            timeFormat.format(point.getDate()),
                            amFormat.format(point.getDate()).toUpperCase()};
                    typefaces = new Typeface[]{semibold, light, light, semibold, light};
                    sizes = new float[]{1f, 0.8f, 1f, 1f, 0.8f};
                }
                break;
            case ARRIVAL_DESTINATION:
            case GEOFENCE:
                // The first part glues the display name, the enter or exit text (exit when the
                // point is estimated), the point's vehicle id and the at-time text into one
                // light-font span.
                parts = new String[]{
                        (vehicle != null ? vehicle.getDisplayName() : "")
                                + context.getString(point.isEstimated() ? R.string.trip_message_exit_geofence : R.string.trip_message_enter_geofence)
                                + String.valueOf(point.getVehicleId())
                                + context.getString(R.string.trip_message_at_time_geofence),
                        timeFormat.format(point.getDate()),
                        amFormat.format(point.getDate()).toUpperCase()};
                typefaces = new Typeface[]{light, semibold, light};
                sizes = new float[]{1f, 1f, .8f};
                break;
            case DRIVING_TIME:
                // A single empty part becomes " " after the builder adds its space, and
                // buildTripEventMessage trims that to "".
                parts = new String[]{""};
                typefaces = new Typeface[]{light};
                sizes = new float[]{1f};
                break;
            default:
                if (isTwentyFourHourFormat()) {
                    // Like the other formatters, this one uses the vehicle's time zone.
                    SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                    twentyFourHourFormat.setTimeZone(timeZone);

                    // Other events show their inline label from getTripEventInlineText, followed
                    // by the time.
                    parts = new String[]{
                            getTripEventInlineText(eventTyp, point).toString(),
                            twentyFourHourFormat.format(point.getDate())};
                    typefaces = new Typeface[]{light, semibold};
                    sizes = new float[]{1f, 1f};
                } else {

                    parts = new String[]{
                            getTripEventInlineText(eventTyp, point).toString(),
                            timeFormat.format(point.getDate()),
                            amFormat.format(point.getDate())};
                    typefaces = new Typeface[]{light, semibold, light};
                    sizes = new float[]{1f, 1f, 0.8f};
                }
                break;
        }

        // Always joins with spaces, so the result ends with a trailing space.
        return buildStyledTextWithSizes(parts, typefaces, sizes, true);
    }

    /**
     * Returns the short label shown inside a message line. The default branch covers any type not
     * listed here, including CRASH_REPORT and MONITOR_SPEEDING, and returns the point's driver id
     * instead of a resource string.
     */
    public static CharSequence getTripEventInlineText(Trip.EventType type, TrackPoint point) {
        Context context = UBIApplication.getAppContext();
        switch (type) {
            case START:
                return context.getString(R.string.trip_event_inline_start);
            case STOP:
                return context.getString(R.string.trip_event_inline_stop);
            case HARSH_BRAKING:
                return context.getString(R.string.trip_event_inline_harsh_braking);
            case HARSH_ACCELERATION:
                return context.getString(R.string.trip_event_inline_harsh_acceleration);
            case SPEEDING:
                return context.getString(R.string.speeding);
            case CALL_USAGE:
                return context.getString(R.string.trip_event_inline_call_usage);
            case PHONE_USAGE:
                return context.getString(R.string.trip_event_inline_phone_usage);
            case HARSH_TURN:
                return context.getString(R.string.trip_event_inline_harsh_turn);
            case ARRIVAL_DESTINATION:
                return context.getString(R.string.trip_event_inline_destination);
            case DAILY_MILEAGE:
                return context.getString(R.string.trip_event_inline_daily_mileage);
            case DRIVING_TIME:
                return context.getString(R.string.trip_event_inline_drive_time);
            case GEOFENCE:
                return context.getString(R.string.boundary);
            case ENGINE_IDLING:
                return context.getString(R.string.trip_event_engine_idling_detected);
            default:
                return point.getDriverId();
        }
    }

    /**
     * Returns the event title. ENGINE_IDLING puts the point's label into its format string, and
     * types without a case fall back to the point's driver id.
     */
    public static CharSequence getTripEventTitle(Trip.EventType type, TrackPoint point) {
        switch (type) {
            case START:
                return UBIApplication.getAppContext().getString(R.string.trip_event_start);
            case STOP:
                return UBIApplication.getAppContext().getString(R.string.trip_event_stop);
            case HARSH_BRAKING:
                return UBIApplication.getAppContext().getString(R.string.trip_event_harsh_braking);
            case HARSH_ACCELERATION:
                return UBIApplication.getAppContext().getString(R.string.trip_event_harsh_acceleration);
            case SPEEDING:
                return UBIApplication.getAppContext().getString(R.string.trip_event_speeding);
            case CALL_USAGE:
                return UBIApplication.getAppContext().getString(R.string.trip_event_call_usage);
            case PHONE_USAGE:
                return UBIApplication.getAppContext().getString(R.string.trip_event_phone_usage);
            case HARSH_TURN:
                return UBIApplication.getAppContext().getString(R.string.trip_event_harsh_turn);
            case ARRIVAL_DESTINATION:
                return UBIApplication.getAppContext().getString(R.string.trip_event_destination);
            case DAILY_MILEAGE:
                return UBIApplication.getAppContext().getString(R.string.trip_event_daily_milage);
            case DRIVING_TIME:
                return UBIApplication.getAppContext().getString(R.string.trip_event_driving_time);
            case ENGINE_IDLING:
                return String.format(UBIApplication.getAppContext().getString(R.string.trip_event_engine_idling), point.getLabel());
            case GEOFENCE:
                return UBIApplication.getAppContext().getString(R.string.trip_event_boundry);
            case CRASH_REPORT:
                return UBIApplication.getAppContext().getString(R.string.trip_event_crash);
            case MONITOR_SPEEDING:
                return UBIApplication.getAppContext().getString(R.string.trip_event_speed_monitor);
            default:
                return point.getDriverId();
        }
    }

    /**
     * Double.compareTo treats NaN as equal to NaN, so NaN and 0.0 both fail this test. compareTo
     * also orders -0.0 below 0.0, so -0.0 counts as non-zero, and a null argument throws.
     */
    private static Boolean isValidNonZeroNumber(Double number) {
        return (number.compareTo(Double.NaN) != 0) && (number.compareTo(0d) != 0);
    }

    /**
     * Builds the detail line for an event with the light font for labels and the medium font for
     * values. Only DRIVING_TIME can throw the caught ParseException; it is logged and an empty
     * SpannableString is returned. Types without a case produce an empty part.
     */
    public static CharSequence buildTripDetailText(Trip.EventType eventType, TrackPoint point, TimeZone timezone) {
        Context context = UBIApplication.getAppContext();
        String[] parts;
        Typeface[] typeface;
        float[] sizes;
        try {
            Typeface light = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_light));
            Typeface semibold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_medium));
            switch (eventType) {
                case SPEEDING:
                    // use the threshold label if road-based speed limit is not available
                    if (isValidNonZeroNumber(point.getRoadSpeedLimit())) {
                        parts = new String[]{
                                context.getString(R.string.trip_message_event_your_speeding_auto_road),
                                String.valueOf(Math.round(UnitUtils.isMetricUnits() ? point.getRoadSpeedLimit() : UnitUtils.kmToMiles((float) point.getRoadSpeedLimit()))),
                                UnitUtils.isMetricUnits() ? context.getString(R.string.kmh) : context.getString(R.string.mph)};
                        // Only the first three typefaces and sizes are applied, because the
                        // builder stops at the three parts.
                        typeface = new Typeface[]{light, semibold, light, light, semibold, light};
                        sizes = new float[]{0.8f, 1f, 0.8f, 0.8f, 1f, 0.8f};
                    } else {
                        parts = new String[]{
                                context.getString(R.string.trip_message_event_your_speeding_threshold_is_set_to),
                                String.valueOf(Math.round(UnitUtils.isMetricUnits() ? point.getSpeedLimit() : UnitUtils.kmToMiles((float) point.getSpeedLimit()))),
                                UnitUtils.isMetricUnits() ? context.getString(R.string.kmh) : context.getString(R.string.mph)
                        };
                        typeface = new Typeface[]{light, semibold, light};
                        sizes = new float[]{0.8f, 1f, 0.8f};
                    }
                    break;
                case MONITOR_SPEEDING:
                    parts = new String[]{
                            context.getString(R.string.trip_message_event_your_monitor_speeding),
                            String.valueOf(Math.round(UnitUtils.isMetricUnits() ? point.getHeading() : UnitUtils.kmToMiles((float) point.getHeading()))),
                            UnitUtils.isMetricUnits() ? context.getString(R.string.kmh) : context.getString(R.string.mph)};
                    typeface = new Typeface[]{light, semibold, light};
                    sizes = new float[]{0.8f, 1f, 0.8f};
                    break;
                case CALL_USAGE:
                    parts = new String[]{
                            context.getString(R.string.trip_message_make_or_receive_call)};
                    typeface = new Typeface[]{light};
                    sizes = new float[]{0.8f};
                    break;
                case PHONE_USAGE:
                    parts = new String[]{
                            context.getString(R.string.trip_message_phone_usage)};
                    typeface = new Typeface[]{light};
                    sizes = new float[]{0.8f};
                    break;
                case DRIVING_TIME:
                    SimpleDateFormat twentyFourHourFormat = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
                    timeFormat.setTimeZone(timezone);
                    SimpleDateFormat amFormat = new SimpleDateFormat("a");
                    amFormat.setTimeZone(timezone);

                    // For this event the road name and road type fields carry the window's start
                    // and end as "HH:mm:ss" text, for example "22:00:00" and "06:00:00"; any other
                    // layout throws ParseException.
                    Date startTime = twentyFourHourFormat.parse(point.getRoadName());
                    Date endTime = twentyFourHourFormat.parse(point.getRoadType());

                    // Each Calendar starts at the current date and time and takes only the parsed
                    // hour, minute and second, so the date part is today's.
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
                    startCalendar.set(Calendar.MINUTE, startTime.getMinutes());
                    startCalendar.set(Calendar.SECOND, startTime.getSeconds());
                    startCalendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.set(Calendar.HOUR_OF_DAY, endTime.getHours());
                    endCalendar.set(Calendar.MINUTE, endTime.getMinutes());
                    endCalendar.set(Calendar.SECOND, endTime.getSeconds());
                    endCalendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

                    // For example, a 22:00–06:00 window gives {<threshold text>,"10:00","PM -
                    // ","06:00","AM"}; the dash lives inside the first AM/PM part so it shares
                    // that part's small size.
                    parts = new String[]{
                            context.getString(R.string.trip_message_drive_time_threshold_set_between),
                            timeFormat.format(startCalendar.getTime()),
                            amFormat.format(startCalendar.getTime()).toUpperCase() + " - ",
                            timeFormat.format(endCalendar.getTime()),
                            amFormat.format(endCalendar.getTime()).toUpperCase()};
                    typeface = new Typeface[]{light, semibold, light, semibold, light};
                    sizes = new float[]{0.8f, 1f, 0.8f, 1f, 0.8f};
                    break;
                default:
                    parts = new String[]{""};
                    typeface = new Typeface[]{light};
                    sizes = new float[]{0.8f};
            }
        } catch (ParseException e) {
            Log.e("MODUS_LOG", e.getMessage());
            return new SpannableString("");
        }

        return buildStyledTextWithSizes(parts, typeface, sizes, true);
    }

    /**
     * Joins up to three pieces with newlines: the message line, the point's comment for types
     * allowed by hasEventDetail (set in the given light font at size 0.8), and the detail line. A
     * piece that is empty after trimming is left out, and no newline is placed before the first
     * non-empty piece.
     */
    public static CharSequence buildTripEventMessage(Vehicle vehicle, Trip.EventType eventTyp, TrackPoint point, Typeface light) {
        CharSequence eventMessageText = buildTripMessage(vehicle, eventTyp, point);
        //comment text
        CharSequence eventCommentText = hasEventDetail(eventTyp) ?
                buildStyledTextWithSizes(
                        new String[]{
                                point.getComment()
                        },
                        new Typeface[]{
                                light
                        },
                        new float[]{
                                0.8f
                        },
                        false
                ) : null;
        // toString().trim() removes the trailing space that the builder appends; the result is a
        // plain String.
        CharSequence eventDetailText = buildTripDetailText(eventTyp, point, TimeZone.getTimeZone(vehicle != null ? vehicle.getTimeZoneOffset() : "GMT+00:00")).toString().trim();
        CharSequence tripMessage = eventMessageText.toString().trim();
        if (!TextUtils.isEmpty(eventCommentText)) {
            // The separator is chosen from the text built so far, so a missing message line does
            // not leave a leading newline.
            tripMessage = TextUtils.concat(tripMessage, TextUtils.isEmpty(tripMessage) ? "" : "\n", eventCommentText);
        }
        if (!TextUtils.isEmpty(eventDetailText)) {
            tripMessage = TextUtils.concat(tripMessage, TextUtils.isEmpty(tripMessage) ? "" : "\n", eventDetailText);
        }
        return tripMessage;
    }

    /**
     * Only DRIVING_TIME and DAILY_MILEAGE are excluded, so every other type, including null,
     * counts as having detail.
     */
    public static boolean hasEventDetail(Trip.EventType eventType) {
        return !(Trip.EventType.DRIVING_TIME == eventType || Trip.EventType.DAILY_MILEAGE == eventType);
    }

    /**
     * Email addresses are returned unchanged. Anything else keeps only its digits behind a "+", so
     * "(555) 123-4567" becomes "+5551234567" and a string with no digits becomes "+".
     */
    public static String formatPhoneNumber(String number) {
        if (isEmailAddress(number)) return number;
        return "+" + number.replaceAll("\\D", "");
    }

    public static boolean isEmailAddress(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * True only when DateUtils.timeFormat is exactly "HH:mm:ss"; any other pattern selects the
     * 12-hour layouts.
     */
    public static boolean isTwentyFourHourFormat() {
        return "HH:mm:ss".equals(DateUtils.timeFormat);
    }

    /**
     * Unlike isEmailAddress, returns false for null or empty input instead of passing it to the
     * matcher.
     */
    public static boolean isNonEmptyEmail(CharSequence s) {
        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * String.matches must match the whole text, so each pattern describes an entire accepted form.
     * Examples that pass are "+15551234567", "555.123.4567", "555-123-4567 x123",
     * "(555)-123-4567", "+1(555)-123-4567" and "+44(20)1234-5678"; "555 1234" fails every pattern.
     */
    public static boolean isPhoneNumber(CharSequence s) {
        if (s == null) {
            return false;
        }
        if (s.toString().matches("^[+]?\\d{10,14}")) return true;
        if (s.toString().matches("\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}")) return true;
        if (s.toString().matches("\\d{3}-\\d{3}-\\d{4}\\s(x|(ext))\\d{3,5}")) return true;
        if (s.toString().matches("\\(\\d{3}\\)-\\d{3}-\\d{4}")) return true;
        if (s.toString().matches("^[+]?\\d{1,3}\\(\\d{3}\\)-\\d{3}-\\d{4}")) return true; //+country + phone number
        if (s.toString().matches("^[+]?\\d{1,3}\\(\\d{1,3}\\)\\d{3}-\\d{4}"))
            return true; //+country +city + phone number
        return false;
    }


    /**
     * Checks only that the length is between 10 and 19 inclusive and that no space character
     * appears; a null input throws.
     */
    public static boolean isValidCardNumber(String cardNumber) {
        return cardNumber.length() >= 10 &&
                cardNumber.length() <= 19 && !cardNumber.contains(" ");


    }

    /**
     * Same rules and results as isStrongPassword: at least 8 characters, both letter cases and a
     * digit.
     */
    public static boolean isPasswordMixedCaseWithDigit(String password) {
        if (password.length() < 8) return false;
        if (password.toLowerCase().equals(password)) return false;
        if (password.toUpperCase().equals(password)) return false;
        return password.matches(".*\\d+.*");
    }
}
