/*
 * Reads the status flag and the "years_info" array, which VehicleListParser turns into a
 * CategoryCollection.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.networking.parser.VehicleListParser;

import org.json.JSONObject;

public class YearsInfoResponse extends BaseResponse {

    private boolean success;
    private CategoryCollection yearsInfo;

    @Override
    public void parse(String response) throws Exception {
        JSONObject json = new JSONObject(response);
        // getString and getJSONArray throw when "status" or "years_info" is missing, and
        // years_info is parsed whether or not the status is "success".
        success = json.getString("status").equals("success");
        yearsInfo = VehicleListParser.parse(json.getJSONArray("years_info"));
    }

    public CategoryCollection getYearsInfo() {
        return yearsInfo;
    }

    public void setYearsInfo(CategoryCollection yearsInfo) {
        this.yearsInfo = yearsInfo;
    }
}
