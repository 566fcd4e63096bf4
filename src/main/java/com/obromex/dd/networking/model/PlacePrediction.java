/*
 * Parses place autocomplete predictions from a raw JSON response into objects that each hold a
 * description, a reference and a list of terms.
 */
package com.obromex.dd.networking.model;

import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePrediction {
    private String description;
    private String reference;
    private ArrayList<TextValue> terms;

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the text before the first comma: "Paris, France" gives "Paris", and a description
     * without commas is returned whole. A description made only of commas splits into an empty
     * array and throws ArrayIndexOutOfBoundsException.
     */
    public String getMainText() {
        return description.split(",")[0];
    }

    public String getReference() {
        return reference;
    }

    private void setReference(String reference) {
        this.reference = reference;
    }

    public ArrayList<TextValue> getTerms() {
        return terms;
    }

    private void setTerms(ArrayList<TextValue> terms) {
        this.terms = terms;
    }

    /**
     * A response without "predictions" gives an empty list. Each prediction needs "description",
     * "reference" and "terms"; if any is missing, JSONException is thrown and the whole list is
     * discarded. Terms keep their JSON order.
     */
    public static ArrayList<PlacePrediction> parsePredictions(String response) throws JSONException {
        JSONObject jo = new JsonPayload(response);
        ArrayList<PlacePrediction> predictions = new ArrayList<>();
        if (jo.has("predictions")) {
            JSONArray ja = jo.getJSONArray("predictions");
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jobj = ja.getJSONObject(i);
                PlacePrediction prediction = new PlacePrediction();
                prediction.setDescription(jobj.getString("description"));
                prediction.setReference(jobj.getString("reference"));
                ArrayList<TextValue> terms = new ArrayList<>();
                JSONArray ta = jobj.getJSONArray("terms");
                for (int t = 0; t < ta.length(); t++) {
                    terms.add(TextValue.fromJson(ta.getJSONObject(t)));
                }
                prediction.setTerms(terms);
                predictions.add(prediction);
            }
        }
        return predictions;
    }
}
