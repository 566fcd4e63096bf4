/*
 * Models one driving-score factor read from a JSON array. Each element of that array is an object
 * with a single key. The key becomes the factor's name, and its value object supplies the value,
 * the score impact and a list of ScoreValue entries. fromJsonArray walks the array and calls
 * fromJson for each element. getDisplayValue returns the stored value as is in metric mode and
 * converts it from kilometres to miles otherwise.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obromex.ubi.utils.UnitUtils;

public class ScoreFactor {

    /**
     * name and timestamp are transient, so serializers that honor the modifier skip them. name is
     * set from the JSON key, and timestamp only through its setter.
     */
    private transient String name;
    private float value;
    private float scoreImpact;
    private List<ScoreValue> values;
    private transient long timestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public float getDisplayValue() {
        return UnitUtils.isMetricUnits() ? value : UnitUtils.kmToMiles(value);
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getScoreImpact() {
        return scoreImpact;
    }

    public void setScoreImpact(float scoreImpact) {
        this.scoreImpact = scoreImpact;
    }

    public List<ScoreValue> getValues() {
        return values;
    }

    public void setValues(List<ScoreValue> values) {
        this.values = values;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static List<ScoreFactor> fromJsonArray(JSONArray jsonArray) {
        List<ScoreFactor> result = new ArrayList<>();
        if (jsonArray != null) {
            for (int i=0; i<jsonArray.length(); ++i) {
                // An element that is not an object, or an empty object, makes fromJson return
                // null, and that null is still added. For a non-null array, the list length
                // therefore matches the array length.
                result.add(fromJson(jsonArray.optJSONObject(i)));
            }
        }
        return result;
    }

    private static ScoreFactor fromJson(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.keys().hasNext()) {
            // Only the first key is used; any further keys in the same object are ignored.
            String name = jsonObject.keys().next();
            jsonObject = jsonObject.optJSONObject(name);
            ScoreFactor result = new ScoreFactor();
            result.setName(name);
            result.setValue((float) jsonObject.optDouble("value"));
            result.setScoreImpact((float) jsonObject.optDouble("score_impact"));
            result.setValues(ScoreValue.fromJsonArray(jsonObject.optJSONArray("values")));
            return result;
        }
        return null;
    }

}
