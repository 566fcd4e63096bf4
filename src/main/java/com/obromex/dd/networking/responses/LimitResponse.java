/*
 * Parses a limits response in one of two forms: a "limits" array tied to the top-level vehicle_id,
 * or a single limit parsed from the whole body.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Limit;
import com.obromex.dd.networking.model.LimitsArray;

public class LimitResponse extends BaseResponse {

    private Limit limit;
    /**
     * Starts as an empty LimitsArray, so getLimits returns a non-null value before parse or when
     * the body has the single-limit form.
     */
    private LimitsArray limits = new LimitsArray();

    @Override
    public void parse(String response) throws Exception {
        JsonPayload json = new JsonPayload(response);
        long vehicleId = json.optLong("vehicle_id");
        // A missing vehicle_id reaches LimitsArray.fromJson as 0 through optLong; in the
        // single-limit branch limits keeps its previous value and only limit is set.
        if(json.has("limits")){
            limits = LimitsArray.fromJson(json.getJSONArray("limits"), vehicleId);
        } else {
            limit = Limit.parseLimit(response);
        }
    }

    public Limit getLimit() {
        return limit;
    }

    public void setLimits(LimitsArray limits) {
        this.limits = limits;
    }
    public LimitsArray getLimits() {
        return limits;
    }
}
