package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import static stubs.backend.Backend.error;
import static stubs.backend.Backend.open;
import static stubs.backend.Backend.store;
import static stubs.backend.Backend.route;

/**
 * Part of the stand-in for the tenant's API server: server check and the tenant's pictures,
 * sign-in and sign-out, password reset, account creation, terms of service, the signed-in driver's
 * profile, notification settings, account settings, push registration, device, logs and the
 * tenant's texts.
 */
final class AccountApi {

    private AccountApi() {
    }

    static void register() {
        // the tenant's pictures (its branding names them by URL): files beside the data file
        open("GET", "/files/{name}", c -> {
            java.nio.file.Path file = java.nio.file.Paths.get(System.getProperty("backend.data", "stubs/backend/data.json")).resolveSibling(c.vars.get(0));
            if (!c.vars.get(0).endsWith(".png") || !java.nio.file.Files.isRegularFile(file)) throw new Backend.Fail(404, error("Not found: " + c.vars.get(0)));
            return java.nio.file.Files.readAllBytes(file);
        });

        open("GET", "info.json", c -> {
            JSONObject o = new JSONObject().put("status", "success");
            o.put("info", store().tenant().getJSONObject("info"));
            if (c.user == null) return o.put("auth_key", "");
            return signedIn(o, c.user, c.query("auth_key"));
        });

        open("POST", "login.json", c -> {
            JSONObject body = c.json();
            String login = body.optString("login").trim();
            JSONObject user = null;
            for (JSONObject u : store().all("users")) {
                if (login.equalsIgnoreCase(u.optString("email")) || (!login.isEmpty() && login.equals(u.optString("phone_number")))) user = u;
            }
            if (user == null || !user.optString("password").equals(body.optString("password")) || user.optString("password").isEmpty()) {
                throw unauthorized("Invalid login or password.", "");
            }
            if ("disabled".equals(user.optString("status"))) {
                throw unauthorized("Your account is disabled.", "This account is disabled. Please contact your fleet manager.");
            }
            for (String key : new String[]{"platform", "model", "mobile_id", "push_id"}) {
                if (body.has(key)) user.put(key, body.get(key));
            }
            user.put("logged_in", true);
            return signedIn(new JSONObject().put("status", "success"), user, Backend.newSession(user.getLong("id")));
        });

        // Signing out also answers success for a key that is no longer valid: the session is over either way.
        Backend.Handler logout = c -> {
            Backend.endSession(c.query("auth_key"));
            if (c.user != null) c.user.put("logged_in", false);
            return new JSONObject().put("status", "success");
        };
        open("POST", "logout.json", logout);
        open("GET", "logout.json", logout);

        open("POST", "forgot.json", c -> {
            String login = c.json().optString("login").trim();
            for (JSONObject u : store().all("users")) {
                if (login.equalsIgnoreCase(u.optString("email"))) {
                    u.put("reset_password_requested_at", Clock.now());
                    return new JSONObject().put("status", "success")
                            .put("message", "Instructions to reset your password were sent to " + u.optString("email") + ".");
                }
            }
            throw new Backend.Fail(404, error("No account uses " + login + "."));
        });

        open("POST", "accounts/check_email", c -> {
            String email = c.json().optString("email");
            return new JSONObject().put("email_available", !email.isEmpty() && userByEmail(email) == null);
        });

        open("POST", "accounts", c -> {
            JSONObject account = c.json().optJSONObject("account");
            JSONObject owner = account == null ? null : account.optJSONObject("primary_owner");
            if (owner == null || owner.optString("email").isEmpty() || owner.optString("password").isEmpty()) {
                throw new Backend.Fail(422, fieldError("email", "", "An email and a password are needed."));
            }
            if (userByEmail(owner.optString("email")) != null) {
                throw new Backend.Fail(422, fieldError("email", owner.optString("email"), "Email has already been taken."));
            }
            if (!owner.optString("password").equals(owner.optString("password_confirmation"))) {
                throw new Backend.Fail(422, fieldError("password_confirmation", "", "Password confirmation doesn't match."));
            }
            JSONObject created = store().insert("accounts", new JSONObject()
                    .put("name", (owner.optString("first_name") + " " + owner.optString("last_name")).trim())
                    .put("self_registered", account.optBoolean("self_registered")));
            JSONObject user = new JSONObject().put("role", "owner").put("status", "active").put("account_id", created.getLong("id"))
                    .put("vehicle_id", 0).put("time_zone", "UTC").put("time_zone_name", "UTC").put("time_zone_offset", "GMT+00:00");
            for (String key : new String[]{"email", "phone", "first_name", "last_name", "password"}) {
                if (owner.has(key)) user.put(key.equals("phone") ? "phone_number" : key, owner.get(key));
            }
            if (owner.optBoolean("tos_accepted")) user.put("tos_accepted_at", Clock.now());
            store().insert("users", user);
            return new Backend.Reply(201, new JSONObject().put("status", "success").put("account", created));
        });

        open("GET", "toses/current_tos.json", c -> new JSONObject().put("status", "success")
                .put("tos", store().tenant().getJSONObject("tos")));
        route("POST", "toses/accept_current_tos.json", c -> {
            c.user.put("tos_accepted_at", Clock.now());
            return new JSONObject().put("status", "success");
        });

        route("GET", "driver.json", c -> FleetApi.driverJson(c.user));
        route("POST", "driver.json", c -> {
            JSONObject body = c.json();
            for (String key : new String[]{"first_name", "last_name", "email", "password", "photo"}) {
                if (body.has(key)) c.user.put(key, body.get(key));
            }
            return FleetApi.driverJson(c.user);
        });

        route("GET", "driver/notifications.json", c -> new JSONObject().put("status", "success")
                .put("notifications", notifications(c.user)));
        route("POST", "driver/notifications.json", c -> {
            JSONObject body = c.json();
            JSONObject setting = notificationSetting(c.user, body.optLong("vehicle_id"), true);
            Store.merge(setting, flags(Store.without(body, "vehicle_id")));
            return new JSONObject(setting.toString()).put("status", "success");
        });
        route("PUT", "driver/notifications.json", c -> {
            JSONObject body = c.json();
            JSONArray ids = body.optJSONArray("vehicle_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Store.merge(notificationSetting(c.user, ids.getLong(i), true), flags(Store.without(body, "vehicle_ids")));
            }
            return new JSONObject().put("status", "success").put("notifications", notifications(c.user));
        });

        route("GET", "account_settings", c -> accountSettings(c.user));
        route("PUT", "account_settings/trip_deletion", c -> {
            JSONObject body = c.json();
            JSONObject deletion = account(c.user).getJSONObject("account_settings").getJSONObject("trip_deletion");
            deletion.put("active", body.optBoolean("active"));
            if (body.has("period")) deletion.put("period", body.getInt("period"));
            return accountSettings(c.user);
        });

        route("POST", "users/resend_complete_email", c -> {
            c.user.put("complete_email_sent_at", Clock.now());
            return new JSONObject().put("status", "success");
        });
        route("POST", "update_push", c -> {
            c.user.put("push_id", c.json().optString("push_id"));
            return new JSONObject().put("status", "success");
        });
        route("GET", "driving_status_channel", c -> new JSONObject().put("status", "success")
                .put("auth_key", c.query("auth_key"))
                .put("channel_name", "driving_status_" + c.user.optLong("account_id")));

        route("GET", "device.json", c -> device(c.user));
        route("POST", "orders", c -> {
            JSONObject order = c.json().optJSONObject("order");
            if (order == null || order.optJSONArray("order_items") == null || order.getJSONArray("order_items").length() == 0) {
                throw new Backend.Fail(422, error("An order needs at least one item."));
            }
            JSONArray taken = new JSONArray();
            JSONArray items = order.getJSONArray("order_items");
            for (int i = 0; i < items.length(); i++) {
                String meid = items.getJSONObject(i).optJSONObject("device") == null ? "" : items.getJSONObject(i).getJSONObject("device").optString("meid");
                if (!meid.isEmpty() && meidRegistered(meid)) {
                    taken.put(new JSONObject().put("field", "meid").put("value", meid).put("message", "MEID " + meid + " is already registered."));
                }
            }
            if (taken.length() > 0) throw new Backend.Fail(422, error("Some devices are already registered.").put("errors", taken));
            order.put("account_id", c.user.optLong("account_id")).put("created_at", Clock.now()).put("status", "placed");
            store().insert("orders", order);
            return new Backend.Reply(201, new JSONObject().put("status", "success").put("order", order));
        });

        route("POST", "driver/mobile_log_files.json", c -> {
            store().insert("mobile_log_files", new JSONObject().put("user_id", c.user.getLong("id"))
                    .put("size", c.body.length()).put("created_at", Clock.now()));
            return new JSONObject().put("status", "success");
        });
        route("GET", "driver/mobile_logs", c -> new JSONObject().put("status", "success")
                .put("mobile_logs", Store.array(store().where("mobile_logs", "driver_id", c.user.getLong("id")))));
        route("POST", "driver/mobile_logs", c -> {
            JSONObject log = c.json().put("driver_id", c.user.getLong("id")).put("created_at", Clock.now()).put("updated_at", Clock.now());
            return store().insert("mobile_logs", log);
        });

        route("GET", "education_text.json", c -> {
            JSONObject tenant = store().tenant();
            boolean current = tenant.optString("education_updated_at").equals(c.query("updated_at"));
            return new JSONObject().put("updated_at", tenant.optString("education_updated_at"))
                    .put("educations", current ? new JSONArray() : tenant.getJSONArray("educations"));
        });
        route("GET", "device/help.json", c -> new JSONObject().put("help_body", store().tenant().getString("help_body")));
        route("GET", "driving_feedback.json", c -> new JSONObject().put("feedbacks", store().tenant().getJSONArray("driving_feedback")));
        route("GET", "xg_config", c -> store().tenant().getJSONObject("xg_config"));
    }


    /** The answer to a signed-in server check or sign-in: key, driver, device, vehicles, groups. */
    private static JSONObject signedIn(JSONObject o, JSONObject user, String authKey) throws Exception {
        o.put("auth_key", authKey).put("support_email", store().tenant().optString("support_email"));
        o.put("driver", FleetApi.driverJson(user));
        o.put("device", device(user));
        o.put("vehicles", FleetApi.vehiclesJson(FleetApi.vehiclesOf(user)));
        o.put("vehicles_groups", Store.array(store().where("vehicles_groups", "account_id", user.optLong("account_id"))));
        o.put("account_settings", account(user).optJSONObject("account_settings"));
        return o;
    }

    static Backend.Fail unauthorized(String message, String account) throws Exception {
        JSONObject body = error(message).put("error_description", new JSONObject().put("account", account));
        return new Backend.Fail(401, body);
    }

    private static JSONObject fieldError(String field, String value, String message) throws Exception {
        return error(message).put("errors", new JSONArray().put(new JSONObject()
                .put("field", field).put("value", value).put("message", message)));
    }

    static JSONObject userByEmail(String email) {
        for (JSONObject u : store().all("users")) {
            if (email.toLowerCase(Locale.ROOT).equals(u.optString("email").toLowerCase(Locale.ROOT))) return u;
        }
        return null;
    }

    static JSONObject account(JSONObject user) throws Exception {
        return store().get("accounts", user.optLong("account_id"));
    }

    private static JSONObject accountSettings(JSONObject user) throws Exception {
        return new JSONObject().put("status", "success").put("account_settings", account(user).getJSONObject("account_settings"));
    }

    /** The device of the user's vehicle, as the app's device spec reads it. */
    static JSONObject device(JSONObject user) throws Exception {
        JSONObject vehicle = store().find("vehicles", user.optLong("vehicle_id"));
        if (vehicle == null || vehicle.optJSONObject("device") == null) {
            return new JSONObject().put("type", "smartphone").put("device_status", "not_installed");
        }
        JSONObject device = new JSONObject(vehicle.getJSONObject("device").toString());
        JSONObject location = vehicle.optJSONObject("location");
        if (location != null) {
            device.put("latitude", String.valueOf(location.optDouble("latitude")))
                    .put("longitude", String.valueOf(location.optDouble("longitude")))
                    .put("location_date", location.optString("location_date"))
                    .put("in_trip", location.optString("in_trip"));
        }
        return device;
    }

    /** Whether a vehicle's device or an earlier order holds the MEID. */
    private static boolean meidRegistered(String meid) {
        for (JSONObject v : store().all("vehicles")) {
            JSONObject device = v.optJSONObject("device");
            if (device != null && meid.equalsIgnoreCase(device.optString("meid"))) return true;
        }
        for (JSONObject o : store().all("orders")) {
            JSONArray items = o.optJSONArray("order_items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject device = items.optJSONObject(i).optJSONObject("device");
                if (device != null && meid.equalsIgnoreCase(device.optString("meid"))) return true;
            }
        }
        return false;
    }

    /** The user's stored notification settings for one vehicle; when none are stored, new ones (kept only if keep). */
    static JSONObject notificationSetting(JSONObject user, long vehicleId, boolean keep) throws Exception {
        store().get("vehicles", vehicleId);
        for (JSONObject n : store().where("notification_settings", "user_id", user.getLong("id"))) {
            if (n.optLong("vehicle_id") == vehicleId) return n;
        }
        JSONObject setting = new JSONObject().put("user_id", user.getLong("id")).put("vehicle_id", vehicleId);
        return keep ? store().insert("notification_settings", setting) : setting;
    }

    /** Notification flags as the API keeps them: booleans, whether they came as 0/1, "0"/"1" or true/false. */
    private static JSONObject flags(JSONObject body) throws Exception {
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = body.get(key);
            if (value instanceof Number) body.put(key, ((Number) value).intValue() != 0);
            else if ("1".equals(value) || "0".equals(value)) body.put(key, "1".equals(value));
            else if ("true".equals(value) || "false".equals(value)) body.put(key, "true".equals(value));
        }
        return body;
    }

    private static JSONArray notifications(JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject v : FleetApi.vehiclesOf(user)) {
            out.put(Store.without(notificationSetting(user, v.getLong("id"), false), "id", "user_id"));
        }
        return out;
    }
}
