package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubs.backend.Backend.error;
import static stubs.backend.Backend.route;
import static stubs.backend.Backend.store;

/**
 * Part of the stand-in for the tenant's API server: vehicles, their map locations and VINs,
 * vehicle groups, users and their assigned vehicles and tracking schedules, the make/model/year
 * catalog, and the place look-ups the server answers (reverse geocoding, mechanics near a point).
 */
final class FleetApi {

    private FleetApi() {
    }

    static void register() {
        route("GET", "vehicles.json", c -> {
            List<JSONObject> vehicles = vehiclesOf(c.user);
            int perPage = c.query("per_page") == null ? vehicles.size() : Integer.parseInt(c.query("per_page"));
            int page = c.query("page") == null ? 1 : Integer.parseInt(c.query("page"));
            int from = Math.min(vehicles.size(), Math.max(0, (page - 1) * perPage));
            return new JSONObject().put("vehicles", vehiclesJson(vehicles.subList(from, Math.min(vehicles.size(), from + perPage))));
        });
        route("GET", "vehicles/locations", c -> new JSONObject().put("vehicles", vehiclesJson(vehiclesOf(c.user)))
                .put("map_refresh_rate", store().tenant().optInt("map_refresh_rate", 60)));
        route("GET", "vehicles/validate_vin/{vin}.json", c -> new JSONObject().put("vin_valid", vinValid(c.vars.get(0))));
        route("GET", "vehicles/{id}.json", c -> new JSONObject().put("vehicle", vehicleJson(vehicle(c, 0))));
        route("PUT", "vehicles/{id}.json", c -> {
            JSONObject v = vehicle(c, 0);
            JSONObject body = c.json();
            if (body.has("name")) v.put("name", body.getString("name"));
            Store.merge(v.getJSONObject("car"), Store.without(body, "name"));
            v.put("updated_at", Clock.now());
            return new JSONObject().put("vehicle", vehicleJson(v));
        });
        route("PATCH", "vehicles/{id}/set_vin.json", c -> {
            JSONObject v = vehicle(c, 0);
            JSONObject body = c.json();
            JSONObject car = v.getJSONObject("car");
            if (body.has("vin")) {
                if (!vinValid(body.getString("vin"))) throw new Backend.Fail(422, error("The VIN is not valid."));
                car.put("vin", body.getString("vin")).put("vin_status", "vin_valid").put("vin_candidate", "");
            }
            if (body.has("odometer")) car.put("odometer", body.getDouble("odometer"));
            return new JSONObject().put("vehicle", vehicleJson(v));
        });
        route("POST", "vehicles/{id}/deny_vin_candidate.json", c -> {
            vehicle(c, 0).getJSONObject("car").put("vin_candidate", "");
            return new JSONObject().put("status", "success");
        });
        route("GET", "vehicles/{id}/vin_info.json", c -> {
            String vin = vehicle(c, 0).getJSONObject("car").optString("vin");
            for (JSONObject info : store().all("vin_catalog")) {
                if (info.optString("vin").equalsIgnoreCase(vin)) return new JSONObject().put("vin_info", info);
            }
            throw new Backend.Fail(404, error("No VIN information for " + vin + "."));
        });
        route("GET", "vehicles/{id}/feature_toggles", c -> {
            JSONObject toggles = vehicle(c, 0).optJSONObject("feature_toggles");
            return new JSONObject().put("status", "success")
                    .put("feature_toggles", toggles != null ? toggles : store().tenant().getJSONObject("feature_toggles"));
        });

        route("GET", "vehicles_groups.json", c -> new JSONObject().put("vehicles_groups", Store.array(groupsOf(c.user))));
        route("POST", "vehicles_groups.json", c -> {
            JSONObject body = c.json();
            JSONObject group = new JSONObject().put("account_id", c.user.optLong("account_id"))
                    .put("name", body.optString("name")).put("color", body.optString("color", "#00aeef"))
                    .put("vehicle_ids", ownVehicleIds(c, body.optJSONArray("vehicle_ids"))).put("updated_at", Clock.now());
            if (group.getString("name").isEmpty()) throw new Backend.Fail(422, error("A group needs a name."));
            return new Backend.Reply(201, new JSONObject().put("status", "success").put("vehicles_group", store().insert("vehicles_groups", group)));
        });
        route("PUT", "vehicles_groups/{id}.json", c -> {
            JSONObject group = group(c);
            JSONObject body = c.json();
            if (body.has("name")) group.put("name", body.getString("name"));
            if (body.has("color")) group.put("color", body.getString("color"));
            if (body.has("vehicle_ids")) group.put("vehicle_ids", ownVehicleIds(c, body.getJSONArray("vehicle_ids")));
            group.put("updated_at", Clock.now());
            return new JSONObject().put("status", "success").put("vehicles_group", group);
        });
        route("DELETE", "vehicles_groups/{id}.json", c -> {
            store().remove("vehicles_groups", group(c).getLong("id"));
            return new JSONObject().put("status", "success");
        });

        route("GET", "users.json", c -> {
            List<String> roles = new ArrayList<>();
            if (c.query("roles") != null) {
                for (String r : c.query("roles").split(",")) if (!r.isEmpty()) roles.add(r);
            }
            String withVehicle = c.query("with_vehicle");
            List<JSONObject> users = new ArrayList<>();
            for (JSONObject u : store().where("users", "account_id", c.user.optLong("account_id"))) {
                if (!roles.isEmpty() && !roles.contains(u.optString("role"))) continue;
                if (withVehicle != null && Boolean.parseBoolean(withVehicle) != u.optLong("vehicle_id") > 0) continue;
                users.add(userJson(u));
            }
            int perPage = c.query("per_page") == null ? users.size() : Integer.parseInt(c.query("per_page"));
            int page = c.query("page") == null ? 1 : Integer.parseInt(c.query("page"));
            int from = Math.min(users.size(), Math.max(0, (page - 1) * perPage));
            return new JSONObject().put("users", Store.array(users.subList(from, Math.min(users.size(), from + perPage))));
        });
        route("POST", "users.json", c -> {
            manager(c);
            JSONObject body = c.json();
            if (body.optString("email").isEmpty() && body.optString("phone_number").isEmpty()) {
                throw new Backend.Fail(422, error("A user needs an email or a phone number."));
            }
            if (!body.optString("email").isEmpty() && AccountApi.userByEmail(body.getString("email")) != null) {
                throw new Backend.Fail(422, error("Email has already been taken."));
            }
            JSONObject user = new JSONObject().put("account_id", c.user.optLong("account_id")).put("status", "invited")
                    .put("role", "driver").put("vehicle_id", 0).put("invitation_date", Clock.now());
            update(c, user, body);
            return new Backend.Reply(201, new JSONObject().put("status", "success").put("user", userJson(store().insert("users", user))));
        });
        route("GET", "users/{id}.json", c -> new JSONObject().put("user", userJson(user(c))));
        Backend.Handler updateUser = c -> {
            JSONObject user = user(c);
            if (user != c.user) manager(c);
            update(c, user, Store.without(c.json(), "user_id"));
            return new JSONObject().put("status", "success").put("user", userJson(user));
        };
        route("PUT", "users/{id}.json", updateUser);
        route("POST", "users/{id}.json", updateUser);
        route("DELETE", "users/{id}.json", c -> {
            manager(c);
            JSONObject user = user(c);
            if (user == c.user) throw new Backend.Fail(422, error("You can't delete yourself."));
            store().remove("users", user.getLong("id"));
            return new JSONObject().put("status", "success");
        });
        route("GET", "users/{id}/assigned_vehicles.json", c -> new JSONObject().put("vehicles", vehiclesJson(vehiclesOf(user(c)))));
        route("GET", "users/{id}/resend_password_token.json", c -> {
            user(c).put("invitation_date", Clock.now());
            return new JSONObject().put("status", "success");
        });
        route("GET", "users/{id}/tracking_scheduler.json", c -> new JSONObject().put("status", "success")
                .put("tracking_scheduler", schedule(user(c))));
        route("PUT", "users/{id}/tracking_scheduler.json", c -> {
            JSONObject schedule = schedule(user(c));
            Store.merge(schedule, Store.without(c.json(), "driver_id", "id"));
            return new JSONObject().put("status", "success").put("tracking_scheduler", schedule);
        });

        route("GET", "catalogs/mmys/years.json", c -> new JSONObject().put("status", "success")
                .put("years_info", store().tenant().getJSONArray("mmys")));

        route("GET", "geocoding/reverse", c -> {
            JSONObject place = nearest("places", Double.parseDouble(c.query("latitude")), Double.parseDouble(c.query("longitude")), 2000);
            return new JSONObject().put("status", "success")
                    .put("geocoding", new JSONObject().put("full_address", place == null ? "" : place.getString("full_address")));
        });
        route("GET", "find_mechanic.json", c -> {
            double lat = Double.parseDouble(c.query("latitude"));
            double lng = Double.parseDouble(c.query("longitude"));
            List<JSONObject> near = new ArrayList<>();
            for (JSONObject m : store().all("mechanics")) {
                if (meters(lat, lng, m.optDouble("lat"), m.optDouble("lng")) <= 25000) near.add(m);
            }
            near.sort(Comparator.comparingDouble(m -> meters(lat, lng, m.optDouble("lat"), m.optDouble("lng"))));
            return new JSONObject().put("status", "success").put("results", Store.array(near));
        });
    }


    /** The vehicles the user sees: the account's for owners and dispatchers, a driver's own and assigned ones. */
    static List<JSONObject> vehiclesOf(JSONObject user) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray assigned = user.optJSONArray("assigned_vehicles_ids");
        for (JSONObject v : store().where("vehicles", "account_id", user.optLong("account_id"))) {
            long id = v.optLong("id");
            boolean own = id == user.optLong("vehicle_id");
            for (int i = 0; assigned != null && i < assigned.length(); i++) own |= assigned.optLong(i) == id;
            if (own || !"driver".equals(user.optString("role"))) out.add(v);
        }
        return out;
    }

    /** The vehicle of the call's path variable, if the user may see it. */
    static JSONObject vehicle(Backend.Call c, int var) throws Backend.Fail {
        long id = c.id(var);
        for (JSONObject v : vehiclesOf(c.user)) {
            if (v.optLong("id") == id) return v;
        }
        throw new Backend.Fail(404, error("No such vehicle: " + id));
    }

    static JSONArray vehiclesJson(List<JSONObject> vehicles) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject v : vehicles) out.put(vehicleJson(v));
        return out;
    }

    /** A vehicle as the API sends it, with its driver, groups and counts taken from the state. */
    static JSONObject vehicleJson(JSONObject v) throws Exception {
        JSONObject o = Store.without(v, "account_id", "device", "feature_toggles");
        long id = v.getLong("id");
        o.put("driver", JSONObject.NULL);
        for (JSONObject u : store().where("users", "vehicle_id", id)) {
            o.put("driver", Store.without(userJson(u), "vehicle_id", "account_id"));
        }
        int newAlerts = 0;
        for (JSONObject a : store().where("alerts", "vehicle_id", id)) if (!a.optBoolean("viewed")) newAlerts++;
        o.put("count_new_alerts", newAlerts);
        o.put("trips_count", store().where("trips", "vehicle_id", id).size());
        JSONArray groups = new JSONArray();
        for (JSONObject g : store().all("vehicles_groups")) {
            JSONArray ids = g.optJSONArray("vehicle_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optLong(i) == id) groups.put(g.getLong("id"));
        }
        o.put("vehicles_groups", groups);
        JSONObject device = v.optJSONObject("device");
        if (device != null) o.put("device_kind", device.optString("type")).put("device_status", device.optString("device_status"));
        return o;
    }

    static JSONObject userJson(JSONObject u) throws Exception {
        return Store.without(u, "password", "push_id", "mobile_id", "platform", "model", "reset_password_requested_at", "complete_email_sent_at");
    }

    /**
     * The signed-in user as the app's driver profile reads it, with the notification settings of
     * the user's own vehicle at the top and those of the other vehicles the user sees in
     * "other_drivers_notifications".
     */
    static JSONObject driverJson(JSONObject u) throws Exception {
        JSONObject o = userJson(u);
        o.put("status", u.optString("status", "active"));
        JSONArray others = new JSONArray();
        for (JSONObject v : vehiclesOf(u)) {
            JSONObject setting = Store.without(AccountApi.notificationSetting(u, v.getLong("id"), false), "id", "user_id");
            if (v.getLong("id") != u.optLong("vehicle_id")) others.put(setting);
            else for (String key : new String[]{"notifications_trip_start", "notifications_trip_stop", "notifications_vehicle_health"}) {
                if (setting.has(key)) o.put(key, setting.get(key));
            }
        }
        return o.put("other_drivers_notifications", others);
    }

    private static List<JSONObject> groupsOf(JSONObject user) {
        return store().where("vehicles_groups", "account_id", user.optLong("account_id"));
    }

    private static JSONObject group(Backend.Call c) throws Backend.Fail {
        for (JSONObject g : groupsOf(c.user)) if (g.optLong("id") == c.id(0)) return g;
        throw new Backend.Fail(404, error("No such group: " + c.vars.get(0)));
    }

    private static JSONArray ownVehicleIds(Backend.Call c, JSONArray ids) throws Backend.Fail {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.optLong(i);
            boolean own = false;
            for (JSONObject v : vehiclesOf(c.user)) own |= v.optLong("id") == id;
            if (!own) throw new Backend.Fail(422, error("No such vehicle: " + id));
            out.put(id);
        }
        return out;
    }

    private static JSONObject user(Backend.Call c) throws Backend.Fail {
        JSONObject u = store().get("users", c.id(0));
        if (u.optLong("account_id") != c.user.optLong("account_id")) throw new Backend.Fail(404, error("No such user: " + c.vars.get(0)));
        return u;
    }

    private static void manager(Backend.Call c) throws Backend.Fail {
        if ("driver".equals(c.user.optString("role"))) throw new Backend.Fail(403, error("Only fleet managers may change users."));
    }

    /** Applies the posted user fields, with vehicle ids checked against the account. */
    private static void update(Backend.Call c, JSONObject user, JSONObject body) throws Exception {
        if (body.has("vehicle_id") && body.optLong("vehicle_id") > 0) ownVehicleIds(c, new JSONArray().put(body.getLong("vehicle_id")));
        if (body.has("assigned_vehicles_ids")) body.put("assigned_vehicles_ids", ownVehicleIds(c, body.getJSONArray("assigned_vehicles_ids")));
        if (body.has("vehicle_id")) {
            for (JSONObject other : store().where("users", "vehicle_id", body.getLong("vehicle_id"))) {
                if (other != user && body.getLong("vehicle_id") > 0) other.put("vehicle_id", 0);
            }
        }
        Store.merge(user, body);
    }

    private static JSONObject schedule(JSONObject user) throws Exception {
        for (JSONObject s : store().where("tracking_schedulers", "driver_id", user.getLong("id"))) return s;
        return store().insert("tracking_schedulers", new JSONObject().put("driver_id", user.getLong("id")).put("active", false)
                .put("time_from", "").put("time_to", "").put("further_time", "").put("auto_restart_at", "").put("weekdays", new JSONArray()));
    }

    /** The record of the collection nearest to the point within the distance, or null. */
    static JSONObject nearest(String collection, double lat, double lng, double maxMeters) {
        JSONObject best = null;
        double bestDistance = maxMeters;
        for (JSONObject p : store().all(collection)) {
            double d = meters(lat, lng, p.optDouble("lat"), p.optDouble("lng"));
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The check digit rule of 17-character VINs (no I, O or Q). */
    static boolean vinValid(String vin) {
        if (vin == null || !vin.toUpperCase().matches("[A-HJ-NPR-Z0-9]{17}")) return false;
        String values = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
        int[] weights = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
        int sum = 0;
        String upper = vin.toUpperCase();
        for (int i = 0; i < 17; i++) sum += (values.indexOf(upper.charAt(i)) % 10) * weights[i];
        char check = sum % 11 == 10 ? 'X' : (char) ('0' + sum % 11);
        return upper.charAt(8) == check;
    }

}
