/*
 * Reads a list of DriverEvent objects from "mobile_logs" when the response status is "success".
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.DriverEvent;

import java.util.List;

public class MobileLogResponse extends BaseResponse {

    private List<DriverEvent> mobileLogs;
    @Override
    public void parse(String response) throws Exception {
        JsonPayload jObj = new JsonPayload(response);
        // Any other status, or no status at all, goes to BaseResponse.parseWithStatus with 404,
        // and mobileLogs is left unset.
        if (jObj.has("status") && jObj.optString("status","").equals("success")) {
            mobileLogs = DriverEvent.parseList(jObj.optJSONArray("mobile_logs"));
        } else {
            parseWithStatus(response, 404);
        }
    }

    public List<DriverEvent> getMobileLogs() {
        return mobileLogs;
    }
}
