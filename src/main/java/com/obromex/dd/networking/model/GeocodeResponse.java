/*
 * Wraps the optional "result" object of a geocoding reply, parsed from the raw response text.
 */
package com.obromex.dd.networking.model;

import com.obromex.dd.networking.JsonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeResponse {
    private GeocodeResult result;

    public GeocodeResult getResult() {
        return result;
    }

    private void setResult(GeocodeResult result) {
        this.result = result;
    }

    /**
     * When the reply has no "result" key, the returned response is still non-null, but getResult
     * returns null.
     */
    public static GeocodeResponse parse(String response) throws JSONException {
        JSONObject jo = new JsonPayload(response);
        GeocodeResponse geocodeResponse = new GeocodeResponse();
        if (jo.has("result")) {
            geocodeResponse.setResult(GeocodeResult.parse(jo.getJSONObject("result")));
        }
        return geocodeResponse;
    }
}
