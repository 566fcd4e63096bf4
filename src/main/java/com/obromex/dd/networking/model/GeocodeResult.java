/*
 * Holds one geocoding result, its formatted address and its geometry, which parse builds from a
 * JSON object.
 */
package com.obromex.dd.networking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeResult {
    private String formattedAddress;
    private LocationResponse geometry;

    private void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public LocationResponse getGeometry() {
        return geometry;
    }

    private void setGeometry(LocationResponse geometry) {
        this.geometry = geometry;
    }

    /**
     * jo must not be null. A missing "formatted_address" becomes the empty string, and a missing
     * or non-object "geometry" passes null to LocationResponse.fromJson.
     */
    public static GeocodeResult parse(JSONObject jo) throws JSONException {
        GeocodeResult geocodeResult = new GeocodeResult();
        geocodeResult.setFormattedAddress(jo.optString("formatted_address"));
        geocodeResult.setGeometry(LocationResponse.fromJson(jo.optJSONObject("geometry")));
        return geocodeResult;
    }
}
