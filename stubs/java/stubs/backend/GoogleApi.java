package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubs.backend.Backend.open;

/**
 * Stand-in for the Google Maps web services that ApiUrls names (place autocomplete, place
 * details, directions on maps.googleapis.com). Those services answer only for API keys issued to
 * a project; this stand-in has issued none, so, like the service for an unknown key, it answers
 * every request with status REQUEST_DENIED and an error message (HTTP 200).
 */
final class GoogleApi {

    private GoogleApi() {
    }

    static void register() {
        open("GET", "/maps/api/place/autocomplete/json", c -> denied(c, "predictions"));
        open("GET", "/maps/api/place/details/json", c -> denied(c, "html_attributions"));
        open("GET", "/maps/api/directions/json", c -> denied(c, "routes"));
    }

    private static JSONObject denied(Backend.Call c, String emptyList) throws Exception {
        String key = c.query("key");
        String message = key == null || key.isEmpty()
                ? "You must use an API key to authenticate each request to Google Maps Platform APIs."
                : "The provided API key is invalid.";
        return new JSONObject().put("error_message", message).put(emptyList, new JSONArray()).put("status", "REQUEST_DENIED");
    }
}
