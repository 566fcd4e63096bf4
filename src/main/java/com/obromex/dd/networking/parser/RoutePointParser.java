/*
 * Turns one route-point JSON object into a TripEvent: time, start and end coordinates, event tags,
 * type and title, speed, two limit values and an address. When a data.settings block exists, it
 * also reads from/to/name text, idle time and a flag. parse does the work, using parseEvents for
 * the tag list and the nested CoordsParser for both coordinate objects. TripParser builds its
 * point list by calling parse once per element.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.TripEvent;
import com.obromex.ubi.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoutePointParser {

    /**
     * An unparsable "timestamp" is logged and left unset; an absent "location" or
     * "original_location" is skipped; "events" is read without a null check.
     */
    public static TripEvent parse(JSONObject o) {
        TripEvent event = new TripEvent();
        try {
            event.setTime(DateUtils.getDateFormat().parse(o.optString("timestamp")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        JSONObject start = o.optJSONObject("location");
        if (start != null)
            event.setStart(CoordsParser.parse(start));
        JSONObject end = o.optJSONObject("original_location");
        if (end != null)
            event.setEnd(CoordsParser.parse(end));
        event.setTags(parseEvents(o.optJSONArray("events")));
        event.setType(o.optString("event"));
        event.setKind(o.optString("title"));
        // The "location" object feeds both the start coordinates and the speed; has plus isNull
        // keeps a JSON null from reaching optJSONObject's result.
        if (o.has("location") && !o.isNull("location")) {
            event.setSpeed(o.optJSONObject("location").optDouble("speed"));
        }
        event.setLongitude(o.optDouble("speed_limit"));
        event.setAltitude(o.optDouble("road_speed_limit"));
        if (o.has("address") && !o.isNull("address")) {
            event.setDescription(o.optJSONObject("address").optString("full_address"));
        }
        if (o.has("data")) {
            JSONObject o1 = o.optJSONObject("data");
            if (o1.has("settings")) {
                JSONObject set = o1.optJSONObject("settings");
                // Settings may wrap their fields in an inner "data" object; when that key exists,
                // from, to and name are read from the inner object instead.
                if (set.has("data"))
                    set = set.optJSONObject("data");
                event.setTitle(set.optString("from"));
                event.setLabel(set.optString("to"));
                event.setReference(set.optString("name"));
                // flagged when any of the point's events contains "out"
                boolean ann = false;
                try {
                    if (o.has("events")) {
                        final JSONArray ev = o.optJSONArray("events");
                        for (int ii = 0; ii < ev.length(); ii++) {
                            // Matching is by substring, so an event such as "zone_out" or
                            // "timeout" sets the flag.
                            if (ev.getString(ii).contains("out"))
                                ann = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The duration is set only when the key exists, so an absent idle_time leaves the
                // TripEvent's own default.
                if (o1.has("idle_time"))
                    event.setDurationSeconds(o1.optInt("idle_time"));
                // The flag and the three settings strings are assigned only inside this branch;
                // without data.settings they keep their defaults.
                event.setFlagged(ann);
            }
        }
        return event;
    }

    private static ArrayList<String> parseEvents(JSONArray response) {
        ArrayList<String> list = new ArrayList<>();
        // Absent or JSON-null elements become empty strings through optString; the array itself is
        // expected to be present.
        for (int ii = 0; ii < response.length(); ii++) {
            list.add(response.optString(ii));
        }
        return list;
    }

    static class CoordsParser {

        /**
         * An absent latitude or longitude becomes NaN.
         */
        public static Coords parse(JSONObject o) {
            return new Coords(o.optDouble("latitude"), o.optDouble("longitude"));
        }
    }
}
