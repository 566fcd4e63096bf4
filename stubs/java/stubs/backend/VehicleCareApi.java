package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static stubs.backend.Backend.error;
import static stubs.backend.Backend.route;
import static stubs.backend.Backend.store;

/**
 * Part of the stand-in for the tenant's API server: vehicle health (diagnostics overview, health
 * alerts), maintenances and their completion, recalls.
 */
final class VehicleCareApi {

    private VehicleCareApi() {
    }

    static void register() {
        route("GET", "vehicles/{id}/diagnostics/overview.json", c -> {
            JSONObject vehicle = FleetApi.vehicle(c, 0);
            long id = vehicle.getLong("id");
            int activeAlerts = 0;
            for (JSONObject a : store().where("health_alerts", "vehicle_id", id)) if (a.optBoolean("active")) activeAlerts++;
            JSONObject next = next(id);
            JSONObject o = new JSONObject().put("status", "success")
                    .put("active_recalls_count", recalls(id, "current").length())
                    .put("active_health_alerts_count", activeAlerts);
            if (next != null) o.put("next_maintenance", next.getLong("mileage"));
            JSONObject stats = vehicle.optJSONObject("quick_stats");
            if (stats == null) {
                // No readings yet: each sensor comes with an empty value, which the app leaves out.
                stats = new JSONObject();
                for (String type : new String[]{"fuel", "battery", "engine"}) {
                    stats.put(type, new JSONObject().put("type", type).put("value", "").put("status", "unknown").put("threshold", 0));
                }
            }
            o.put("quick_stats", stats);
            return o;
        });
        route("GET", "vehicles/{id}/health_alerts.json", c -> {
            JSONArray alerts = new JSONArray();
            for (JSONObject a : store().where("health_alerts", "vehicle_id", FleetApi.vehicle(c, 0).getLong("id"))) {
                alerts.put(Store.without(a, "vehicle_id"));
            }
            return new JSONObject().put("status", "success").put("health_alerts", alerts);
        });

        route("GET", "vehicles/{id}/diagnostics/maintenances.json", c -> maintenances(FleetApi.vehicle(c, 0).getLong("id")));
        route("POST", "vehicles/{id}/diagnostics/maintenances/{maintenance}/complete.json", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            JSONObject maintenance = store().get("maintenances", c.id(1));
            if (maintenance.optLong("vehicle_id") != vehicleId) throw new Backend.Fail(404, error("No such maintenance: " + c.id(1)));
            JSONObject body = c.json();
            JSONArray ids = body.optJSONArray("action_ids");
            if (ids == null || ids.length() == 0) throw new Backend.Fail(422, error("Choose at least one completed action."));
            JSONArray actions = maintenance.getJSONArray("actions");
            boolean all = true;
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                for (int j = 0; j < ids.length(); j++) {
                    if (ids.optLong(j) != action.optLong("id")) continue;
                    action.put("completed", true).put("completed_at", body.optString("completed_at", Clock.now()))
                            .put("completed_place_name", body.optString("completed_place_name"))
                            .put("completed_mileage", body.optLong("completed_mileage"));
                }
                all &= action.optBoolean("completed");
            }
            maintenance.put("completed", all);
            return maintenances(vehicleId);
        });

        route("GET", "vehicles/{id}/recalls.json", c -> {
            long id = FleetApi.vehicle(c, 0).getLong("id");
            return new JSONObject().put("status", "success").put("recall_updates",
                    new JSONObject().put("current", recalls(id, "current")).put("history", recalls(id, "history")));
        });
        route("POST", "vehicles/{id}/recalls/{recall}/hide.json", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            JSONObject recall = store().get("recalls", c.id(1));
            if (recall.optLong("vehicle_id") != vehicleId) throw new Backend.Fail(404, error("No such recall: " + c.id(1)));
            recall.put("state", "history").put("hidden_at", Clock.now());
            return new JSONObject().put("status", "success");
        });
    }


    private static JSONArray recalls(long vehicleId, String state) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : store().where("recalls", "vehicle_id", vehicleId)) {
            if (state.equals(r.optString("state"))) out.put(Store.without(r, "vehicle_id", "state"));
        }
        return out;
    }

    /** The first maintenance not completed yet, by mileage. */
    private static JSONObject next(long vehicleId) {
        JSONObject next = null;
        for (JSONObject m : store().where("maintenances", "vehicle_id", vehicleId)) {
            if (!m.optBoolean("completed") && (next == null || m.optLong("mileage") < next.optLong("mileage"))) next = m;
        }
        return next;
    }

    /** The vehicle's maintenances split as the app reads them: past, next and the later ones. */
    private static JSONObject maintenances(long vehicleId) throws Exception {
        JSONObject next = next(vehicleId);
        JSONArray past = new JSONArray(), future = new JSONArray();
        List<JSONObject> all = store().where("maintenances", "vehicle_id", vehicleId);
        all.sort((a, b) -> Long.compare(a.optLong("mileage"), b.optLong("mileage")));
        for (JSONObject m : all) {
            JSONObject wire = Store.without(m, "vehicle_id", "completed");
            if (m.optBoolean("completed")) past.put(wire);
            else if (m != next) future.put(wire);
        }
        return new JSONObject().put("status", "success").put("maintenances", new JSONObject().put("past", past)
                .put("next", next == null ? new JSONObject() : Store.without(next, "vehicle_id", "completed"))
                .put("future_without_next", future));
    }
}
