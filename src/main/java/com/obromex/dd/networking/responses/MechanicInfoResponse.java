/*
 * Parses the response body with MechanicInfo.fromJson into a list of mechanic records;
 * getMechanicInfos returns null until parse has run.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.MechanicInfo;

import java.util.ArrayList;

public class MechanicInfoResponse extends BaseResponse {

    private ArrayList<MechanicInfo> mechanicInfos;
    @Override
    public void parse(String response) throws Exception {
        mechanicInfos = MechanicInfo.fromJson(response);
    }

    public ArrayList<MechanicInfo> getMechanicInfos() {
        return mechanicInfos;
    }
}
