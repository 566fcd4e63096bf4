package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

import static stubs.backend.Backend.route;

/**
 * Part of the stand-in for the tenant's API server: the trip data a phone uploads (POST
 * device.json, {"events": [...]}, oldest first). A "start" event, or a location when none is open
 * (the phone uploads locations of trips only), opens a trip of the driver's vehicle; locations
 * extend its route, "not_driving" marks it declined, phone call events
 * become trip points, and "stop" closes it with its times, distance (km) and speeds (km/h); the
 * vehicle's location and in-trip state follow.
 */
final class TrackingApi {

    private TrackingApi() {
    }

    static void register() {
        route("POST", "device.json", c -> {
            JSONObject vehicle = Backend.store().find("vehicles", c.user.optLong("vehicle_id"));
            if (vehicle == null) {
                throw new Backend.Fail(422, Backend.error("No vehicle is assigned to this driver."));
            }
            JSONArray events = c.json().optJSONArray("events");
            int received = 0;
            for (int i = 0; events != null && i < events.length(); i++) {
                apply(vehicle, events.getJSONObject(i));
                received++;
            }
            return new JSONObject().put("status", "success").put("received", received);
        });
    }

    private static JSONObject location(JSONObject vehicle) throws Exception {
        JSONObject location = vehicle.optJSONObject("location");
        if (location == null) {
            location = new JSONObject();
            vehicle.put("location", location);
        }
        return location;
    }

    private static JSONObject openTrip(JSONObject vehicle) {
        for (JSONObject trip : Backend.store().where("trips", "vehicle_id", vehicle.optLong("id"))) {
            if ("in_progress".equals(trip.optString("trip_status"))) return trip;
        }
        return null;
    }

    private static void apply(JSONObject vehicle, JSONObject event) throws Exception {
        String label = event.optString("label");
        String time = Clock.format(Clock.parse(event.optString("time")) != null ? Clock.parse(event.optString("time")) : new Date());
        JSONObject trip = openTrip(vehicle);
        boolean located = label.isEmpty() && event.has("latitude") && (event.optDouble("latitude") != 0 || event.optDouble("longitude") != 0);
        if (label.equals("start") || (located && trip == null)) {
            if (trip == null) {
                if (located) {
                    location(vehicle).put("latitude", event.optDouble("latitude")).put("longitude", event.optDouble("longitude"));
                }
                trip = new JSONObject().put("vehicle_id", vehicle.optLong("id")).put("start_time", time)
                        .put("trip_status", "in_progress").put("mileage", 0.0).put("max_speed", 0.0)
                        .put("harsh_events_count", 0).put("viewed", false).put("declined", false)
                        .put("route", new JSONArray()).put("points", new JSONArray()).put("updated_at", time);
                Backend.store().insert("trips", trip);
                trip.getJSONArray("points").put(point("start", "Start", time, location(vehicle)));
            }
            location(vehicle).put("in_trip", time);
            vehicle.put("updated_at", time);
        }
        double speedKmh = event.optDouble("speed") * 3.6;
        if (located) {
            location(vehicle).put("latitude", event.optDouble("latitude")).put("longitude", event.optDouble("longitude"))
                    .put("speed", speedKmh).put("heading", (int) event.optDouble("bearing")).put("location_date", time);
            vehicle.put("updated_at", time);
            if (trip != null) {
                JSONArray route = trip.getJSONArray("route");
                if (route.length() > 0) {
                    JSONArray last = route.getJSONArray(route.length() - 1);
                    trip.put("mileage", trip.optDouble("mileage") + km(last.getDouble(0), last.getDouble(1),
                            event.optDouble("latitude"), event.optDouble("longitude")));
                }
                route.put(new JSONArray().put(event.optDouble("latitude")).put(event.optDouble("longitude")));
                trip.put("max_speed", Math.max(trip.optDouble("max_speed"), speedKmh));
            }
        } else if (trip != null && label.equals("not_driving")) {
            trip.put("declined", true);
        } else if (trip != null && label.startsWith("phone_call")) {
            trip.getJSONArray("points").put(point(label, "Phone call", time, location(vehicle)));
        } else if (trip != null && label.equals("stop")) {
            Date start = Clock.parse(trip.optString("start_time"));
            Date end = Clock.parse(time);
            double hours = Math.max(1, end.getTime() - start.getTime()) / 3600000.0;
            trip.put("end_time", time).put("trip_status", "finished").put("updated_at", time)
                    .put("avg_speed", Math.round(trip.optDouble("mileage") / hours * 10) / 10.0);
            location(vehicle).put("speed", speedKmh);
            trip.getJSONArray("points").put(point("stop", "Stop", time, location(vehicle)));
            location(vehicle).put("in_trip", "");
            vehicle.put("updated_at", time);
        }
    }

    private static JSONObject point(String event, String title, String time, JSONObject location) throws Exception {
        return new JSONObject().put("event", event).put("title", title).put("timestamp", time)
                .put("location", new JSONObject().put("latitude", location.optDouble("latitude"))
                        .put("longitude", location.optDouble("longitude")).put("speed", location.optDouble("speed")));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
