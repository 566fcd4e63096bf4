/*
 * Holds a driver's ranking and score summary: rank, driver count, overall score, total score
 * values, score factors and last week's distance. parse builds it from a JSON object, and the
 * public setters also let it be filled directly.
 */
package com.obromex.dd.networking.model;

import com.obromex.ubi.utils.UnitUtils;

import java.util.List;

import org.json.JSONObject;

public class DriverScore {
    private int drivingRank;
    private int driversCount;
    private List<ScoreValue> totalScores;
    private List<ScoreFactor> components;
    private int scoresCount;
    private float overallScore;
    private float lastWeekDistance;

    public int getDrivingRank() {
        return drivingRank;
    }

    public void setDrivingRank(int drivingRank) {
        this.drivingRank = drivingRank;
    }

    public int getDriversCount() {
        return driversCount;
    }

    public void setDriversCount(int driversCount) {
        this.driversCount = driversCount;
    }

    public List<ScoreValue> getTotalScores() {
        return totalScores;
    }

    public void setTotalScores(List<ScoreValue> totalScores) {
        this.totalScores = totalScores;
    }

    public int getScoresCount() {
        return scoresCount;
    }

    public void setScoresCount(int scoresCount) {
        this.scoresCount = scoresCount;
    }

    /**
     * Returns true when every total score compares equal to 0f, and also when the list is empty.
     * Float.compare treats -0.0f and NaN as different from 0f, so either value makes the result
     * false. totalScores must be set before this is called.
     */
    public boolean hasZeroScores() {
        for (ScoreValue scoreValue : totalScores) {
            if (Float.compare(scoreValue.getValue(), 0f) != 0) {
                return false;
            }
        }
        return true;
    }

    public List<ScoreFactor> getComponents() {
        return components;
    }

    public void setComponents(List<ScoreFactor> components) {
        this.components = components;
    }

    public float getOverallScore() {
        return overallScore;
    }

    public void setOverallScore(float overallScore) {
        this.overallScore = overallScore;
    }

    public float getLastWeekDistance() {
        return lastWeekDistance;
    }

    /**
     * Unless metric units are selected, the stored distance goes through UnitUtils.kmToMiles; with
     * metric units it is returned unchanged.
     */
    public float getLastWeekDistanceInUserUnits() {
        if (!UnitUtils.isMetricUnits()) {
            return UnitUtils.kmToMiles(lastWeekDistance);
        } else {
            return lastWeekDistance;
        }
    }

    public void setLastWeekDistance(float lastWeekDistance) {
        this.lastWeekDistance = lastWeekDistance;
    }

    public static DriverScore parse(JSONObject jo) {
        // A null object, or one with fewer than two keys, yields null. A reply such as
        // {"error":"x"} therefore does not become a score object.
        if (jo != null && jo.length() > 1) {
            DriverScore ds = new DriverScore();
            // Missing numeric keys fall back to the org.json defaults: 0 for optInt and NaN for
            // optDouble. NaN stays NaN after the cast to float.
            ds.setDrivingRank(jo.optInt("driving_rank"));
            ds.setDriversCount(jo.optInt("drivers_count"));
            ds.setOverallScore((float) jo.optDouble("overall_score"));
            ds.setScoresCount(jo.optInt("scores_count"));
            ds.setLastWeekDistance((float) jo.optDouble("last_week_distance_driven"));
            ds.setTotalScores(ScoreValue.fromJsonArray(jo.optJSONArray("total_score")));
            ds.setComponents(ScoreFactor.fromJsonArray(jo.optJSONArray("components")));
            return ds;
        }
        return null;
    }
}
