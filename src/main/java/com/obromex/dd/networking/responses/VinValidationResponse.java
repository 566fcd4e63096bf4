/*
 * Reads the "vin_valid" flag from the body.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;

public class VinValidationResponse extends BaseResponse {

    private boolean vinValid;

    public void parse(String json) throws Exception {
        JsonPayload jsonPayload = new JsonPayload(json);
        // Without the key, vinValid keeps its earlier value, which is false on a new instance.
        if (jsonPayload.has("vin_valid")) {
            vinValid = jsonPayload.optBoolean("vin_valid");
        }
    }

    public boolean isVinValid() {
        return vinValid;
    }
}
