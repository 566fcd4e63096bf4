/*
 * Models a driving trip that is parsed from server JSON and passed between Android components as a
 * Parcelable. parseTrips builds summary trips from a "trips" array through parseTrip.
 * parseTripDetail also fills the route, the speeding polylines, the unmatched segments and the
 * Event points, whose type-specific extras sit in a JSONObject that the TrackPoint getters read by
 * key. Start and end times are kept both as strings and as Dates parsed with DateUtils' format;
 * the Dates are set eagerly by the private constructor or lazily by their getters. Static switches
 * map server event names to EventType and each type to string and drawable resources.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering comes from compareTo, which sorts by parsed start date. Because the raw
 * Comparable is used, a non-Trip argument fails the cast with ClassCastException.
 */
public class Trip implements Parcelable, Comparable {

    private long tripId;
    private int harshEventsCount;
    /**
     * Raw start timestamp text. startDate is its parsed form, set by setStartTime or lazily by
     * getStartDate, so the two should always describe the same moment.
     */
    private String startTime;
    private Date startDate;
    private String endTime;
    private Date endDate;
    private double mileage;
    private double avgSpeed;
    private double maxSpeed;
    /**
     * Points in order along the driven path; filled only by parseTripDetail.
     */
    private ArrayList<LatLng> route;
    /**
     * Map points kept from the detail payload's "points" array; UNKNOWN types are never added.
     */
    private ArrayList<Event> events;
    /**
     * One polyline per entry of the detail payload's "speeding" array, in payload order.
     */
    private ArrayList<ArrayList<LatLng>> speedingRoutes;
    private String grade;
    /**
     * Defaults to 0. parseTrip stores -1 when fuel_used is absent, and getFuelUsed reports any
     * value not above zero as 0.
     */
    private float fuelUsed = 0.0F;
    private float fuelCost = 0.0F;
    private String fuelStatus = "";

    private boolean viewed = false;
    private String updatedAt = "";
    private int tripCategoryId;
    private String tripStatus;
    /**
     * Set only by parseTripDetail, and only when the payload carries viewed_first_time; otherwise
     * it stays false.
     */
    private boolean viewedFirstTime;
    private boolean declined;
    private long idleTime;
    private String feedback;
    /**
     * Filled through optDouble, so a missing speeding_distance becomes NaN after parsing, not 0.
     */
    private float speedingDistance = 0;
    /**
     * Stays 0 when the server sends no trip_note_id, because optLong defaults to 0.
     */
    private long tripNoteId = 0;
    /**
     * Null for a Trip built with the no-argument constructor. Both parsers replace it with a list,
     * which is empty when event_stats is absent.
     */
    private ArrayList<EventStat> eventStats;

    @Override
    public int compareTo(Object another) {
        // Sorting a list of trips by natural order therefore puts the earliest start first.
        return compareByStartTime((Trip)another);
    }

    /**
     * One entry of the event_stats object: the key as type and the count the server gave for it.
     * It is Serializable so that Trip's writeList can put it in a Parcel.
     */
    public static class EventStat implements Serializable{
        private String type;
        private int count;

        public EventStat(String type, int count) {
            setType(type);
            setCount(count);
        }

        /**
         * Builds one EventStat per key, in the JSONObject's key iteration order; an empty object
         * gives an empty list. optInt turns a non-numeric value into 0, so {"speeding":3,"x":"a"}
         * gives (speeding,3) and (x,0).
         */
        public static ArrayList<EventStat> parseEventStats(JSONObject jsonObject){
            ArrayList<EventStat> eventStats = new ArrayList<>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                eventStats.add(new EventStat(key,jsonObject.optInt(key)));
            }
            return eventStats;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * A point on the trip map: location, type, title, address and timestamp text, plus a
     * JSONObject of type-specific extras that the TrackPoint getters read by key. parseTripDetail
     * writes those same keys, so a key renamed on one side is no longer found by the other.
     */
    public static class Event implements TrackPoint, Parcelable{

        private final LatLng location;
        private final EventType type;
        private final String timestamp;
        private final String title;
        private String address;
        /**
         * Starts as an empty JsonPayload and is replaced by setData. After a round trip through a
         * Parcel it is null if null was written.
         */
        private JSONObject data;

        private long eventId;
        /**
         * Memo for getSpeed, where 0 means not yet read. It is written to the Parcel, so the memo
         * survives parceling.
         */
        private double cachedSpeed;

        /**
         * Starts with an empty payload, so before setData the getters return optX defaults: NaN
         * for numbers, "" for strings, false for flags.
         */
        public Event(LatLng location, EventType type, String title, String address, String timestamp) {
            this.location = location;
            this.type = type;
            this.title = title;
            this.address = address;
            this.timestamp = timestamp;
            data = new JsonPayload();
        }

        public LatLng getLocation() {
            return location;
        }

        public void setData(JSONObject data) {
            this.data = data;
        }

        public double getLatitude() {
            return location.latitude;
        }

        public double getLongitude() {
            return location.longitude;
        }

        public String getTypeName(){
            return type.toString();
        }

        public EventType getType() {
            return type;
        }

        /**
         * Returns the event title; equals also relies on the title.
         */
        @Override
        public String getDriverId() {
            return title;
        }

        /**
         * Returns the address text, which is empty when the point had no address object.
         */
        @Override
        public String getComment() {
            return address;
        }

        public String getTimestampText() {
            return timestamp;
        }

        public JSONObject getData() {
            return data;
        }

        /**
         * Reads "speed" on the first call that finds the cache at 0, then stores it. When the key
         * is missing, optDouble yields NaN, which is not 0, so NaN is cached. A stored speed of
         * exactly 0 is read again on every call.
         */
        @Override
        public double getSpeed() {
            if (cachedSpeed == 0) {
                cachedSpeed = data.optDouble("speed");
            }
            return cachedSpeed;
        }

        /**
         * Returns the "exit" flag that parseTripDetail sets for GEOFENCE and ARRIVAL_DESTINATION
         * points. Other types have no such key and give false.
         */
        @Override
        public boolean isEstimated() {
            return data.optBoolean("exit");
        }

        /**
         * Returns the geofence name stored for GEOFENCE and ARRIVAL_DESTINATION points, or "" when
         * it is absent.
         */
        @Override
        public String getVehicleId() {
            return data.optString("geofence_name");
        }

        /**
         * speed_limit is written only for SPEEDING points; every other type returns NaN.
         */
        @Override
        public double getSpeedLimit() {
            return data.optDouble("speed_limit");
        }

        /**
         * Returns monitor_speed_limit, which is written only for MONITOR_SPEEDING points; NaN
         * elsewhere.
         */
        @Override
        public double getHeading() {
            return data.optDouble("monitor_speed_limit");
        }

        /**
         * Formats ENGINE_IDLING idle_time seconds as minutes and seconds within the hour. For
         * example, 125 gives 125 % 3600 = 125, then /60 = 2, and 125 % 60 = 5, so "(2 min 5 sec)".
         * A zero, negative or absent time gives "".
         */
        @Override
        public String getLabel() {
            int idleTime = data.optInt("idle_time");
            if (idleTime > 0){
                return "(" + (idleTime % 3600) / 60 + " min " + idleTime % 60 + " sec)";
            }else {
                return "";
            }
        }

        /**
         * Present only for SPEEDING and MONITOR_SPEEDING points whose server value was not null;
         * otherwise NaN.
         */
        @Override
        public double getRoadSpeedLimit() {
            return data.optDouble("road_speed_limit");
        }

        /**
         * Returns the DRIVING_TIME "from" setting, or "" for other types.
         */
        @Override
        public String getRoadName() {
            return data.optString("driving_time_from");
        }

        /**
         * Returns the DRIVING_TIME "to" setting, or "" for other types.
         */
        @Override
        public String getRoadType() {
            return data.optString("driving_time_to");
        }

        public long getEventId() {
            return eventId;
        }

        public void setEventId(long eventId) {
            this.eventId = eventId;
        }

        /**
         * Two events are equal when their location, title and type match. Timestamp, address, data
         * and eventId are not compared.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null){
                return false;
            }
            if(obj == this){
                return true;
            }
            if(!(obj instanceof Event)){
                return false;
            }
            Event event = (Event)obj;
            return event.location.equals(this.location) &&
                    event.title.equals(this.title) &&
                    event.type.equals(this.type);
        }

        /**
         * Parses the timestamp with DateUtils' shared format. If parsing throws ParseException,
         * the stack trace is printed and the current time is returned instead.
         */
        @Override
        public Date getDate() {
            try {
                return DateUtils.getDateFormat().parse(timestamp);
            } catch (ParseException exc) {
                exc.printStackTrace();
                return new Date(System.currentTimeMillis());
            }
        }

        public void setAddress(String address){
            this.address = address;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. A null data string gives
         * null data, and JSON that cannot be parsed falls back to an empty JsonPayload. The type
         * is restored with valueOf on the written name.
         */
        protected Event(Parcel in) {
            this.location = in.readParcelable(LatLng.class.getClassLoader());
            this.type = EventType.valueOf(in.readString());
            this.timestamp = in.readString();
            this.title = in.readString();
            this.address = in.readString();
            String tmpData = in.readString();
            try {
                this.data = tmpData != null ? new JSONObject(tmpData) : null;
            } catch (JSONException exc) {
                this.data = new JsonPayload();
            }
            this.eventId = in.readLong();
            this.cachedSpeed = in.readDouble();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The enum is written by name() so that valueOf in the Parcel constructor can restore
            // it.
            dest.writeParcelable(this.location, flags);
            dest.writeString(this.type.name());
            dest.writeString(this.timestamp);
            dest.writeString(this.title);
            dest.writeString(this.address);
            dest.writeString(this.data != null ? this.data.toString() : null);
            dest.writeLong(this.eventId);
            dest.writeDouble(this.cachedSpeed);
        }

        public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel source) {
                return new Event(source);
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };
    }

    /**
     * UNKNOWN covers any server name that parseEventType does not recognise; parseTripDetail drops
     * points of that type.
     */
    public enum EventType{
        START, STOP, HARSH_BRAKING, HARSH_ACCELERATION, SPEEDING, CALL_USAGE,
        PHONE_USAGE, HARSH_TURN, ARRIVAL_DESTINATION, DAILY_MILEAGE, DRIVING_TIME,
        GEOFENCE, UNKNOWN, MONITOR_SPEEDING, ENGINE_IDLING, CRASH_REPORT
    }

    /**
     * One polyline per monitor_speeding entry; null for a Trip from the no-argument constructor.
     */
    public ArrayList<ArrayList<LatLng>> getMonitorSpeedingRoutes() {
        return monitorSpeedingRoutes;
    }

    private ArrayList<ArrayList<LatLng>> monitorSpeedingRoutes;

    /**
     * Creates all four list fields empty and parses both time strings into Dates through the
     * private setters. The public six-argument constructor delegates here.
     */
    private Trip(long tripId, int harshEventsCount, String startTime, String endTime, double mileage){
        this.tripId = tripId;
        this.harshEventsCount = harshEventsCount;
        setStartTime(startTime);
        setEndTime(endTime);
        route = new ArrayList<>();
        events = new ArrayList<>();
        speedingRoutes = new ArrayList<>();
        monitorSpeedingRoutes = new ArrayList<>();
        this.mileage = mileage;
    }

    /**
     * Leaves every list field null and the dates unset, so getters such as getRoute return null
     * unless the caller fills the fields.
     */
    public Trip(){}

    public long getTripId() {
        return tripId;
    }

    public int getHarshEventsCount() {
        return harshEventsCount;
    }

    /**
     * The stored mileage is treated as kilometres and converted when the units are not metric; the
     * float cast drops double precision first. getRawMileage returns the stored value unchanged.
     */
    public double getMileage() {
            if (!UnitUtils.isMetricUnits())
                return UnitUtils.kmToMiles((float)mileage);
        return mileage;
    }

    public double getRawMileage() {
        return mileage;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * Rounds the average speed to a whole number in the current unit, converting km to miles first
     * when the units are not metric.
     */
    public int getAvgSpeedRounded() {
        if (!UnitUtils.isMetricUnits())
            return UbiTextUtils.roundToInt(UnitUtils.kmToMiles((float)avgSpeed), 0);
        return UbiTextUtils.roundToInt((float) avgSpeed, 0);
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Same rounding and unit rule as getAvgSpeedRounded, applied to the maximum speed.
     */
    public int getMaxSpeedRounded() {
        if (!UnitUtils.isMetricUnits())
            return UbiTextUtils.roundToInt(UnitUtils.kmToMiles((float)maxSpeed), 0);
        return UbiTextUtils.roundToInt((float) maxSpeed, 0);
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public ArrayList<LatLng> getRoute() {
        return route;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public ArrayList<ArrayList<LatLng>> getSpeedingRoutes() {
        return speedingRoutes;
    }

    public String getGrade() {
        return grade;
    }

    /**
     * Reports 0 for any value not above 0. That covers the -1 parseTrip stores for a missing
     * fuel_used and the NaN parseTripDetail gets from optDouble, since NaN > 0 is false.
     */
    public float getFuelUsed() {
        if (fuelUsed > 0.0F)
            return fuelUsed;
        return 0.0F;
    }

    public void setFuelUsed(float fuelUsed) {
        this.fuelUsed = fuelUsed;
    }

    public float getFuelCost() {
        return fuelCost;
    }

    public void setFuelCost(float fuelCost) {
        this.fuelCost = fuelCost;
    }

    public String getFuelStatus() {
        return fuelStatus;
    }

    public void setFuelStatus(String fuelStatus) {
        this.fuelStatus = fuelStatus;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public boolean isViewedFirstTime() {
        return viewedFirstTime;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setDeclined(boolean declined) {
        this.declined = declined;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public ArrayList<EventStat> getEventStats() {
        return eventStats;
    }

    public void setEventStats(ArrayList<EventStat> eventStats) {
        this.eventStats = eventStats;
    }

    public long getTripNoteId() {
        return tripNoteId;
    }

    public void setTripNoteId(long tripNoteId) {
        this.tripNoteId = tripNoteId;
    }

    /**
     * Compares start Dates through the lazy getter, so a trip whose Date was not restored from a
     * Parcel parses its string again.
     */
    public int compareByStartTime(Trip another){
        return this.getStartDate().compareTo(another.getStartDate());
    }

    public int getTripCategoryId() {
        return tripCategoryId;
    }

    public void setTripCategoryId(int tripCategoryId) {
        this.tripCategoryId = tripCategoryId;
    }

    public Trip(long tripId, int harshEventsCount, String startTime, String endTime, double mileage, String grade) {
        this(tripId, harshEventsCount, startTime, endTime, mileage);
        this.grade = grade;
    }

    /**
     * Parses startTime on first access when startDate is null, for example after a Parcel that
     * stored -1 for it.
     */
    public Date getStartDate(){
        if(startDate == null){
            startDate = DateUtils.parseDate(startTime, DateUtils.getDateFormat());
        }
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Private, so the string and its Date are always set together; each call parses again.
     */
    private void setStartTime(String startTime) {
        this.startTime = startTime;
        startDate = DateUtils.parseDate(startTime, DateUtils.getDateFormat());
    }

    /**
     * Same lazy parse as getStartDate, applied to endTime.
     */
    public Date getEndDate() {
        if(endDate == null){
            endDate = DateUtils.parseDate(endTime, DateUtils.getDateFormat());
        }
        return endDate;
    }

    public String getEndTime() {
        return endTime;
    }

    private void setEndTime(String endTime) {
        this.endTime = endTime;
        endDate = DateUtils.parseDate(endTime, DateUtils.getDateFormat());
    }

    /**
     * Exact, case-sensitive match of tripStatus against "impossible".
     */
    public boolean isImpossible(){
        return  tripStatus.equals("impossible");
    }

    public ArrayList<RouteNotMatched> getRouteNotMatched() {
        return routeNotMatched;
    }

    public void setRouteNotMatched(ArrayList<RouteNotMatched> routeNotMatched) {
        this.routeNotMatched = routeNotMatched;
    }

    /**
     * Stays null unless the detail payload contains route_not_matched or setRouteNotMatched
     * supplies a list.
     */
    private ArrayList<RouteNotMatched> routeNotMatched;

    public float getSpeedingDistance() {
        return speedingDistance;
    }

    public void setSpeedingDistance(float speedingDistance) {
        this.speedingDistance = speedingDistance;
    }

    /**
     * Maps server event names to EventType. "phone_call" is an alias for CALL_USAGE, "day_time"
     * for DRIVING_TIME, and "gforce_report" selects CRASH_REPORT. Matching is exact and
     * case-sensitive, so "Speeding" becomes UNKNOWN.
     */
    public static EventType parseEventType(String eventName) {
        switch (eventName) {
            case "start": return EventType.START;
            case "stop": return EventType.STOP;
            case "harsh_braking": return EventType.HARSH_BRAKING;
            case "harsh_acceleration": return EventType.HARSH_ACCELERATION;
            case "speeding": return EventType.SPEEDING;
            case "call_usage":
            case "phone_call": return EventType.CALL_USAGE;
            case "phone_usage": return EventType.PHONE_USAGE;
            case "harsh_turn": return EventType.HARSH_TURN;
            case "arrival_destination": return EventType.ARRIVAL_DESTINATION;
            case "daily_mileage": return EventType.DAILY_MILEAGE;
            case "driving_time":
            case "day_time": return EventType.DRIVING_TIME;
            case "geofence": return EventType.GEOFENCE;
            case "monitor_speeding": return EventType.MONITOR_SPEEDING;
            case "engine_idling": return EventType.ENGINE_IDLING;
            case "gforce_report": return EventType.CRASH_REPORT;
            default: return EventType.UNKNOWN;
        }
    }

    /**
     * Title string per type; UNKNOWN and any unmatched value share _unknown.
     */
    public static int getEventTitleResId(EventType eventType){
        switch (eventType){
            case START: return R.string.start;
            case STOP: return R.string.stop;
            case HARSH_BRAKING: return R.string.harsh_braking;
            case HARSH_ACCELERATION: return R.string.harsh_acceleration;
            case SPEEDING: return R.string.speeding;
            case CALL_USAGE: return R.string.Event_harsh_phone_call;
            case PHONE_USAGE: return R.string.DrivingLimits_safe_driving_title;
            case HARSH_TURN: return R.string.Event_harsh_turn;
            case ARRIVAL_DESTINATION: return R.string.Event_arrival_destination;
            case DAILY_MILEAGE: return R.string.Event_daily_mileage;
            case DRIVING_TIME: return R.string.Event_driving_time;
            case GEOFENCE: return R.string.boundary;
            case MONITOR_SPEEDING: return R.string.Event_monitor_speeding;
            case ENGINE_IDLING: return R.string.Event_idling;
            case CRASH_REPORT: return R.string.Event_crash;
            default: return R.string._unknown;
        }
    }

    /**
     * List icon per type; MONITOR_SPEEDING uses ic_speed_monitor rather than a round icon.
     */
    public static int getEventIconResId(EventType eventType){
        switch (eventType){
            case START: return R.drawable.ic_round_start;
            case STOP: return R.drawable.ic_round_end;
            case HARSH_BRAKING: return R.drawable.ic_round_b;
            case HARSH_ACCELERATION: return R.drawable.ic_round_a;
            case SPEEDING: return R.drawable.ic_round_odometer;
            case CALL_USAGE: return R.drawable.ic_round_call;
            case PHONE_USAGE: return R.drawable.ic_round_phone;
            case HARSH_TURN: return R.drawable.ic_round_t;
            case ARRIVAL_DESTINATION: return R.drawable.ic_round_flag;
            case DAILY_MILEAGE: return R.drawable.ic_round_path;
            case DRIVING_TIME: return R.drawable.ic_round_clock;
            case GEOFENCE: return R.drawable.ic_round_road_block;
            case MONITOR_SPEEDING: return R.drawable.ic_speed_monitor;
            case ENGINE_IDLING: return R.drawable.ic_round_idle;
            case CRASH_REPORT: return R.drawable.ic_round_crash;
            default: return R.drawable.marker_unknown;
        }
    }

    /**
     * Map marker per type. MONITOR_SPEEDING, ENGINE_IDLING and CRASH_REPORT reuse the same
     * drawables that getEventIconResId returns.
     */
    public static int getEventMarkerResId(EventType eventType){
        switch (eventType){
            case START: return R.drawable.marker_start;
            case STOP: return R.drawable.marker_finish;
            case HARSH_BRAKING: return R.drawable.marker_harsh_braking;
            case HARSH_ACCELERATION: return R.drawable.marker_harsh_acceleration;
            case SPEEDING: return R.drawable.marker_speeding;
            case CALL_USAGE: return R.drawable.marker_call_usage;
            case PHONE_USAGE: return R.drawable.marker_phone_usage;
            case HARSH_TURN: return R.drawable.marker_harsh_turn;
            case ARRIVAL_DESTINATION: return R.drawable.marker_arrival_destination;
            case DAILY_MILEAGE: return R.drawable.marker_daily_mileage;
            case DRIVING_TIME: return R.drawable.marker_driving_time;
            case GEOFENCE: return R.drawable.marker_geofence;
            case MONITOR_SPEEDING: return R.drawable.ic_speed_monitor;
            case ENGINE_IDLING: return R.drawable.ic_round_idle;
            case CRASH_REPORT: return R.drawable.ic_round_crash;
            default: return R.drawable.marker_unknown;
        }
    }

    /**
     * Matches getEventMarkerResId except for START and STOP, which use ic_event_start and
     * ic_event_stop.
     */
    public static int getEventBadgeResId(EventType eventType){
        switch (eventType){
            case START: return R.drawable.ic_event_start;
            case STOP: return R.drawable.ic_event_stop;
            case HARSH_BRAKING: return R.drawable.marker_harsh_braking;
            case HARSH_ACCELERATION: return R.drawable.marker_harsh_acceleration;
            case SPEEDING: return R.drawable.marker_speeding;
            case CALL_USAGE: return R.drawable.marker_call_usage;
            case PHONE_USAGE: return R.drawable.marker_phone_usage;
            case HARSH_TURN: return R.drawable.marker_harsh_turn;
            case ARRIVAL_DESTINATION: return R.drawable.marker_arrival_destination;
            case DAILY_MILEAGE: return R.drawable.marker_daily_mileage;
            case DRIVING_TIME: return R.drawable.marker_driving_time;
            case GEOFENCE: return R.drawable.marker_geofence;
            case MONITOR_SPEEDING: return R.drawable.ic_speed_monitor;
            case ENGINE_IDLING: return R.drawable.ic_round_idle;
            case CRASH_REPORT: return R.drawable.ic_round_crash;
            default: return R.drawable.marker_unknown;
        }
    }

    /**
     * Returns an empty list when the response has no "trips" key. Each element is turned back into
     * text and parsed again by parseTrip. A malformed element throws JSONException, so the caller
     * gets no partial list.
     */
    public static ArrayList<Trip> parseTrips(String response) throws JSONException{

        ArrayList<Trip> trips = new ArrayList<>();
        JSONObject jsonObject = new JsonPayload(response);

        if(jsonObject.has("trips")) {
            JSONArray jsonTrips = jsonObject.getJSONArray("trips");
            for(int i = 0; i < jsonTrips.length(); i++){
                JSONObject tripJSONObject = jsonTrips.getJSONObject(i);
                Trip trip = parseTrip(tripJSONObject.toString());
                trips.add(trip);
            }
        }
        return trips;
    }

    /**
     * Summary parse: fills identity, times, mileage, grade, fuel, status flags and event stats,
     * but leaves speeds at 0 and the route and event lists empty. Start and end first pass through
     * the one-argument DateUtils.parseDate; the constructor then parses the result again with
     * getDateFormat.
     */
    private static Trip parseTrip(String response) throws JSONException{
        JSONObject jsonObject = new JsonPayload(response);

        Trip trip = new Trip(
                jsonObject.optLong("id"),
                jsonObject.optInt("harsh_events_count"),
                DateUtils.parseDate(jsonObject.optString("start_time")),
                DateUtils.parseDate(jsonObject.optString("end_time")),
                jsonObject.optDouble("mileage"));

        trip.grade = jsonObject.optString("grade");

        // The -1 default marks a missing fuel_used, which getFuelUsed reports as 0.
        trip.fuelUsed = (float) jsonObject.optDouble("fuel_used", -1);
        // A missing fuel_cost, and likewise a missing speeding_distance below, becomes NaN through
        // optDouble.
        trip.fuelCost = (float) jsonObject.optDouble("fuel_cost");
        trip.fuelStatus = jsonObject.optString("fuel_status");
        trip.updatedAt = jsonObject.optString("updated_at");
        trip.tripCategoryId = jsonObject.optInt("trip_category_id");
        trip.tripStatus = jsonObject.optString("trip_status");
        trip.viewed = jsonObject.optBoolean("viewed");
        trip.declined = jsonObject.optBoolean("declined");
        trip.idleTime = jsonObject.optLong("idle_time");
        trip.feedback = jsonObject.optString("feedback");
        trip.speedingDistance = (float) jsonObject.optDouble("speeding_distance");
        trip.tripNoteId = jsonObject.optLong("trip_note_id");
        trip.eventStats = new ArrayList<>();
        // eventStats is always replaced with a new list, so after parsing it is empty rather than
        // null.
        if (jsonObject.has("event_stats"))
           trip.eventStats.addAll(EventStat.parseEventStats(jsonObject.getJSONObject("event_stats")));
        return trip;
    }

    /**
     * Full parse of one trip: the summary fields plus speeds, route, speeding and monitor-speeding
     * polylines, unmatched segments, event points and viewed_first_time. A key that is present but
     * has the wrong structure throws JSONException, and nothing is returned.
     */
    public static Trip parseTripDetail(String response) throws JSONException {
        JSONObject payload = new JsonPayload(response);

        Trip trip = new Trip(
                payload.optLong("id"),
                payload.optInt("harsh_events_count"),
                DateUtils.parseDate(payload.optString("start_time")),
                DateUtils.parseDate(payload.optString("end_time")),
                payload.optDouble("mileage"),
                payload.optString("grade"));


        trip.avgSpeed = payload.optDouble("avg_speed");
        trip.maxSpeed = payload.optDouble("max_speed");

        // Sets DateUtils' default zone to GMT for date work done after this point; the constructor
        // has already parsed start and end.
        DateUtils.setDefaultTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        trip.updatedAt = payload.optString("updated_at");
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, 5);

        trip.viewed = payload.optBoolean("viewed");
        // Unlike parseTrip there is no -1 default here, so a missing fuel_used becomes NaN, which
        // getFuelUsed also reports as 0.
        trip.fuelUsed = (float) payload.optDouble("fuel_used");
        trip.fuelCost = (float) payload.optDouble("fuel_cost");
        trip.fuelStatus = payload.optString("fuel_status");
        trip.tripCategoryId = payload.optInt("trip_category_id");
        trip.tripStatus = payload.optString("trip_status");
        trip.declined = payload.optBoolean("declined");
        trip.idleTime = payload.optLong("idle_time");
        trip.feedback = payload.optString("feedback");
        trip.speedingDistance = (float) payload.optDouble("speeding_distance");
        trip.tripNoteId = payload.optLong("trip_note_id");
        // Each route row is a [latitude, longitude] array. With no default given, a missing value
        // becomes NaN here, whereas the speeding loops below default to 0.
        if(payload.has("route")){
            JSONArray jsonCoordinates = payload.getJSONArray("route");
            for(int i = 0; i < jsonCoordinates.length(); i++){
                JSONArray coordinateRow = jsonCoordinates.getJSONArray(i);
                trip.getRoute().add(new LatLng(coordinateRow.optDouble(0), coordinateRow.optDouble(1)));
            }
        }
        // Each speeding entry must hold a "route" array, or getJSONArray throws. One polyline is
        // added per entry, in order.
        if(payload.has("speeding")){
            JSONArray jsonEvents = payload.getJSONArray("speeding");
            for(int i = 0; i < jsonEvents.length(); i++){
                JSONObject jsonEvent = jsonEvents.getJSONObject(i);
                JSONArray jsonCoordinates = jsonEvent.getJSONArray("route");
                ArrayList<LatLng> route = new ArrayList<>();
                for(int j = 0; j < jsonCoordinates.length(); j++){
                    JSONArray coordinateRow = jsonCoordinates.getJSONArray(j);
                    route.add(new LatLng(coordinateRow.optDouble(0, 0), coordinateRow.optDouble(1, 0)));
                }
                trip.getSpeedingRoutes().add(route);
            }
        }

        // Same shape as the speeding block, but it fills getMonitorSpeedingRoutes instead.
        if(payload.has("monitor_speeding")){
            JSONArray jsonEvents = payload.getJSONArray("monitor_speeding");
            for(int i = 0; i < jsonEvents.length(); i++){
                JSONObject jsonEvent = jsonEvents.getJSONObject(i);
                JSONArray jsonCoordinates = jsonEvent.getJSONArray("route");
                ArrayList<LatLng> route = new ArrayList<>();
                for(int j = 0; j < jsonCoordinates.length(); j++){
                    JSONArray coordinateRow = jsonCoordinates.getJSONArray(j);
                    route.add(new LatLng(coordinateRow.optDouble(0, 0), coordinateRow.optDouble(1, 0)));
                }
                trip.getMonitorSpeedingRoutes().add(route);
            }
        }

        // The field is replaced only when the key is present; RouteNotMatched.fromJson builds each
        // element.
        if(payload.has("route_not_matched")) {
            JSONArray jsonRouteNotMatched = payload.getJSONArray("route_not_matched");
            ArrayList<RouteNotMatched> routeNotMatches = new ArrayList<>();
            for (int i = 0; i < jsonRouteNotMatched.length(); i++) {
                JSONObject jsonRouteNotMatch = jsonRouteNotMatched.getJSONObject(i);
                routeNotMatches.add(RouteNotMatched.fromJson(jsonRouteNotMatch));
            }
            trip.setRouteNotMatched(routeNotMatches);
        }

        if(payload.has("points")){
            JSONArray jsonEvents = payload.getJSONArray("points");
            for(int i = 0; i < jsonEvents.length(); i++){
                JSONObject jsonEvent = jsonEvents.getJSONObject(i);
                // Points with no location object are skipped and produce no Event.
                if(jsonEvent.has("location")) {

                    JSONObject jsonLocation = jsonEvent.getJSONObject("location");
                    // A location at exactly 0,0 counts as missing, so nearest_location is used
                    // instead. If that key is absent, getJSONObject throws.
                    if(jsonLocation.optDouble("latitude", 0) == 0 && jsonLocation.optDouble("longitude", 0) == 0){
                        jsonLocation = jsonEvent.getJSONObject("nearest_location");
                    }
                    String address = "";
                    // A JSON null address is treated like a missing one and leaves the empty
                    // string.
                    if(jsonEvent.has("address") && !jsonEvent.isNull("address")){
                        JSONObject jsonAddress = jsonEvent.getJSONObject("address");
                        address = jsonAddress.optString("full_address");
                    }
                    Event event = new Event(
                            new LatLng(jsonLocation.optDouble("latitude", 0), jsonLocation.optDouble("longitude", 0)),
                            parseEventType(jsonEvent.optString("event")), jsonEvent.optString("title"), address,
                            jsonEvent.optString("timestamp"));

                    // Holds per-type extras under the keys the Event getters read. Types without a
                    // case here, such as START or HARSH_BRAKING, keep an empty object.
                    JSONObject data = new JsonPayload();
                    switch (event.getType()){
                        case SPEEDING:
                            // Speed is stored only when positive, so getSpeed returns NaN for a
                            // point with zero or no speed.
                            if (jsonLocation.optDouble("speed") > 0)
                                data.put("speed", jsonLocation.optDouble("speed"));
                            data.put("speed_limit", jsonEvent.optDouble("speed_limit"));
                            // isNull is true both for a missing key and for JSON null, so
                            // road_speed_limit is written only when the server gave a value.
                            if (!jsonEvent.isNull("road_speed_limit"))
                                data.put("road_speed_limit", jsonEvent.optDouble("road_speed_limit"));
                            break;
                        case MONITOR_SPEEDING:
                            if (jsonLocation.optDouble("speed") > 0)
                                data.put("speed", jsonLocation.optDouble("speed"));
                            data.put("monitor_speed_limit", jsonEvent.optDouble("monitor_speed_limit"));
                            if (!jsonEvent.isNull("road_speed_limit"))
                                data.put("road_speed_limit", jsonEvent.optDouble("road_speed_limit"));
                            break;
                        case GEOFENCE:
                            // exit becomes true if any entry of events contains "out":
                            // ["in","out"] gives true, ["in"] gives false. Without an events
                            // array, neither the name nor exit is stored.
                            if (jsonEvent.has("events")) {
                                data.put("geofence_name", jsonEvent.optString("name"));
                                JSONArray jsonGeofenceEvents = jsonEvent.getJSONArray("events");
                                boolean exit = false;
                                for (int j = 0; j < jsonGeofenceEvents.length(); j++) {
                                    String geofenceEvent = jsonGeofenceEvents.getString(j);
                                    if (geofenceEvent.contains("out")) {
                                        exit = true;
                                    }
                                }
                                data.put("exit", exit);
                            }
                            break;
                        case DRIVING_TIME:
                            if (jsonEvent.has("data")) {
                                JSONObject jsonEventData = jsonEvent.getJSONObject("data");
                                if (jsonEventData.has("settings")) {
                                    JSONObject jsonSettings = jsonEventData.getJSONObject("settings");
                                    // The settings may wrap their values in a nested data object;
                                    // both shapes yield from and to.
                                    if (jsonSettings.has("data"))
                                        jsonSettings = jsonSettings.getJSONObject("data");
                                    data.put("driving_time_from", jsonSettings.optString("from"));
                                    data.put("driving_time_to", jsonSettings.optString("to"));
                                }
                            }
                            break;
                        case ARRIVAL_DESTINATION:
                            // Same rule as the GEOFENCE case: exit is true if any events entry
                            // contains "out".
                            if (jsonEvent.has("events")) {
                                data.put("geofence_name", jsonEvent.optString("name"));
                                JSONArray jsonGeofenceEvents = jsonEvent.getJSONArray("events");
                                boolean exit = false;
                                for (int j = 0; j < jsonGeofenceEvents.length(); j++) {
                                    String geofenceEvent = jsonGeofenceEvents.getString(j);
                                    if (geofenceEvent.contains("out")) {
                                        exit = true;
                                    }
                                }
                                data.put("exit", exit);
                            }
                            break;
                        case ENGINE_IDLING:{ // idle_time
                            // Seconds of idling, stored as an int that getLabel formats.
                            if (jsonEvent.has("data")) {
                                JSONObject jsonEventData = jsonEvent.getJSONObject("data");
                                if (jsonEventData.has("idle_time")) {
                                    data.put("idle_time", jsonEventData.optInt("idle_time"));
                                }
                            }
                            break;
                        }
                        case CRASH_REPORT:{
                            if (jsonEvent.has("data")) {
                                JSONObject jsonEventData = jsonEvent.getJSONObject("data");
                                // optInt truncates a fractional gforce_report to an int.
                                if (jsonEventData.has("gforce_report")){
                                    data.put("gforce_report", jsonEventData.optInt("gforce_report"));
                                }
                            }
                            break;
                        }
                    }
                    // Replaces the empty payload that the Event constructor created.
                    event.setData(data);

                    // UNKNOWN points are built but not added, so unrecognised event names never
                    // reach the event list.
                    if(!event.getType().equals(EventType.UNKNOWN)) {
                        trip.getEvents().add(event);
                    }
                }
            }
        }

        // Set only when the key is present; otherwise it keeps its false default. getBoolean
        // accepts a boolean or the strings "true"/"false" and throws on anything else.
        if(payload.has("viewed_first_time")){
            trip.viewedFirstTime = payload.getBoolean("viewed_first_time");
        }

        // As in parseTrip, eventStats ends up as a list, never null.
        trip.eventStats = new ArrayList<>();
        if (payload.has("event_stats"))
            trip.eventStats.addAll(EventStat.parseEventStats(payload.getJSONObject("event_stats")));

        return trip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor, so a new field needs a
     * matching read at the same position. Dates travel as epoch milliseconds, with -1 standing for
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.tripId);
        dest.writeInt(this.harshEventsCount);
        dest.writeString(this.startTime);
        dest.writeLong(startDate != null ? startDate.getTime() : -1);
        dest.writeString(this.endTime);
        dest.writeLong(endDate != null ? endDate.getTime() : -1);
        dest.writeDouble(this.mileage);
        dest.writeDouble(this.avgSpeed);
        dest.writeDouble(this.maxSpeed);
        // route uses a typed list of LatLng. events, the polyline lists and eventStats use
        // writeList, which records each element's kind so that readList can rebuild Events,
        // serialized EventStats and the inner ArrayLists.
        dest.writeTypedList(this.route);
        dest.writeList(this.events);
        dest.writeList(this.speedingRoutes);
        dest.writeString(this.grade);
        dest.writeFloat(this.fuelUsed);
        dest.writeFloat(this.fuelCost);
        dest.writeString(this.fuelStatus);
        dest.writeByte(this.viewed ? (byte) 1 : (byte) 0);
        dest.writeString(this.updatedAt);
        dest.writeInt(this.tripCategoryId);
        dest.writeString(this.tripStatus);
        dest.writeByte(this.viewedFirstTime ? (byte) 1 : (byte) 0);
        dest.writeByte(this.declined ? (byte) 1 : (byte) 0);
        dest.writeLong(this.idleTime);
        dest.writeString(this.feedback);
        dest.writeList(this.eventStats);
        // A null routeNotMatched list is written as a marker that createTypedArrayList reads back
        // as null.
        dest.writeTypedList(this.routeNotMatched);
        dest.writeList(this.monitorSpeedingRoutes);
        dest.writeFloat(this.speedingDistance);
        dest.writeLong(this.tripNoteId);
    }

    /**
     * Reads exactly in writeToParcel order. It restores both the strings and the Dates directly,
     * without parsing the strings again.
     */
    protected Trip(Parcel in) {
        this.tripId = in.readLong();
        this.harshEventsCount = in.readInt();
        this.startTime = in.readString();
        long tmpStartDate = in.readLong();
        this.startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);
        this.endTime = in.readString();
        long tmpEndDate = in.readLong();
        this.endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);
        this.mileage = in.readDouble();
        this.avgSpeed = in.readDouble();
        this.maxSpeed = in.readDouble();
        this.route = in.createTypedArrayList(LatLng.CREATOR);
        // The lists are created before readList because readList appends into an existing list.
        this.events = new ArrayList<Event>();
        in.readList(this.events, Event.class.getClassLoader());
        this.speedingRoutes = new ArrayList<>();
        in.readList(this.speedingRoutes, LatLng.class.getClassLoader());
        this.grade = in.readString();
        this.fuelUsed = in.readFloat();
        this.fuelCost = in.readFloat();
        this.fuelStatus = in.readString();
        this.viewed = in.readByte() != 0;
        this.updatedAt = in.readString();
        this.tripCategoryId = in.readInt();
        this.tripStatus = in.readString();
        this.viewedFirstTime = in.readByte() != 0;
        this.declined = in.readByte() != 0;
        this.idleTime = in.readLong();
        this.feedback = in.readString();
        this.eventStats = new ArrayList<>();
        in.readList(this.eventStats, EventStat.class.getClassLoader());
        // Returns null when writeToParcel had a null routeNotMatched, matching the unparsed state.
        this.routeNotMatched = in.createTypedArrayList(RouteNotMatched.CREATOR);
        this.monitorSpeedingRoutes = new ArrayList<>();
        in.readList(this.monitorSpeedingRoutes, LatLng.class.getClassLoader());
        this.speedingDistance = in.readFloat();
        this.tripNoteId = in.readLong();
    }

    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel source) {
            return new Trip(source);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };
}
