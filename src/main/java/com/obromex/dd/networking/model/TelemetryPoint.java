/*
 * Represents one recorded point of a trip, built from a JSON object and read through TrackPoint.
 * The timestamp is kept as text and parsed only when getDate is called. parseList turns an array
 * into points in array order, and the TrackPoint methods with no backing field return fixed
 * values.
 */
package com.obromex.dd.networking.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelemetryPoint implements TrackPoint {
    /**
     * Raw text from JSON; getDate parses it again on each call with the DateUtils timestamp
     * format.
     */
    private String timestamp;
    /**
     * No setter or JSON key fills this, so getHeading returns 0.0.
     */
    private double heading;
    private double speed;
    private double speedLimit;
    private double roadSpeedLimit;
    private double latitude;
    private double longitude;
    private String comment = "";

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public double getHeading() {
        return heading;
    }

    @Override
    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public double getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(double speedLimit) {
        this.speedLimit = speedLimit;
    }

    @Override
    public double getRoadSpeedLimit() {
        return roadSpeedLimit;
    }

    public void setRoadSpeedLimit(double speedLimit) {
        this.roadSpeedLimit = speedLimit;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getComment() {
        // setComment(null) still reads back as an empty string.
        return comment != null ? comment : "";
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Date getDate() {
        try {
            // An unparseable timestamp, including the empty string optString gives for a missing
            // key, is logged and replaced by the current time, so such a point reports a different
            // Date on each call.
            return com.obromex.ubi.utils.DateUtils.getTimestampFormat().parse(timestamp);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return new Date(System.currentTimeMillis());
    }

    public static List<TelemetryPoint> parseList(JSONArray jarr) {
        List<TelemetryPoint> telemetryPoints = new ArrayList<>();
        // A null array gives an empty list rather than throwing.
        if (jarr != null) {
            for (int i = 0; i < jarr.length(); i++) {
                telemetryPoints.add(fromJson(jarr.optJSONObject(i)));
            }
        }

        return telemetryPoints;
    }

    public static TelemetryPoint fromJson(JSONObject jsonObject) {
        TelemetryPoint tp = new TelemetryPoint();
        tp.setTimestamp(jsonObject.optString("timestamp"));
        // optDouble returns NaN for a missing or non-numeric value, so an object without
        // "speedLimit" yields a NaN limit rather than 0.
        tp.setSpeed(jsonObject.optDouble("speed"));
        tp.setSpeedLimit(jsonObject.optDouble("speedLimit"));
        tp.setRoadSpeedLimit(jsonObject.optDouble("roadSpeedLimit"));
        tp.setLatitude(jsonObject.optDouble("latitude"));
        tp.setLongitude(jsonObject.optDouble("longitude"));
        return tp;
    }

    /**
     * Data this class does not carry comes back as constants: an empty label, not estimated, and
     * null ids and road details.
     */
    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public boolean isEstimated() {
        return false;
    }

    @Override
    public String getVehicleId() {
        return null;
    }

    @Override
    public String getDriverId() {
        return null;
    }

    @Override
    public String getRoadName() {
        return null;
    }

    @Override
    public String getRoadType() {
        return null;
    }
}
