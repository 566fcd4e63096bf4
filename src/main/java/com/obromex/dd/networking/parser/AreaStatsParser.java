/*
 * Maps a JSON object's urban, suburban and rural shares onto an AreaStats, reading each as a
 * double and narrowing it to float.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.AreaStats;

import org.json.JSONObject;

class AreaStatsParser {

    public static AreaStats parse(JSONObject o) {
        AreaStats stats = new AreaStats();
        // An absent or non-numeric key gives NaN, and the float cast keeps it as NaN.
        stats.setUrban((float) o.optDouble("urban"));
        stats.setSuburban((float) o.optDouble("suburban"));
        stats.setRural((float) o.optDouble("rural"));

        return stats;
    }
}
