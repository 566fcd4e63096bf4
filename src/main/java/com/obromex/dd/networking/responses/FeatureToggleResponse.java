/*
 * Reads feature flags from the "feature_toggles" object of a response, but only when the response
 * reports success.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.FeatureFlags;

public class FeatureToggleResponse extends BaseResponse {
    public static String FEATURE_TOGGLES_KEY = "feature_toggles";
    private FeatureFlags featureToggles;

    @Override
    public void parse(String response) throws Exception {
        JsonPayload jObj = new JsonPayload(response);
        // When "status" is missing or is anything other than "success", nothing is parsed and
        // featureToggles keeps its previous value, which is null before the first successful
        // parse.
        if (jObj.has("status") && jObj.optString("status","").equals("success")) {
            featureToggles = FeatureFlags.fromJson(jObj.optJSONObject(FEATURE_TOGGLES_KEY));
        }
    }

    public FeatureFlags getFeatureToggles() {
        return featureToggles;
    }
}
