package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.LimitsArray;

import java.util.List;

import org.json.JSONArray;

/**
 * The boundary limits among a vehicle's "limits"; a reply without that array gives an empty list.
 */
public class BoundariesResponse extends BaseResponse {

    private List<BoundaryItem> boundaries;

    @Override
    public void parse(String response) throws Exception {
        JSONArray limits = new JsonPayload(response).optJSONArray("limits");
        // A reply without "limits" is parsed as an empty array, so the boundaries come out empty
        // rather than null.
        boundaries = LimitsArray.fromJson(limits != null ? limits : new JSONArray(), System.currentTimeMillis()).getBoundaries();
    }

    public List<BoundaryItem> getBoundaries() {
        return boundaries;
    }
}
