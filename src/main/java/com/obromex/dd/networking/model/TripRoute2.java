/*
 * Represents one named route of a trip: its telemetry points plus a latitude and longitude.
 * parseRoutes builds these from a nested JSON object, taking the trip id and name from its keys;
 * the timestamp is not filled there and stays 0 unless set.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TripRoute2 {
    private List<TelemetryPoint> points;
    private double latitude;
    private double longitude;
    /**
     * Marked transient, so serializers that honour the modifier leave out the id, name and
     * timestamp while keeping the points and coordinates.
     */
    private transient String tripId;
    private transient String name;
    private transient long timestamp;

    public TripRoute2(String tripId) {
        this.tripId = tripId;
    }

    public TripRoute2() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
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

    public List<TelemetryPoint> getPoints() {
        return points;
    }

    public void setPoints(List<TelemetryPoint> points) {
        this.points = points;
    }

    /**
     * Passes the trip id to Trip.parseEventType and returns what it derives.
     */
    public Trip.EventType getTripInfo() {
        return Trip.parseEventType(getTripId());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static List<TripRoute2> parseRoutes(JSONObject jobj) {
        List<TripRoute2> tripRoutes = new ArrayList<>();
        // A null object gives an empty list.
        if (jobj != null) {
            // Outer keys are trip ids, inner keys are route names
            Iterator<String> keys = jobj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each entry of an inner object becomes one route, so {"t1":{"a":{…},"b":{…}}}
                // yields two routes with trip id "t1" and names "a" and "b".
                JSONObject jsonTripRoutes = jobj.optJSONObject(key);
                Iterator<String> keysIt = jsonTripRoutes.keys();
                while (keysIt.hasNext()) {
                    String name = keysIt.next();
                    JSONObject routeJson = jsonTripRoutes.optJSONObject(name);
                    TripRoute2 route = new TripRoute2();
                    route.setTripId(key);
                    route.setName(name);
                    // A route without "points" gets an empty list, since parseList returns one for
                    // null; missing coordinates become NaN through optDouble.
                    route.setPoints(TelemetryPoint.parseList(routeJson.optJSONArray("points")));
                    route.setLatitude(routeJson.optDouble("latitude"));
                    route.setLongitude(routeJson.optDouble("longitude"));
                    tripRoutes.add(route);
                }
            }
        }
        return tripRoutes;
    }
}
