package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static stubs.backend.Backend.error;
import static stubs.backend.Backend.route;
import static stubs.backend.Backend.store;

/**
 * Part of the stand-in for the tenant's API server: trips (list, detail, declined, category,
 * note), trip categories and their statistics, alerts, scores, trip statistics, trendings and
 * significant trips.
 */
final class TripApi {

    private TripApi() {
    }

    /** Fields of a trip that only its detail carries. */
    private static final String[] DETAIL = {"route", "speeding", "monitor_speeding", "route_not_matched", "points", "vehicle_id"};

    static void register() {
        route("GET", "vehicles/{id}/trips.json", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            Date before = Clock.parse(c.query("end_time"));
            String declined = c.query("declined");
            List<JSONObject> trips = new ArrayList<>();
            List<JSONObject> ended = store().where("trips", "vehicle_id", vehicleId);
            ended.removeIf(t -> t.optString("end_time").isEmpty());    // a trip still driven is listed once it ends
            for (JSONObject t : newestFirst(ended)) {
                if (before != null && !Clock.parse(t.getString("end_time")).before(before)) continue;
                if (declined != null && Boolean.parseBoolean(declined) != t.optBoolean("declined")) continue;
                trips.add(summary(t));
            }
            return new JSONObject().put("trips", Store.array(page(trips, c)));
        });
        route("GET", "vehicles/{id}/trips/{trip}.json", c -> {
            JSONObject trip = trip(c);
            JSONObject detail = Store.without(trip, "vehicle_id");
            detail.put("viewed_first_time", !trip.optBoolean("viewed"));
            trip.put("viewed", true);
            for (JSONObject a : store().where("alerts", "trip_id", trip.getLong("id"))) a.put("viewed", true);
            return detail;
        });
        route("PUT", "vehicles/{id}/trips/{trip}/declined.json", c -> {
            trip(c).put("declined", c.json().optBoolean("declined")).put("updated_at", Clock.now());
            return new JSONObject().put("status", "success");
        });
        route("POST", "vehicles/{id}/trips/{trip}/set_trip_category.json", c -> {
            JSONObject category = category(c.user, c.json().optLong("trip_category_id"));
            trip(c).put("trip_category_id", category.getLong("id")).put("updated_at", Clock.now());
            return new JSONObject(category.toString()).put("status", "success");
        });

        route("GET", "vehicles/{id}/trips/{trip}/trip_note.json", c -> note(trip(c)));
        route("POST", "vehicles/{id}/trips/{trip}/trip_note.json", c -> saveNote(trip(c), c.json()));
        route("PUT", "vehicles/{id}/trips/{trip}/trip_note.json", c -> saveNote(trip(c), c.json()));
        route("DELETE", "vehicles/{id}/trips/{trip}/trip_note.json", c -> {
            JSONObject trip = trip(c);
            JSONObject note = note(trip);
            store().remove("trip_notes", note.getLong("id"));
            trip.put("trip_note_id", 0);
            return note;
        });

        route("GET", "trip_categories.json", c -> new JSONObject().put("status", "success")
                .put("trip_categories", Store.array(store().where("trip_categories", "account_id", c.user.optLong("account_id")))));
        route("POST", "trip_categories.json", c -> {
            JSONObject body = c.json();
            if (body.optString("name").trim().isEmpty()) throw new Backend.Fail(422, error("A tag needs a name."));
            JSONObject category = store().insert("trip_categories", new JSONObject().put("account_id", c.user.optLong("account_id"))
                    .put("name", body.getString("name").trim()).put("color", body.optString("color", "#00aeef")).put("protected", false));
            return new Backend.Reply(201, new JSONObject(category.toString()).put("status", "success"));
        });
        route("PUT", "trip_categories/{id}.json", c -> {
            JSONObject category = category(c.user, c.id(0));
            JSONObject body = c.json();
            if (category.optBoolean("protected")) throw new Backend.Fail(422, error("This tag can't be changed."));
            if (body.has("name")) category.put("name", body.getString("name"));
            if (body.has("color")) category.put("color", body.getString("color"));
            return new JSONObject(category.toString()).put("status", "success");
        });
        route("DELETE", "trip_categories/{id}.json", c -> {
            JSONObject category = category(c.user, c.id(0));
            if (category.optBoolean("protected")) throw new Backend.Fail(422, error("This tag can't be deleted."));
            store().remove("trip_categories", category.getLong("id"));
            for (JSONObject t : store().all("trips")) {
                if (t.optLong("trip_category_id") == category.getLong("id")) t.put("trip_category_id", 0);
            }
            return new JSONObject(category.toString()).put("status", "success");
        });
        route("GET", "trip_categories/logs.json", c -> {
            Date from = Clock.parse(c.query("start_date")), to = Clock.parse(c.query("end_date"));
            JSONArray stats = new JSONArray();
            for (JSONObject category : store().where("trip_categories", "account_id", c.user.optLong("account_id"))) {
                int count = 0;
                double mileage = 0;
                for (JSONObject v : FleetApi.vehiclesOf(c.user)) {
                    for (JSONObject t : store().where("trips", "vehicle_id", v.getLong("id"))) {
                        Date start = Clock.parse(t.getString("start_time"));
                        if (t.optLong("trip_category_id") != category.getLong("id")) continue;
                        if ((from != null && start.before(from)) || (to != null && start.after(to))) continue;
                        count++;
                        mileage += t.optDouble("mileage", 0);
                    }
                }
                stats.put(new JSONObject().put("id", category.getLong("id")).put("name", category.getString("name"))
                        .put("color", category.getString("color")).put("trips_count", count).put("mileage", mileage));
            }
            return new JSONObject().put("status", "success").put("categories_stats", stats);
        });

        route("GET", "vehicles/{id}/alerts.json", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            Date before = Clock.parse(c.query("end_time"));
            List<JSONObject> alerts = new ArrayList<>();
            for (JSONObject a : newestFirst(store().where("alerts", "vehicle_id", vehicleId))) {
                if (before == null || Clock.parse(a.getString("end_time")).before(before)) alerts.add(a);
            }
            return new JSONObject().put("alerts", Store.array(page(alerts, c)));
        });
        route("GET", "vehicles/{id}/trips/{trip}/alerts.json", c -> {
            for (JSONObject a : store().where("alerts", "trip_id", trip(c).getLong("id"))) {
                a.put("viewed", true);
                return a;
            }
            return new JSONObject().put("alerts", new JSONArray());
        });
        route("POST", "vehicles/{id}/alerts/view_all.json", c -> {
            for (JSONObject a : store().where("alerts", "vehicle_id", FleetApi.vehicle(c, 0).getLong("id"))) a.put("viewed", true);
            return new JSONObject().put("status", "success");
        });

        route("GET", "vehicles/{id}/modus_score.json", c -> {
            JSONObject vehicle = FleetApi.vehicle(c, 0);
            JSONObject score = perVehicle("scores", vehicle);
            int rank = 1, drivers = 0;
            for (JSONObject other : store().where("vehicles", "account_id", vehicle.optLong("account_id"))) {
                JSONObject s = first(store().where("scores", "vehicle_id", other.getLong("id")));
                if (s == null) continue;
                drivers++;
                if (s.optDouble("overall_score") > score.optDouble("overall_score")) rank++;
            }
            return Store.without(score, "vehicle_id", "id").put("driving_rank", rank).put("drivers_count", drivers);
        });
        route("GET", "vehicles/{id}/trip_statistics.json", c -> new JSONObject().put("status", "success")
                .put("trip_statistics", perVehicle("trip_statistics", FleetApi.vehicle(c, 0))));
        route("GET", "vehicles/{id}/trip_trendings.json", c -> new JSONObject().put("status", "success")
                .put("trip_trendings", Store.array(store().where("trip_trendings", "vehicle_id", FleetApi.vehicle(c, 0).getLong("id")))));
        route("PUT", "vehicles/{id}/trip_trendings/{trending}.json", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            JSONObject trending = store().get("trip_trendings", c.id(1));
            if (trending.optLong("vehicle_id") != vehicleId) throw new Backend.Fail(404, error("No such trending: " + c.id(1)));
            JSONObject body = c.json();
            if (body.has("start_name")) trending.put("start_name", body.getString("start_name"));
            if (body.has("end_name")) trending.put("end_name", body.getString("end_name"));
            return new JSONObject().put("status", "success").put("trip_trending", trending);
        });
        route("GET", "vehicles/{id}/significant_trips.json", c -> {
            long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
            JSONArray weeks = new JSONArray();
            for (JSONObject week : store().where("significant_trips", "vehicle_id", vehicleId)) weeks.put(Store.without(week, "vehicle_id"));
            return new JSONObject().put("status", "success").put("id", vehicleId).put("weekly_significant_trips", weeks);
        });
    }


    private static JSONObject trip(Backend.Call c) throws Exception {
        long vehicleId = FleetApi.vehicle(c, 0).getLong("id");
        JSONObject trip = store().get("trips", c.id(1));
        if (trip.optLong("vehicle_id") != vehicleId) throw new Backend.Fail(404, error("No such trip: " + c.id(1)));
        return trip;
    }

    private static JSONObject summary(JSONObject trip) throws Exception {
        return Store.without(trip, DETAIL);
    }

    private static List<JSONObject> newestFirst(List<JSONObject> items) {
        items.sort(Comparator.comparing((JSONObject o) -> Clock.parse(o.optString("end_time"))).reversed());
        return items;
    }

    private static List<JSONObject> page(List<JSONObject> items, Backend.Call c) {
        int perPage = c.query("per_page") == null ? items.size() : Integer.parseInt(c.query("per_page"));
        int page = c.query("page") == null ? 1 : Integer.parseInt(c.query("page"));
        int from = Math.min(items.size(), Math.max(0, (page - 1) * perPage));
        return items.subList(from, Math.min(items.size(), from + perPage));
    }

    private static JSONObject category(JSONObject user, long id) throws Backend.Fail {
        JSONObject category = store().get("trip_categories", id);
        if (category.optLong("account_id") != user.optLong("account_id")) throw new Backend.Fail(404, error("No such tag: " + id));
        return category;
    }

    private static JSONObject note(JSONObject trip) throws Backend.Fail {
        JSONObject note = store().find("trip_notes", trip.optLong("trip_note_id"));
        if (note == null) throw new Backend.Fail(404, error("This trip has no note."));
        return note;
    }

    private static JSONObject saveNote(JSONObject trip, JSONObject body) throws Exception {
        JSONObject note = store().find("trip_notes", trip.optLong("trip_note_id"));
        if (note == null) {
            note = store().insert("trip_notes", new JSONObject());
            trip.put("trip_note_id", note.getLong("id"));
        }
        return note.put("content", body.optString("content")).put("updated_at", Clock.now());
    }

    private static JSONObject perVehicle(String collection, JSONObject vehicle) throws Exception {
        JSONObject o = first(store().where(collection, "vehicle_id", vehicle.getLong("id")));
        if (o == null) throw new Backend.Fail(404, error("No " + collection.replace('_', ' ') + " for this vehicle yet."));
        return o;
    }

    private static JSONObject first(List<JSONObject> items) {
        return items.isEmpty() ? null : items.get(0);
    }
}
