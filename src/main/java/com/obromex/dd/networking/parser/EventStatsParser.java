/*
 * Copies six integer counters from a JSON object into an EventCounters, reading each key with
 * optInt so that an absent or non-numeric key stores 0.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.EventCounters;

import org.json.JSONObject;

class EventStatsParser {

    public static EventCounters parse(JSONObject o) {
        EventCounters counters = new EventCounters();
        counters.setBrakeCount(o.optInt("harsh_acceleration"));
        counters.setAccelCount(o.optInt("harsh_braking"));
        counters.setTurnCount(o.optInt("harsh_turn"));
        counters.setSpeedCount(o.optInt("phone_call"));
        counters.setPhoneCount(o.optInt("phone_usage"));
        counters.setIdleCount(o.optInt("speeding"));

        return counters;
    }
}
