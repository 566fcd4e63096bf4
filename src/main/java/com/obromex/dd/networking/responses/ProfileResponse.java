/*
 * Builds a DriverScore from the body, parsed into a plain JSONObject.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.DriverScore;

import org.json.JSONObject;

public class ProfileResponse extends BaseResponse {

    private DriverScore profile;

    public void parse(String json) throws Exception {
        this.profile = DriverScore.parse(new JSONObject(json));
    }

    public DriverScore getProfile() {
        return profile;
    }

    public void setProfile(DriverScore profile) {
        this.profile = profile;
    }
}
