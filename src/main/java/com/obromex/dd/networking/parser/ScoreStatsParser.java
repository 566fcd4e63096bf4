/*
 * Reads a scoring block of an integer value plus weight, score and score impact into a
 * ScoreThresholds, narrowing the three doubles to float.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.model.ScoreThresholds;

import org.json.JSONObject;

class ScoreStatsParser {

    public static ScoreThresholds parse(JSONObject o) {
        ScoreThresholds thresholds = new ScoreThresholds();
        // optInt stores 0 and optDouble NaN for an absent key.
        thresholds.setId(o.optInt("value"));
        thresholds.setLowThreshold((float) o.optDouble("weight"));
        thresholds.setMidThreshold((float) o.optDouble("score"));
        thresholds.setHighThreshold((float) o.optDouble("score_impact"));

        return thresholds;
    }
}
