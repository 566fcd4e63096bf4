package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubs.backend.Backend.open;

/**
 * Stand-in for PubNub's publish/subscribe service (https://ps.pndsn.com, the PubNub SDK's default
 * origin; the run's hosts file maps it here and the backend's certificate names it). It answers
 * the REST paths the SDK (pubnub-gson 4.x) calls: time, publish (GET and POST), the subscribe
 * long-poll (a timetoken of 0 is the handshake; later polls return the channels' messages
 * published after the given timetoken, or wait for them), leave and heartbeat. The keyset is the
 * data file's tenant "pubsub" keys; an unknown key is refused as the service refuses it.
 *
 * The tenant's server publishes itself: whenever a vehicle's status in the Store changes (its
 * location, trip or device state, e.g. after a phone's upload), a status message goes to the
 * account's channel "driving_status_&lt;account_id&gt;" (the channel driving_status_channel names)
 * and its newest point to "vehicles-&lt;uuid&gt;".
 */
public final class PubSubApi {

    /** How long a subscribe long-poll is held when nothing arrives. */
    private static final long HOLD_MS = 20000;
    private static final Map<String, List<JSONObject>> channels = new HashMap<>();
    private static final Map<Long, String> lastStatus = new HashMap<>();
    /** Subscribe polls waiting now, per channel. */
    private static final Map<String, Integer> listening = new HashMap<>();
    private static Store seenStore;
    private static long lastToken;
    private static Thread watcher;

    private PubSubApi() {
    }

    static void register() {
        open("GET", "/time/0", c -> new JSONArray().put(token()));
        open("GET", "/publish/{pubKey}/{subKey}/0/{channel}/0/{message}", c -> publish(c, c.vars.get(3)));
        open("POST", "/publish/{pubKey}/{subKey}/0/{channel}/0", c -> publish(c, c.body));
        open("GET", "/v2/subscribe/{subKey}/{channel}/0", PubSubApi::subscribe);
        // Leave and heartbeat only check the key and record nothing, so no presence events are
        // sent; PubNub, with presence enabled, tracks occupancy and sends join, leave and timeout
        // events.
        open("GET", "/v2/presence/sub-key/{subKey}/channel/{channel}/leave", c -> presence(c, "leave"));
        open("GET", "/v2/presence/sub-key/{subKey}/channel/{channel}/heartbeat", c -> presence(c, null));
    }

    /** Whether a subscribe poll is waiting on the channel now. */
    public static boolean isListening(String channel) {
        synchronized (Backend.class) {
            return listening.getOrDefault(channel, 0) > 0;
        }
    }

    private static long token() {
        lastToken = Math.max(System.currentTimeMillis() * 10000, lastToken + 1);
        return lastToken;
    }

    private static void checkKey(String field, String key) throws Backend.Fail {
        JSONObject keys = Backend.store().tenant().optJSONObject("pubsub");
        if (keys == null || !keys.optString(field).equals(key)) {
            String name = field.equals("publish_key") ? "Publish" : "Subscribe";
            throw new Backend.Fail(400, refusal(400, "Invalid " + name + " Key"));
        }
    }

    private static JSONObject refusal(int status, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status).put("message", message).put("error", true).put("service", "Access Manager");
        } catch (Exception ignored) {
        }
        return o;
    }

    private static Object publish(Backend.Call c, String message) throws Exception {
        checkKey("publish_key", c.vars.get(0));
        checkKey("subscribe_key", c.vars.get(1));
        Object payload;
        try {
            payload = new JSONArray("[" + message + "]").get(0);
        } catch (Exception e) {
            throw new Backend.Fail(400, new JSONObject().put("status", 400).put("message", "Invalid JSON").put("error", true));
        }
        return new JSONArray().put(1).put("Sent").put(String.valueOf(put(c.vars.get(2), payload, c.query("uuid"))));
    }

    /** Adds a message to the channel and wakes the waiting polls; returns its timetoken. */
    private static long put(String channel, Object payload, String publisher) throws Exception {
        long token = token();
        JSONObject message = new JSONObject().put("a", "1").put("f", 0).put("c", channel).put("b", channel)
                .put("k", Backend.store().tenant().getJSONObject("pubsub").getString("subscribe_key"))
                .put("d", payload).put("p", new JSONObject().put("t", String.valueOf(token)).put("r", 1));
        if (publisher != null) message.put("i", publisher);
        List<JSONObject> list = channels.computeIfAbsent(channel, k -> new ArrayList<>());
        list.add(message);
        if (list.size() > 100) list.remove(0);
        Backend.class.notifyAll();
        return token;
    }

    private static Object subscribe(Backend.Call c) throws Exception {
        checkKey("subscribe_key", c.vars.get(0));
        startWatcher();
        String[] names = c.vars.get(1).split(",");
        String tt = c.query("tt");
        long since = tt == null || tt.isEmpty() ? 0 : Long.parseLong(tt);
        if (since == 0) return envelope(token(), new JSONArray());
        Store store = Backend.store();
        // A poll with nothing to deliver returns after 20 s, much sooner than PubNub's servers
        // release an idle subscribe, so clients here see more empty polls.
        long end = System.currentTimeMillis() + HOLD_MS;
        for (String name : names) listening.merge(name, 1, Integer::sum);
        try {
            while (true) {
                JSONArray found = new JSONArray();
                long newest = since;
                for (String name : names) {
                    for (JSONObject m : channels.getOrDefault(name, new ArrayList<>())) {
                        long t = Long.parseLong(m.getJSONObject("p").getString("t"));
                        if (t > since) {
                            found.put(m);
                            newest = Math.max(newest, t);
                        }
                    }
                }
                long left = end - System.currentTimeMillis();
                if (found.length() > 0 || left <= 0 || Backend.store() != store) return envelope(newest, found);
                // the handler runs holding the backend's lock: waiting lets other calls through
                Backend.class.wait(left);
            }
        } finally {
            for (String name : names) listening.merge(name, -1, Integer::sum);
        }
    }

    private static JSONObject envelope(long token, JSONArray messages) throws Exception {
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(token)).put("r", 1)).put("m", messages);
    }

    private static Object presence(Backend.Call c, String action) throws Exception {
        checkKey("subscribe_key", c.vars.get(0));
        JSONObject o = new JSONObject().put("status", 200).put("message", "OK").put("service", "Presence");
        return action == null ? o : o.put("action", action);
    }

    /**
     * Publishes the vehicle changes made since the last look, and starts the server's own publisher
     * that looks every 100 ms (once, on the first subscribe).
     */
    private static void startWatcher() throws Exception {
        publishVehicleChanges();
        if (watcher != null) return;
        watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    synchronized (Backend.class) {
                        publishVehicleChanges();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "pubsub-vehicles");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void publishVehicleChanges() throws Exception {
        Store store = Backend.store();
        if (store == null) return;
        boolean fresh = store != seenStore;
        if (fresh) {
            seenStore = store;
            channels.clear();
            lastStatus.clear();
        }
        for (JSONObject v : store.all("vehicles")) {
            JSONObject location = v.optJSONObject("location");
            if (location == null) location = new JSONObject();
            JSONObject device = v.optJSONObject("device");
            String deviceStatus = !location.optString("in_trip").isEmpty() ? "in_trip"
                    : device == null ? "not_installed" : device.optString("device_status");
            JSONObject status = new JSONObject().put("vehicle_id", v.getLong("id"))
                    .put("updated_at", v.optString("updated_at")).put("device_status", deviceStatus)
                    .put("location", new JSONObject().put("latitude", location.optDouble("latitude"))
                            .put("longitude", location.optDouble("longitude"))
                            .put("location_date", location.optString("location_date")).toString());
            if (v.has("device_unplugged")) status.put("device_unplugged", v.getString("device_unplugged"));
            String text = status.toString();
            String before = lastStatus.put(v.getLong("id"), text);
            if (fresh || text.equals(before)) continue;
            put("driving_status_" + v.optLong("account_id"), status, null);
            JSONObject point = new JSONObject().put("latitude", location.optDouble("latitude"))
                    .put("longitude", location.optDouble("longitude")).put("timestamp", location.optString("location_date"))
                    .put("speed", location.optDouble("speed", 0)).put("heading", location.optInt("heading"));
            put("vehicles-" + v.optString("uuid"), new JSONObject().put("last_points", new JSONArray().put(point)), null);
        }
    }
}
