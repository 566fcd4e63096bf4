/*
 * Hands the raw body text to Legs.fromJson and keeps the resulting list.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Legs;

import java.util.ArrayList;

public class LegsResponse extends BaseResponse {

    private ArrayList<Legs> legs;

    public void parse(String json) throws Exception {
        this.legs = Legs.fromJson(json);
    }

    public ArrayList<Legs> getLegs() {
        return legs;
    }

}
