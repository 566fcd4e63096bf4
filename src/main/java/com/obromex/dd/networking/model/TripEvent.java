/*
 * Holds one event along a trip and exposes it through the TrackPoint interface. Several of that
 * interface's getters read fields stored under other names, such as the speed limit kept in
 * longitude. Values arrive only through the setters; nothing is parsed here. getLabel does not
 * return the label field but builds a minutes-and-seconds text from durationSeconds.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.Date;

public class TripEvent implements TrackPoint {

    private Date time;
    private Coords start;
    private Coords end;
    /**
     * Stored and returned by reference, so changes made through getTags alter this event.
     */
    private ArrayList<String> tags;
    private String type;
    private double speed;
    /**
     * Starts empty. getComment also turns a null set through setDescription into an empty string,
     * so it never returns null.
     */
    private String description = "";
    /**
     * Whole seconds, read only by getLabel.
     */
    private int durationSeconds;

    // driver id
    private String kind;

    // speed limit
    private double longitude;

    // road speed limit
    private double altitude;

    private boolean flagged;
    // road type
    private String title;

    /**
     * score has no setter in this class and is read only by getHeading.
     */
    private double score;

    // road name
    private String label;

    // vehicle id
    private String reference;

    public void setTime(Date time) {
        this.time = time;
    }

    public Coords getStart() {
        return start;
    }

    public void setStart(Coords start) {
        this.start = start;
    }

    public Coords getEnd() {
        return end;
    }

    public void setEnd(Coords end) {
        this.end = end;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public double getSpeed() {
        return speed;
    }

    @Override
    public Date getDate() {
        return time;
    }

    @Override
    public boolean isEstimated() {
        return flagged;
    }

    @Override
    public String getVehicleId() {
        return reference;
    }

    @Override
    public String getDriverId() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    @Override
    public double getSpeedLimit() {
        return longitude;
    }

    @Override
    public String getRoadName() {
        return label;
    }

    @Override
    public String getRoadType() {
        return title;
    }

    @Override
    public double getRoadSpeedLimit() {
        return altitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public String getComment() {
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    @Override
    public double getHeading() {
        return score;
    }

    @Override
    public String getLabel() {
        // A duration of zero or less gives an empty string. The %3600 keeps only the minutes
        // within the hour. Example: 125 s gives (125%3600)/60 = 2 and 125%60 = 5, shown as "(2 min
        // 5 sec)".
        if (durationSeconds > 0){
            int mins = (durationSeconds%3600)/60;
            int secs = durationSeconds%60;
            return "(" + mins + " min " + secs + " sec)";
        } else {
            return "";
        }
    }

}
