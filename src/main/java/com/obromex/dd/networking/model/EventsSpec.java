/*
 * Holds one trip event (type, display label, count, raw timestamp, distance, idle time) and builds
 * it from server JSON, turning the event type and its extra fields into a localized label.
 * fromJson reads the fields, picks a label template by type, and formats the times it embeds into
 * the trip's time zone through shared static date formats. The formatting helpers reset the local
 * format's zone on every call because all instances share it. Timestamps stay as strings and are
 * parsed on demand, falling back to the current time when parsing fails. Instances travel between
 * Android components as Parcelables.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventsSpec implements Parcelable{

    /**
     * These three formats are static, so every instance and every static helper shares and
     * re-zones the same objects. utcDateFormat parses the event timestamp, and isoDateFormat
     * parses the time_from and time_to fields.
     */
    private static final SimpleDateFormat utcDateFormat = DateUtils.utcFormat();   // UTC format
    private static SimpleDateFormat localDateFormat = new SimpleDateFormat(DateUtils.DATE_PATTERN, Locale.getDefault());   // local format of date
    private static final SimpleDateFormat isoDateFormat = DateUtils.isoFormat();

    private Trip.EventType type; // event type code
    private String label; // human readable label
    private int count; // number of events or -1 if isn't present
    private String timestamp;
    private float distance;
    private int idleTime;

    /**
     * Used by fromJson, which has already resolved the enum and built the label.
     */
    private EventsSpec(Trip.EventType type, String label, int count, String timestamp, float distance, int idleTime) {
        this.type = type;
        this.label = label;
        this.count = count;
        this.timestamp = timestamp;
        this.distance = distance;
        this.idleTime = idleTime;
        configureTimeZones();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when type is not the exact name of an EventType
     * constant.
     */
    public EventsSpec(String type, String label, int count, String timestamp, float distance, int idleTime) {
        this.type = Trip.EventType.valueOf(type);
        this.label = label;
        this.count = count;
        this.timestamp = timestamp;
        this.distance = distance;
        this.idleTime = idleTime;
        configureTimeZones();
    }

    /**
     * Pins the shared UTC format to GMT and points the shared local format at the zone saved under
     * "time_zone_offset", or at GMT when none is saved. Because the formats are static, this
     * changes them for every instance.
     */
    private static void configureTimeZones() {
        final TimeZone utc = TimeZone.getTimeZone("GMT+00:00");
        utcDateFormat.setTimeZone(utc);
        final String offset = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getString("time_zone_offset", "GMT+00:00");
        final TimeZone mileTimeZone = TimeZone.getTimeZone(offset);
        localDateFormat.setTimeZone(mileTimeZone);
    }

    public Trip.EventType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getIdleTime() {
        return idleTime;
    }

    /**
     * Builds the label from the type. Arrival and geofence events fill a template with the place
     * name, a kind string and the event time in zone tz. Driving-time events fill a template with
     * the two window bounds. Every other type uses the type's fixed title. TimeZone.getTimeZone
     * falls back to GMT for an id it does not recognise.
     */
    public static EventsSpec fromJson(JSONObject js, String tz, Context context) {
        final String label;
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        final TimeZone mileTimeZone = TimeZone.getTimeZone(tz);
        final Trip.EventType type = Trip.parseEventType(js.optString("type"));
        final String timestamp = js.optString("timestamp");
        // optDouble yields NaN when "distance" is absent, and optInt yields 0 for a missing
        // "idle_time".
        final float distance = (float) js.optDouble("distance");
        final int idleTime = js.optInt("idle_time");
        switch (type) {
            case ARRIVAL_DESTINATION:
                // labelFor returns null for an unknown key, which String.format renders as the
                // text "null".
                final String destinationType = DestinationType.labelFor(js.optString("arrival_destination_type"));
                final String name = js.optString("name");
                label = String.format(context.getString(R.string.Event_arrival_destination_with_timestamp), name, destinationType, formatDate(timestamp, mileTimeZone));
                break;
            case DRIVING_TIME:
                // These bounds are parsed with the ISO format, whereas the event timestamp goes
                // through the UTC format.
                final String timeFrom = formatIsoDate(js.optString("time_from"), mileTimeZone);
                final String timeTo = formatIsoDate(js.optString("time_to"), mileTimeZone);
                label = String.format(context.getString(R.string.Event_driving_time_with_timeframe), timeTo, timeFrom);
                break;
            case GEOFENCE:
                final String type_string;
                // Only LEAVING gives the exit wording; any other geofence_type, including an
                // unknown one, is shown as an entry.
                if (ArrivalType.fromKey(js.optString("geofence_type")).equals(ArrivalType.LEAVING)){
                    type_string = context.getString(R.string.geofence_type_exit);
                } else {
                    type_string = context.getString(R.string.geofence_type_entry);
                }
                final String destination_name = js.optString("name");
                label = String.format(context.getString(R.string.Event_geofence_with_timestamp), destination_name, type_string, formatDate(timestamp, mileTimeZone));
                break;
            default:
                label = context.getString(Trip.getEventTitleResId(type));
                break;
        }
        // isNull is true for both an explicit null and a missing key, so {"count":null} and {}
        // give -1, while {"count":3} gives 3.
        final int count = js.isNull("count") ? -1 : js.optInt("count");
        return new EventsSpec(type, label, count, timestamp, distance, idleTime);
    }

    public float getDistance() {
        return distance;
    }

    /**
     * The stored distance is treated as kilometres. For example, with non-metric units a stored 10
     * is passed through kmToMiles before being returned.
     */
    public float getDistanceForUnits() {
        if (!UnitUtils.isMetricUnits()) return UnitUtils.kmToMiles(distance);
        else return distance;
    }

    /**
     * Sets the shared local format to tz before formatting, so the output uses the caller's zone
     * whatever an earlier call left on the format.
     */
    public String formatTimestamp(TimeZone tz) {
        localDateFormat.setTimeZone(tz);
        return localDateFormat.format(parseUtc(timestamp));

    }

    private static String formatDate(String isoDate, TimeZone tz) {
        localDateFormat.setTimeZone(tz);
        return localDateFormat.format(parseUtc(isoDate));
    }

    private static String formatIsoDate(String isoDate, TimeZone tz) {
        localDateFormat.setTimeZone(tz);
        return localDateFormat.format(parseIso(isoDate));
    }

    /**
     * A timestamp that cannot be parsed is replaced by the current time, so a bad value shows as
     * "now" instead of failing the label.
     */
    private static Date parseUtc(String date) {
        Date res = null;
        try {
            res = utcDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (res == null) res = new Date();
        return res;
    }

    /**
     * Same fallback as parseUtc, but parsed with the ISO pattern.
     */
    private static Date parseIso(String date) {
        Date res = null;
        try {
            res = isoDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (res == null) res = new Date();
        return res;
    }

    /**
     * Returns the epoch millis of the UTC timestamp, or the current time when parsing fails.
     */
    public long getTimestampMillis() {
        Date date = null;
        try {
            date = utcDateFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date != null ? date.getTime() : System.currentTimeMillis();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is stored by ordinal, with -1 for null, and the reading constructor maps it
        // back through values(), so both sides need the same EventType order. The field order here
        // must match the Parcel constructor.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.label);
        dest.writeInt(this.count);
        dest.writeString(this.timestamp);
        dest.writeFloat(this.distance);
        dest.writeInt(this.idleTime);
    }

    protected EventsSpec(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Trip.EventType.values()[tmpType];
        this.label = in.readString();
        this.count = in.readInt();
        this.timestamp = in.readString();
        this.distance = in.readFloat();
        this.idleTime = in.readInt();
    }

    public static final Parcelable.Creator<EventsSpec> CREATOR = new Parcelable.Creator<EventsSpec>() {
        @Override
        public EventsSpec createFromParcel(Parcel source) {
            return new EventsSpec(source);
        }

        @Override
        public EventsSpec[] newArray(int size) {
            return new EventsSpec[size];
        }
    };

    /**
     * Labels are looked up through the application context once, when the enum is first used, in
     * the locale active at that moment.
     */
    private enum DestinationType {
        LEAVING("leaving", UBIApplication.getAppContext().getString(R.string.type_spinner_array_leaving)),
        ARRIVAL("arrival", UBIApplication.getAppContext().getString(R.string.destination_type_arrival));

        private final String key;
        private final String label;

        DestinationType(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Linear search by exact key; returns null when no constant matches.
         */
        public static String labelFor(String key) {
            for (DestinationType dt :
                    values()) {
                if (dt.getKey().equals(key)) {
                    return dt.getLabel();
                }
            }
            return null;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }

}
