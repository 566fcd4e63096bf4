/*
 * Reads the "full_address" text from inside a "geocoding" object.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;

import org.json.JSONObject;

public class GeocodingResponse extends BaseResponse {

    private String fullAddress = "";

    public void parse(String json) throws Exception {
        JSONObject jsonObj = new JsonPayload(json);
        // Without a "geocoding" key, fullAddress keeps its earlier value, which is the initial
        // value on a new instance.
        if (jsonObj.has("geocoding")) {
            fullAddress = jsonObj.getJSONObject("geocoding").optString("full_address");
        }
    }

    public String getFullAddress() {
        return fullAddress;
    }
}
