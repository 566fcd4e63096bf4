/*
 * Reads the "vin_info" object into a VinInfo. A missing key passes null to VinInfo.fromJson.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.VinInfo;

public class VinInfoResponse extends BaseResponse {

    private VinInfo vinInfo;

    public void parse(String json) throws Exception {
        vinInfo = VinInfo.fromJson(new JsonPayload(json).optJSONObject("vin_info"));
    }

    public VinInfo getVinInfo() {
        return vinInfo;
    }

    public void setVinInfo(VinInfo vinInfo) {
        this.vinInfo = vinInfo;
    }
}
