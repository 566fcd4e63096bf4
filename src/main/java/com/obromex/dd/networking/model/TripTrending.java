/*
 * Aggregates statistics for a recurring trip between two places: trip count, distance, duration,
 * counts of driving events, scores, nested area, road and day-time stats, and the route geometry.
 * fromJsonArray maps each JSON object through fromJson, which fills the fields through setters and
 * hands the nested objects to their own parsers. Route geometry can come from two places, the flat
 * route list or the grouped routes, and getFirstCoord and getLastCoord prefer the flat list. The
 * object also travels as a Parcel, with writeToParcel and the Parcel constructor sharing one field
 * order.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obromex.ubi.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripTrending implements Parcelable {
    private long trendingId;
    private String startName;
    private String endName;
    private String startAddress;
    private String endAddress;
    private int tripsCount;
    private float distance;
    private float speedingDistance;
    private int harshBraking;
    private int harshAcceleration;
    private int phoneUsage;
    private int callUsage;
    private int speeding;
    private float ratedScore;
    private float scoreImpact;
    private float duration;
    private AreaStats areaStats;
    private RoadStats roadStats;
    private DayTimeStats dayTimeStats;
    private List<TripRoute> routes;
    private List<TripRoute2> events;
    private List<Coords> route;
    private ApproxPoint approxStart;
    private ApproxPoint approxStop;
    /**
     * Set from the "uuids" key only when that key is present; otherwise it stays 0.
     */
    private int uuidCount;

    public int getUuidCount() {
        return uuidCount;
    }

    public void setUuidCount(int uuidCount) {
        this.uuidCount = uuidCount;
    }

    public ApproxPoint getApproxStart() {
        return approxStart;
    }

    public void setApproxStart(ApproxPoint approxStart) {
        this.approxStart = approxStart;
    }

    public ApproxPoint getApproxStop() {
        return approxStop;
    }

    public void setApproxStop(ApproxPoint approxStop) {
        this.approxStop = approxStop;
    }

    public long getTrendingId() {
        return trendingId;
    }

    public void setTrendingId(long trendingId) {
        this.trendingId = trendingId;
    }

    public String getStartName() {
        return startName;
    }

    public void setStartName(String startName) {
        this.startName = startName;
    }

    public String getEndName() {
        return endName;
    }

    public void setEndName(String endName) {
        this.endName = endName;
    }

    public int getTripsCount() {
        return tripsCount;
    }

    public void setTripsCount(int tripsCount) {
        this.tripsCount = tripsCount;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * When the user has not chosen metric units, distance is passed to UnitUtils.kmToMiles, so the
     * stored value is treated as kilometres; with metric units it is returned unchanged.
     */
    public float getDistanceInUserUnits() {
        if (!UnitUtils.isMetricUnits()) {
            return UnitUtils.kmToMiles(distance);
        }

        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getSpeedingDistance() {
        return speedingDistance;
    }

    public void setSpeedingDistance(float speedingDistance) {
        this.speedingDistance = speedingDistance;
    }

    public int getHarshBraking() {
        return harshBraking;
    }

    public void setHarshBraking(int harshBraking) {
        this.harshBraking = harshBraking;
    }

    public int getHarshAcceleration() {
        return harshAcceleration;
    }

    public void setHarshAcceleration(int harshAcceleration) {
        this.harshAcceleration = harshAcceleration;
    }

    public int getPhoneUsage() {
        return phoneUsage;
    }

    public void setPhoneUsage(int phoneUsage) {
        this.phoneUsage = phoneUsage;
    }

    public int getCallUsage() {
        return callUsage;
    }

    public void setCallUsage(int callUsage) {
        this.callUsage = callUsage;
    }

    public int getSpeeding() {
        return speeding;
    }

    public void setSpeeding(int speeding) {
        this.speeding = speeding;
    }

    public float getRatedScore() {
        return ratedScore;
    }

    public void setRatedScore(float ratedScore) {
        this.ratedScore = ratedScore;
    }

    public float getScoreImpact() {
        return scoreImpact;
    }

    public void setScoreImpact(float scoreImpact) {
        this.scoreImpact = scoreImpact;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public AreaStats getAreaStats() {
        return areaStats;
    }

    public void setAreaStats(AreaStats areaStats) {
        this.areaStats = areaStats;
    }

    public RoadStats getRoadStats() {
        return roadStats;
    }

    public void setRoadStats(RoadStats roadStats) {
        this.roadStats = roadStats;
    }

    public DayTimeStats getDayTimeStats() {
        return dayTimeStats;
    }

    public void setDayTimeStats(DayTimeStats dayTimeStats) {
        this.dayTimeStats = dayTimeStats;
    }

    public List<TripRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(List<TripRoute> routes) {
        this.routes = routes;
    }

    public List<TripRoute2> getEvents() {
        return events;
    }

    public void setEvents(List<TripRoute2> events) {
        this.events = events;
    }

    public List<Coords> getRoute() {
        return route;
    }

    public void setRoute(List<Coords> route) {
        this.route = route;
    }

    /**
     * Uses the first point of the flat route when it has any, and otherwise the first point of the
     * first grouped route. The fallback requires routes to hold at least one entry whose route is
     * non-empty.
     */
    public Coords getFirstCoord(){
        if(route.size() > 0){
            return route.get(0);
        }else {
            return routes.get(0).getRoute().get(0);
        }
    }

    /**
     * Makes the same choice as getFirstCoord, but returns the last point of whichever list is
     * used.
     */
    public Coords getLastCoord(){
        if(route.size() > 0){
            return route.get(route.size() - 1);
        }else {
            List<Coords> r = routes.get(0).getRoute();
            return r.get(r.size() - 1);
        }
    }

    /**
     * Maps the five counted event types to their fields; any other EventType reads as 0.
     */
    public int getCountFor(Trip.EventType eventType){
        switch (eventType){
            case CALL_USAGE:
                return callUsage;
            case HARSH_BRAKING:
                return harshBraking;
            case HARSH_ACCELERATION:
                return harshAcceleration;
            case SPEEDING:
                return speeding;
            case PHONE_USAGE:
                return phoneUsage;
            default:
                return 0;
        }
    }

    /**
     * A null array yields an empty list instead of failing, and the output keeps the input order,
     * one entry per index.
     */
    public static List<TripTrending> fromJsonArray(JSONArray array) throws JSONException {
        List<TripTrending> trippings = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                trippings.add(fromJson(array.optJSONObject(i)));
            }
        }

        return trippings;
    }

    /**
     * Numbers use opt getters, so a missing integer reads as 0, while a missing float key reads as
     * NaN from optDouble before the cast to float. Road statistics are read from the "roads_stats"
     * key.
     */
    public static TripTrending fromJson(JSONObject obj) throws JSONException {
        TripTrending t = new TripTrending();
        t.setTrendingId(obj.optLong("id"));
        t.setStartName(obj.optString("start_name"));
        t.setEndName(obj.optString("end_name"));
        t.setTripsCount(obj.optInt("trips_count"));
        t.setDistance((float)obj.optDouble("distance"));
        t.setSpeedingDistance((float)obj.optDouble("speeding_distance"));
        t.setHarshBraking(obj.optInt("harsh_braking"));
        t.setHarshAcceleration(obj.optInt("harsh_acceleration"));
        t.setPhoneUsage(obj.optInt("phone_usage"));
        t.setCallUsage(obj.optInt("call_usage"));
        t.setSpeeding(obj.optInt("speeding"));
        t.setRatedScore((float) obj.optDouble("rated_score"));
        t.setScoreImpact((float) obj.optDouble("score_impact"));
        t.setDuration((float)obj.optDouble("duration"));
        t.setStartAddress(obj.optString("start_address"));
        t.setEndAddress(obj.optString("end_address"));
        t.setAreaStats(AreaStats.fromJson(obj.optJSONObject("area_stats")));
        t.setRoadStats(RoadStats.fromJson(obj.optJSONObject("roads_stats")));
        t.setDayTimeStats(DayTimeStats.fromJson(obj.optJSONObject("day_time_stats")));
        t.setRoutes(TripRoute.parseAll(obj.optJSONObject("routes")));
        t.setEvents(TripRoute2.parseRoutes(obj.optJSONObject("events")));

        // The approximate start and stop points are set only when their keys exist. Otherwise they
        // stay null, and the Parcel path carries them as null.
        if(obj.has("approx_start"))
            t.setApproxStart(ApproxPoint.fromJson(obj.optJSONObject("approx_start")));
        if(obj.has("approx_stop"))
            t.setApproxStop(ApproxPoint.fromJson(obj.optJSONObject("approx_stop")));
        if(obj.has("uuids"))
            t.setUuidCount(obj.optInt("uuids"));
        // The flat route is parsed last, from the "route" array; getFirstCoord and getLastCoord
        // read it before falling back to routes.
        t.setRoute(Coords.listFromJsonArray(obj.optJSONArray("route")));
        return t;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.trendingId);
        dest.writeString(this.startName);
        dest.writeString(this.endName);
        dest.writeString(this.startAddress);
        dest.writeString(this.endAddress);
        dest.writeInt(this.tripsCount);
        dest.writeFloat(this.distance);
        dest.writeFloat(this.speedingDistance);
        dest.writeInt(this.harshBraking);
        dest.writeInt(this.harshAcceleration);
        dest.writeInt(this.phoneUsage);
        dest.writeInt(this.callUsage);
        dest.writeInt(this.speeding);
        dest.writeFloat(this.ratedScore);
        dest.writeFloat(this.scoreImpact);
        dest.writeFloat(this.duration);
        dest.writeParcelable(this.areaStats, flags);
        dest.writeParcelable(this.roadStats, flags);
        dest.writeParcelable(this.dayTimeStats, flags);
        // routes and events go through the generic writeList, which records each element's class.
        // route uses writeTypedList and relies on Coords.CREATOR when it is read back.
        dest.writeList(this.routes);
        dest.writeList(this.events);
        dest.writeTypedList(this.route);
        dest.writeParcelable(this.approxStart, flags);
        dest.writeParcelable(this.approxStop, flags);
        dest.writeInt(this.uuidCount);
    }

    public TripTrending() {
    }

    protected TripTrending(Parcel in) {
        this.trendingId = in.readLong();
        this.startName = in.readString();
        this.endName = in.readString();
        this.startAddress = in.readString();
        this.endAddress = in.readString();
        this.tripsCount = in.readInt();
        this.distance = in.readFloat();
        this.speedingDistance = in.readFloat();
        this.harshBraking = in.readInt();
        this.harshAcceleration = in.readInt();
        this.phoneUsage = in.readInt();
        this.callUsage = in.readInt();
        this.speeding = in.readInt();
        this.ratedScore = in.readFloat();
        this.scoreImpact = in.readFloat();
        this.duration = in.readFloat();
        this.areaStats = in.readParcelable(AreaStats.class.getClassLoader());
        this.roadStats = in.readParcelable(RoadStats.class.getClassLoader());
        this.dayTimeStats = in.readParcelable(DayTimeStats.class.getClassLoader());
        // readList fills an existing list, so both lists are created first, and each read uses the
        // element class's loader to rebuild the stored items.
        this.routes = new ArrayList<>();
        in.readList(this.routes, TripRoute.class.getClassLoader());
        this.events = new ArrayList<>();
        in.readList(this.events, TripRoute2.class.getClassLoader());
        // Rebuilt with Coords.CREATOR to match the typed write, producing a new list.
        this.route = in.createTypedArrayList(Coords.CREATOR);
        this.approxStart = in.readParcelable(ApproxPoint.class.getClassLoader());
        this.approxStop = in.readParcelable(ApproxPoint.class.getClassLoader());
        this.uuidCount = in.readInt();
    }

    public static final Creator<TripTrending> CREATOR = new Creator<TripTrending>() {
        @Override
        public TripTrending createFromParcel(Parcel source) {
            return new TripTrending(source);
        }

        @Override
        public TripTrending[] newArray(int size) {
            return new TripTrending[size];
        }
    };
}
