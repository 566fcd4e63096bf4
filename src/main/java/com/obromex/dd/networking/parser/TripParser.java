/*
 * Converts one trip JSON object into a Trip2. parse copies the scalar fields and parses three
 * timestamps independently. It then hands the nested objects and arrays to the sibling parsers:
 * event counters, area, road and scoring stats, the route as coordinate pairs, and the points as
 * TripEvents via RoutePointParser. WeeklyTripsParser calls parse once per significant trip.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.model.TripEvent;
import com.obromex.ubi.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class TripParser {

    public static Trip2 parse(JSONObject o) {
        Trip2 trip = new Trip2();
        trip.setId(o.optInt("id"));
        try {
            // Each timestamp is parsed in its own try, so a bad start_time is logged and leaves
            // only that field unset, while end_time and updated_at are still read.
            trip.setStartTime(DateUtils.getDateFormat().parse(o.optString("start_time")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            trip.setEndTime(DateUtils.getDateFormat().parse(o.optString("end_time")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Integer fields use optInt, which stores 0 for an absent key; the float fields below use
        // optDouble and store NaN.
        trip.setDistance(o.optInt("idle_time"));
        // optBoolean gives false unless the key holds true or a string equal to "true" ignoring
        // case.
        trip.setFlagged(o.optBoolean("hidden"));
        trip.setArchived(o.optBoolean("viewed"));
        try {
            trip.setLastModified(DateUtils.getDateFormat().parse(o.optString("updated_at")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        trip.setAverageSpeed((float) o.optDouble("score"));
        trip.setName(o.optString("grade"));
        trip.setLabel(o.optString("start_address"));
        trip.setNote(o.optString("end_address"));
        trip.setMaxSpeed(o.optInt("harsh_events_count"));
        trip.setFuelUsed((float) o.optDouble("mileage"));
        trip.setStops(o.optInt("trip_category_id"));
        trip.setReason(o.optString("trip_status"));
        trip.setUnsafe(o.optBoolean("declined"));
        trip.setHardBrakeScore((float) o.optDouble("fuel_used"));
        trip.setHardAccelScore((float) o.optDouble("avg_speed"));
        trip.setSpeedingScore((float) o.optDouble("max_speed"));
        trip.setPhoneScore((float) o.optDouble("distance"));
        trip.setCornerScore((float) o.optDouble("speeding_distance"));
        trip.setNightScore((float) o.optDouble("rated_score"));
        trip.setIdleScore((float) o.optDouble("rated_score_impact"));

        // All six nested blocks are expected; each sub-parser receives the optJSONObject or
        // optJSONArray result directly, which is null for an absent key.
        trip.setRoadCondition(EventStatsParser.parse(o.optJSONObject("event_stats")));
        trip.setPoints(parseRoute(o.optJSONArray("route")));
        trip.setEvents(parsePoints(o.optJSONArray("points")));
        trip.setAreaStats(AreaStatsParser.parse(o.optJSONObject("area_stats")));
        trip.setRoadStats(RoadStatsParser.parse(o.optJSONObject("road_stats")));
        trip.setDrivingStyle(ScoreStatsParser.parse(o.optJSONObject("day_time")));

        return trip;
    }

    // each route entry is a [latitude, longitude] pair
    private static ArrayList<Coords> parseRoute(JSONArray response) {
        ArrayList<Coords> route = new ArrayList<>();
        for (int ii = 0; ii < response.length(); ii++) {
            // A missing second element yields a NaN longitude; each entry is expected to be an
            // array.
            route.add(new Coords(response.optJSONArray(ii).optDouble(0), response.optJSONArray(ii).optDouble(1)));
        }
        return route;
    }

    private static ArrayList<TripEvent> parsePoints(JSONArray response) {
        ArrayList<TripEvent> events = new ArrayList<>();
        for (int ii = 0; ii < response.length(); ii++) {
            // Events keep the order of the points array.
            events.add(RoutePointParser.parse(response.optJSONObject(ii)));
        }
        return events;
    }
}
