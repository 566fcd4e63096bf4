/*
 * Holds a trip's map route, optional start and stop telemetry points, extra coordinate lists for
 * the route's start and stop parts, and a count read from "uuids". parseAll reads a JSON object
 * keyed by trip id and builds one TripRoute per key, using that key as tripId. The constructor
 * sets the three coordinate lists to empty lists. startPart and stopPart therefore stay empty, not
 * null, when parseAll finds no matching key.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TripRoute {

    private TelemetryPoint start;
    private TelemetryPoint stop;
    private List<Coords> startPart;
    private List<Coords> stopPart;
    private List<Coords> route;
    /**
     * tripId and timestamp are transient, so serializers that honor the modifier skip them.
     * parseAll sets tripId from the JSON key, while timestamp is set only through its setter.
     */
    private transient String tripId;
    private transient long timestamp;
    private int uuidCount;

    public TripRoute() {

        route = new ArrayList<>();
        startPart = new ArrayList<>();
        stopPart = new ArrayList<>();
    }

    public int getUuidCount() {
        return uuidCount;
    }

    public void setUuidCount(int uuidCount) {
        this.uuidCount = uuidCount;
    }

    public TelemetryPoint getStart() {
        return start;
    }

    public void setStart(TelemetryPoint start) {
        this.start = start;
    }

    public TelemetryPoint getStop() {
        return stop;
    }

    public void setStop(TelemetryPoint stop) {
        this.stop = stop;
    }

    public List<Coords> getStartPart() {
        return startPart;
    }

    public void setStartPart(List<Coords> startPart) {
        this.startPart = startPart;
    }

    public List<Coords> getStopPart() {
        return stopPart;
    }

    public void setStopPart(List<Coords> stopPart) {
        this.stopPart = stopPart;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String id) {
        this.tripId = id;
    }

    public List<Coords> getRoute() {
        return route;
    }

    public void setRoute(List<Coords> route) {
        this.route = route;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static List<TripRoute> parseAll(JSONObject jsonObject) {
        List<TripRoute> result = new ArrayList<>();
        if (jsonObject != null) {
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                // Each key must map to an object, because value is used below without a null
                // check.
                JSONObject value = jsonObject.optJSONObject(key);
                TripRoute tripRoute = new TripRoute();
                tripRoute.setTripId(key);
                // route is set without a key check, replacing the constructor's empty list with
                // whatever Coords.listFromJsonArray returns.
                tripRoute.setRoute(Coords.listFromJsonArray(value.optJSONArray("route")));

                if (value.has("start")) {
                    tripRoute.setStart(TelemetryPoint.fromJson(value.optJSONObject("start")));
                }

                if (value.has("stop")) {
                    tripRoute.setStop(TelemetryPoint.fromJson(value.optJSONObject("stop")));
                }

                if (value.has("route_start_part")) {
                    tripRoute.setStartPart(Coords.listFromJsonArray(value.optJSONArray("route_start_part")));
                }

                if (value.has("route_stop_part")) {
                    tripRoute.setStopPart(Coords.listFromJsonArray(value.optJSONArray("route_stop_part")));
                }

                if (value.has("uuids")) {
                    // optInt gives 0 for a value that is not a number, so a uuidCount of 0 can
                    // come from an unreadable entry as well as from a real zero.
                    tripRoute.setUuidCount(value.optInt("uuids"));
                }

                result.add(tripRoute);
            }
        }
        return result;
    }

}
