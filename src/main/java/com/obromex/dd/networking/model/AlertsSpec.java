/*
 * Turns alert JSON into Parcelable value objects, each holding trip and vehicle ids, normalized
 * timestamp strings, mileage, a viewed flag and a list of EventsSpec. parseAlerts walks an
 * "alerts" array, skips entries lacking "events" and drops events of UNKNOWN type. parseAlert
 * reads one object, keeps every event, and returns a placeholder marked by parseError when
 * "events" is absent. The date getters parse the stored strings with one shared static format and
 * render them through two static output formats, whose time zone setTimeZone sets for all
 * instances at once.
 */
package com.obromex.dd.networking.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.UnitUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsSpec implements Parcelable {

    /**
     * id and tripId start at 0, which is what the private no-arg constructor leaves on the
     * placeholder built by parseAlert's error path.
     */
    private long id = 0;
    private long tripId = 0;
    private long vehicleId;
    private String startTime;
    private String endTime;
    private String updatedAt;
    private ArrayList<EventsSpec> events;
    private double mileage;
    private boolean viewed = false;
    /**
     * Set to true only on the placeholder that parseAlert returns when "events" is missing; it is
     * parcelled, so it survives transfer between components.
     */
    private boolean parseError = false;
    /**
     * These formats are static, so all instances share them and a time zone set through any one
     * instance changes the formatted output of every other instance.
     */
    private static final SimpleDateFormat parseFormat = DateUtils.createParseFormat();
    private static final SimpleDateFormat displayFormat = new SimpleDateFormat(DateUtils.DISPLAY_PATTERN, Locale.getDefault());
    private static final SimpleDateFormat localizedFormat = new SimpleDateFormat(DateUtils.LOCALIZED_PATTERN, Locale.getDefault());

    /**
     * Used only by parseAlert's error case, so that placeholder keeps null times and a null events
     * list.
     */
    private AlertsSpec() {}

    /**
     * The events list reference is stored as passed, not copied, so the caller's list and
     * getEvents share one object.
     */
    public AlertsSpec(long id, long tripId, long vehicleId, String startTime, String endTime, String updatedAt, ArrayList<EventsSpec> events,
                      double mileage, boolean viewed) {
        this.setId(id);
        this.setTripId(tripId);
        this.setVehicleId(vehicleId);
        this.setStartTime(startTime);
        this.setEndTime(endTime);
        this.setUpdatedAt(updatedAt);
        this.setEvents(events);
        this.setMileage(mileage);
        this.setViewed(viewed);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three longs, three strings, the
     * list, a double, then two flag bytes; changing either side alone misaligns every later field.
     */
    protected AlertsSpec(Parcel in) {
        id = in.readLong();
        tripId = in.readLong();
        vehicleId = in.readLong();
        startTime = in.readString();
        endTime = in.readString();
        updatedAt = in.readString();
        events = new ArrayList<>();
        // The EventsSpec class loader is passed so readList can rebuild the EventsSpec elements.
        in.readList(events, EventsSpec.class.getClassLoader());
        mileage = in.readDouble();
        viewed = in.readByte() != 0;
        parseError = in.readByte() != 0;
    }

    public static final Creator<AlertsSpec> CREATOR = new Creator<AlertsSpec>() {
        @Override
        public AlertsSpec createFromParcel(Parcel in) {
            return new AlertsSpec(in);
        }

        @Override
        public AlertsSpec[] newArray(int size) {
            return new AlertsSpec[size];
        }
    };

    private static SimpleDateFormat getParseFormat() {
        return parseFormat;
    }

    private static SimpleDateFormat getDisplayFormat() {
        return displayFormat;
    }

    private static SimpleDateFormat getLocalizedFormat() {
        return localizedFormat;
    }

    private void setId(long id) {
        this.id = id;
    }

    public long getTripId() {
        return tripId;
    }

    private void setTripId(long tripId) {
        this.tripId = tripId;
    }

    private void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getStartTime() {
        return startTime;
    }

    private void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    private void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    private void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public ArrayList<EventsSpec> getEvents() {
        return events;
    }

    private void setEvents(ArrayList<EventsSpec> events) {
        this.events = events;
    }

    public double getMileage() {
        return mileage;
    }

    /**
     * Returns mileage unchanged when metric units are on; otherwise it converts it with
     * UnitUtils.kmToMiles after narrowing to float, so digits beyond float precision are lost.
     */
    public double getDisplayMileage() {
        return UnitUtils.isMetricUnits() ?
                mileage : UnitUtils.kmToMiles((float) mileage);
    }

    public boolean isViewed() {
        return viewed;
    }

    public boolean isParseError() {
        return parseError;
    }

    private void setParseError(boolean parseError) {
        this.parseError = parseError;
    }

    /**
     * Parses startTime with the shared parse format; setTimeZone does not touch that format, so
     * parsing keeps its own zone.
     */
    private Date getStartDate() {
        return DateUtils.parseDate(getStartTime(), getParseFormat());
    }

    /**
     * The text uses whatever time zone setTimeZone last put on the shared display format.
     */
    public String getFormattedStartTime() {
        return getDisplayFormat().format(getStartDate());
    }

    /**
     * Formats with the localized pattern first, then hands that text and the context to
     * DateUtils.localize.
     */
    public String getStartTimeLabel(Context context) {
        return DateUtils.localize(getLocalizedFormat().format(getStartDate()), context);
    }

    public String getFormattedEndTime() {
        return getDisplayFormat().format(getEndDate());
    }

    private Date getEndDate() {
        return DateUtils.parseDate(getEndTime(), getParseFormat());
    }

    /**
     * Changes only the two output formats, and because they are static the change applies to every
     * instance and to every later call.
     */
    public void setTimeZone(TimeZone tz) {
        getLocalizedFormat().setTimeZone(tz);
        getDisplayFormat().setTimeZone(tz);
    }

    private void setMileage(double mileage) {
        this.mileage = mileage;
    }

    private void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Returns an empty list when the body has no "alerts" key. Missing numeric fields become 0
     * through optLong, a missing mileage becomes NaN through optDouble, and a missing viewed flag
     * becomes false.
     */
    public static ArrayList<AlertsSpec> parseAlerts(String res, String timeZoneId, Context context) throws JSONException {
        JsonPayload jobj = new JsonPayload(res);
            ArrayList<AlertsSpec> specs = new ArrayList<>();
            if (jobj.has("alerts")) {
                JSONArray jAlerts = jobj.getJSONArray("alerts");
                for (int i = 0; i < jAlerts.length(); i++) {
                    JSONObject jAlert = jAlerts.getJSONObject(i);
                    // An alert without "events" is logged and left out, so the result can be
                    // shorter than the input array.
                    if(jAlert.has("events")){
                        long id = jAlert.optLong("id");
                        long tripId = jAlert.optLong("trip_id");
                        long vehicleId = jAlert.optLong("vehicle_id");
                        String startTime = DateUtils.normalizeTimestamp(jAlert.optString("start_time"));
                        String endTime = DateUtils.normalizeTimestamp(jAlert.optString("end_time"));
                        String updatedAt = DateUtils.normalizeTimestamp(jAlert.optString("updated_at"));
                        double mileage = jAlert.optDouble("mileage");
                        boolean viewed = jAlert.optBoolean("viewed");
                        ArrayList<EventsSpec> events = new ArrayList<>();
                        JSONArray jEvents = jAlert.optJSONArray("events");
                        for (int j = 0; j < jEvents.length(); j++) {
                            EventsSpec event = EventsSpec.fromJson(jEvents.getJSONObject(j), timeZoneId, context);
                            // Only events whose type is not UNKNOWN are kept; an alert whose
                            // events are all unknown is still added, with an empty list.
                            if(!event.getType().equals(Trip.EventType.UNKNOWN)) {
                                events.add(event);
                            }
                        }
                        specs.add(new AlertsSpec(id, tripId, vehicleId, startTime, endTime, updatedAt, events, mileage, viewed));
                    } else {
                        Log.e("PARSING ERROR", "alertSpec, id = " + jAlert.optLong("id") + " does not contain any EventSpecs");
                    }
                }
            }
            return specs;
    }

    /**
     * Unlike parseAlerts, this keeps events of every type, and when "events" is absent it returns
     * a placeholder instead of throwing, so callers must check isParseError before using the other
     * fields.
     */
    public static AlertsSpec parseAlert(String res, String timeZoneId, Context context) throws JSONException {
        JsonPayload jAlert = new JsonPayload(res);
        if(jAlert.has("events")){
            long id = jAlert.optLong("id");
            long tripId = jAlert.optLong("trip_id");
            long vehicleId = jAlert.optLong("vehicle_id");
            String startTime = DateUtils.normalizeTimestamp(jAlert.optString("start_time"));
            String endTime = DateUtils.normalizeTimestamp(jAlert.optString("end_time"));
            String updatedAt = DateUtils.normalizeTimestamp(jAlert.optString("updated_at"));
            double mileage = jAlert.optDouble("mileage");
            boolean viewed = jAlert.optBoolean("viewed");
            ArrayList<EventsSpec> events = new ArrayList<>();
            JSONArray jEvents = jAlert.optJSONArray("events");
            for (int j = 0; j < jEvents.length(); j++) {
                events.add(EventsSpec.fromJson(jEvents.getJSONObject(j), timeZoneId, context));
            }
            return new AlertsSpec(id, tripId, vehicleId, startTime, endTime, updatedAt, events, mileage, viewed);
        } else {
            Log.e("PARSING ERROR", "alertSpec, id = " + jAlert.optLong("id") + " does not contain any EventSpecs");
            // The placeholder carries id 0, null times and null events, so the date getters cannot
            // be used on it.
            AlertsSpec result = new AlertsSpec();
            result.setParseError(true);
            return result;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the layout that the Parcel constructor reads back; booleans are
     * written as single bytes, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(tripId);
        dest.writeLong(vehicleId);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(updatedAt);
        dest.writeList(events);
        dest.writeDouble(mileage);
        dest.writeByte((byte) (viewed ? 1 : 0));
        dest.writeByte((byte) (parseError ? 1 : 0));
    }

    public static int getDefaultLimit() {
        return 20;
    }
}
