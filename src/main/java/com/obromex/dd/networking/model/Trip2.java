/*
 * Holds one trip as a plain data object: times, distance and speeds, flags, per-behavior scores,
 * label and note, route points and events, and nested area, road and style statistics. Fields are
 * set and read through matching accessors, with no parsing or checks. getStartPoint and
 * getEndPoint derive the first and last route points lazily from points and keep them in transient
 * caches. The points list must therefore be set before either of those methods is called.
 */
package com.obromex.dd.networking.model;

import java.util.Date;
import java.util.List;

public class Trip2 {

    /**
     * Trip id held as an int, unlike the string trip ids that TripRoute takes from JSON keys.
     */
    private int id;

    private Date startTime;

    private Date endTime;

    /**
     * Whole number only, so a caller converting from a fractional distance must round or truncate
     * before calling setDistance.
     */
    private int distance;

    private boolean flagged;

    private boolean archived;

    private Date lastModified;

    private float averageSpeed;

    private String name;

    private int maxSpeed;

    private float fuelUsed;

    private int stops;

    private String reason;

    /**
     * Seven per-behavior scores stored as floats; the setters accept any value without a range
     * check.
     */
    private float hardBrakeScore;
    private float hardAccelScore;
    private float speedingScore;
    private float phoneScore;
    private float cornerScore;
    private float nightScore;
    private float idleScore;

    private String label;
    private String note;
    private boolean unsafe;

    private EventCounters roadCondition;


    /**
     * Ordered route points; getStartPoint reads the first element and getEndPoint reads the last.
     */
    private List<Coords> points;

    private List<TripEvent> events;

    private AreaStats areaStats;

    private RoadStats roadStats;

    private ScoreThresholds drivingStyle;

    /**
     * Cache for the first route point, filled on the first getStartPoint call. It is transient, so
     * serializers that honor the modifier leave it out.
     */
    private transient Coords startPoint;

    /**
     * Cache for the last route point, filled the same way by getEndPoint.
     */
    private transient Coords endPoint;

    public Coords getStartPoint() {
        // Reads points only while the cache is empty, so once the cache is filled, a later
        // setPoints does not change the result. An empty list leaves the cache null and the next
        // call checks again. points must not be null here.
        if (startPoint == null && points.size() > 0) {
            startPoint = points.get(0);
        }
        return startPoint;
    }

    public Coords getEndPoint() {
        if (endPoint == null && points.size() > 0) {
            // The last index is size minus one, for example 4 for a five-point route.
            int index = points.size()-1;
            endPoint = points.get(index);
        }
        return endPoint;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The Date getters return the stored objects themselves, so changing a returned Date also
     * changes this trip.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getFuelUsed() {
        return fuelUsed;
    }

    public void setFuelUsed(float fuelUsed) {
        this.fuelUsed = fuelUsed;
    }

    public int getStops() {
        return stops;
    }

    public void setStops(int stops) {
        this.stops = stops;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isUnsafe() {
        return unsafe;
    }

    public void setUnsafe(boolean unsafe) {
        this.unsafe = unsafe;
    }

    public float getHardBrakeScore() {
        return hardBrakeScore;
    }

    public void setHardBrakeScore(float hardBrakeScore) {
        this.hardBrakeScore = hardBrakeScore;
    }

    public float getHardAccelScore() {
        return hardAccelScore;
    }

    public void setHardAccelScore(float hardAccelScore) {
        this.hardAccelScore = hardAccelScore;
    }

    public float getSpeedingScore() {
        return speedingScore;
    }

    public void setSpeedingScore(float speedingScore) {
        this.speedingScore = speedingScore;
    }

    public float getPhoneScore() {
        return phoneScore;
    }

    public void setPhoneScore(float phoneScore) {
        this.phoneScore = phoneScore;
    }

    public float getCornerScore() {
        return cornerScore;
    }

    public void setCornerScore(float cornerScore) {
        this.cornerScore = cornerScore;
    }

    public float getNightScore() {
        return nightScore;
    }

    public void setNightScore(float nightScore) {
        this.nightScore = nightScore;
    }

    public float getIdleScore() {
        return idleScore;
    }

    public void setIdleScore(float idleScore) {
        this.idleScore = idleScore;
    }

    public EventCounters getRoadCondition() {
        return roadCondition;
    }

    public void setRoadCondition(EventCounters roadCondition) {
        this.roadCondition = roadCondition;
    }

    public List<Coords> getPoints() {
        return points;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getPoints.
     */
    public void setPoints(List<Coords> points) {
        this.points = points;
    }

    public List<TripEvent> getEvents() {
        return events;
    }

    public void setEvents(List<TripEvent> events) {
        this.events = events;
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

    public ScoreThresholds getDrivingStyle() {
        return drivingStyle;
    }

    public void setDrivingStyle(ScoreThresholds drivingStyle) {
        this.drivingStyle = drivingStyle;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
