/*
 * Answers Google's place autocomplete, place details and walking directions paths from the stored
 * "places" rather than from Google: no API key is checked, a place's reference and place_id are
 * its list index, and autocomplete keeps each place whose full address contains the input as plain
 * case-insensitive text.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static stubs.backend.Backend.open;
import static stubs.backend.Backend.store;

/**
 * Stand-in for the Google Maps web services that ApiUrls names (place autocomplete, place
 * details, walking directions on maps.googleapis.com), answered from the data's "places": a
 * place's reference is its index there, directions are the straight walk between two points.
 */
final class GoogleApi {
    private static final double WALKING_METERS_PER_SECOND = 1.4;

    private GoogleApi() {
    }

    static void register() {
        open("GET", "/maps/api/place/autocomplete/json", c -> {
            String input = c.query("input").toLowerCase();
            JSONArray predictions = new JSONArray();
            List<JSONObject> places = store().all("places");
            for (int i = 0; i < places.size(); i++) {
                String address = places.get(i).getString("full_address");
                if (!input.isEmpty() && address.toLowerCase().contains(input)) {
                    JSONArray terms = new JSONArray();
                    int offset = 0;
                    for (String term : address.split(", ")) {
                        terms.put(new JSONObject().put("offset", offset).put("value", term));
                        offset += term.length() + 2;
                    }
                    predictions.put(new JSONObject().put("description", address).put("reference", String.valueOf(i))
                            .put("place_id", String.valueOf(i)).put("terms", terms));
                }
            }
            return new JSONObject().put("predictions", predictions).put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS");
        });
        open("GET", "/maps/api/place/details/json", c -> {
            List<JSONObject> places = store().all("places");
            int index;
            try {
                index = Integer.parseInt(c.query("reference"));
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index < 0 || index >= places.size()) {
                return new JSONObject().put("status", "INVALID_REQUEST").put("html_attributions", new JSONArray());
            }
            JSONObject place = places.get(index);
            JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
            return new JSONObject().put("status", "OK").put("html_attributions", new JSONArray())
                    .put("result", new JSONObject().put("formatted_address", place.getString("full_address"))
                            .put("name", place.getString("full_address").split(", ")[0])
                            .put("geometry", new JSONObject().put("location", location)));
        });
        // Unlike Google, origin and destination must be "lat,lng" pairs, and the route is one
        // straight step walked at a fixed 1.4 m/s.
        open("GET", "/maps/api/directions/json", c -> {
            double[] from = point(c.query("origin"));
            double[] to = point(c.query("destination"));
            long meters = Math.round(distance(from, to));
            long seconds = Math.round(meters / WALKING_METERS_PER_SECOND);
            JSONObject distance = new JSONObject().put("text", meters >= 1000 ? String.format("%.1f km", meters / 1000.0) : meters + " m").put("value", meters);
            // Google writes "1 min" for a single minute; this stub always writes "mins".
            JSONObject duration = new JSONObject().put("text", Math.max(1, seconds / 60) + " mins").put("value", seconds);
            JSONObject step = new JSONObject().put("distance", distance).put("duration", duration)
                    .put("polyline", new JSONObject().put("points", encode(e5(from), new long[2]) + encode(e5(to), e5(from))));
            JSONObject leg = new JSONObject().put("distance", distance).put("duration", duration).put("steps", new JSONArray().put(step));
            return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
        });
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static long[] e5(double[] point) {
        return new long[]{Math.round(point[0] * 1e5), Math.round(point[1] * 1e5)};
    }

    /** Google's encoded polyline form of a point as the step from the previous one. */
    private static String encode(long[] point, long[] previous) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            long delta = point[i] - previous[i];
            long v = delta < 0 ? ~(delta << 1) : delta << 1;
            while (v >= 0x20) {
                out.append((char) ((0x20 | (v & 0x1f)) + 63));
                v >>= 5;
            }
            out.append((char) (v + 63));
        }
        return out.toString();
    }
}
