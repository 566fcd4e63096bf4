package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import static stubs.backend.Backend.error;
import static stubs.backend.Backend.route;
import static stubs.backend.Backend.store;

/**
 * Part of the stand-in for the tenant's API server: a vehicle's driving limits (maximum speed,
 * daily mileage, driving time) and its geofences (boundary items) and destinations.
 */
final class LimitApi {

    private LimitApi() {
    }

    private static final List<String> SINGLE = Arrays.asList("constant_max_speed", "daily_mileage", "driving_time");
    private static final List<String> ITEMS = Arrays.asList("boundary_item", "destination_item");

    static void register() {
        route("GET", "vehicles/{id}/limits.json", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            List<String> types = c.query.get("types[]");
            JSONArray limits = new JSONArray();
            for (JSONObject limit : store().where("limits", "vehicle_id", vehicleId)) {
                if (types == null || types.contains(limit.getString("type"))) limits.put(wire(limit));
            }
            return new JSONObject().put("status", "success").put("vehicle_id", vehicleId).put("limits", limits);
        });
        route("POST", "vehicles/{id}/limits/{type}", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            String type = type(c.vars.get(1));
            JSONObject limit = null;
            if (SINGLE.contains(type)) {
                for (JSONObject l : store().where("limits", "vehicle_id", vehicleId)) if (type.equals(l.getString("type"))) limit = l;
            }
            if (limit == null) {
                limit = new JSONObject().put("vehicle_id", vehicleId).put("type", type).put("active", true).put("created_at", Clock.now());
                save(limit, c.json());
                store().insert("limits", limit);
                return new Backend.Reply(201, wire(limit).put("status", "success"));
            }
            return wire(save(limit, c.json())).put("status", "success");
        });
        Backend.Handler update = c -> wire(save(limit(c), c.json())).put("status", "success");
        route("PUT", "vehicles/{id}/limits/{type}/{key}", update);
        route("POST", "vehicles/{id}/limits/{type}/{key}", update);
        route("DELETE", "vehicles/{id}/limits/{type}/{key}", c -> {
            store().remove("limits", limit(c).getLong("id"));
            return new JSONObject().put("status", "success");
        });
    }


    /** The limit type named in a path: "boundary_items" and "destination_items" are the plural forms. */
    private static String type(String segment) throws Backend.Fail {
        String type = segment.endsWith("_items") ? segment.substring(0, segment.length() - 1) : segment;
        if (!SINGLE.contains(type) && !ITEMS.contains(type)) throw new Backend.Fail(422, error("Unknown limit type: " + segment));
        return type;
    }

    private static JSONObject limit(Backend.Call c) throws Exception {
        long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
        String type = type(c.vars.get(1));
        JSONObject limit = store().get("limits", c.id(2));
        if (limit.optLong("vehicle_id") != vehicleId || !type.equals(limit.getString("type"))) {
            throw new Backend.Fail(404, error("No such " + type + ": " + c.vars.get(2)));
        }
        return limit;
    }

    /** Checks the posted values of the limit's type and stores them. */
    private static JSONObject save(JSONObject limit, JSONObject body) throws Exception {
        body = Store.without(body, "id", "type", "vehicle_id", "created_at", "updated_at");
        JSONObject next = Store.merge(new JSONObject(limit.toString()), body);
        switch (limit.getString("type")) {
            case "constant_max_speed":
                double speed = next.optDouble("max_speed");
                if (!(speed >= next.optDouble("min_value", 0) && speed <= next.optDouble("max_value", Double.MAX_VALUE))) {
                    throw new Backend.Fail(422, error("The maximum speed must be between " + next.optInt("min_value") + " and " + next.optInt("max_value") + "."));
                }
                break;
            case "daily_mileage":
                if (!(next.optDouble("daily_mileage") > 0)) throw new Backend.Fail(422, error("The daily mileage must be more than 0."));
                break;
            case "driving_time":
                if (next.optString("driving_time_from").isEmpty() || next.optString("driving_time_to").isEmpty()) {
                    throw new Backend.Fail(422, error("The driving time needs a start and an end."));
                }
                break;
            case "boundary_item":
                JSONArray region = next.optJSONArray("region");
                if (region == null || region.length() < 3) throw new Backend.Fail(422, error("A geofence needs at least 3 points."));
                break;
            case "destination_item":
                if (!(next.optDouble("radius") > 0) || next.isNull("lat") || next.isNull("lng") || !next.has("lat")) {
                    throw new Backend.Fail(422, error("A destination needs a place and a radius."));
                }
                break;
        }
        return Store.merge(limit, body).put("updated_at", Clock.now());
    }

    private static JSONObject wire(JSONObject limit) throws Exception {
        JSONObject o = Store.without(limit, "vehicle_id");
        o.put("id", String.valueOf(limit.getLong("id")));
        return o;
    }
}
