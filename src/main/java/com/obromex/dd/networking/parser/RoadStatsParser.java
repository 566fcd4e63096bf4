/*
 * Fills a RoadStats with five road-type figures from a JSON object, narrowing each double to
 * float.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.RoadStats;

import org.json.JSONObject;

class RoadStatsParser {

    public static RoadStats parse(JSONObject o) {
        RoadStats stats = new RoadStats();
        // optDouble returns NaN for an absent key, so a missing road type is stored as NaN, not
        // zero.
        stats.setHighway((float) o.optDouble("highway"));
        stats.setMajor((float) o.optDouble("major"));
        stats.setResidential((float) o.optDouble("residential"));
        stats.setLocal((float) o.optDouble("local"));
        stats.setMinor((float) o.optDouble("minor"));

        return stats;
    }
}
