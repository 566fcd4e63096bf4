/*
 * Parses trip categories from JSON replies, either one at a time or from the "trip_categories"
 * array. Each color string becomes an Android color int, or -1 when it cannot be parsed.
 * Categories sort by name ignoring case, with "Untagged" placed first. compareTo casts its
 * argument and delegates to compareWith. getStatus reads only the reply's "status" string.
 */
package com.obromex.dd.networking.model;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obromex.dd.networking.JsonPayload;

public class TripCategory implements Comparable {
    private String name = null;
    private int id;
    private Integer color;
    private boolean protectedFlag;


    @Override
    public int compareTo(Object o) {
        return compareWith((TripCategory)o);
    }

    public TripCategory() {
    }

    public TripCategory(int id, String name, int color, boolean isProtected) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.protectedFlag = isProtected;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getColor() {
        return color;
    }

    public static ArrayList<TripCategory> parseList(String json) throws JSONException {
        ArrayList<TripCategory> list = new ArrayList<>();
        JsonPayload payload = new JsonPayload(json);
        JSONArray array = payload.optJSONArray("trip_categories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject and getString("name") throw JSONException for a missing or wrongly
                // typed entry. That exception ends the whole parse instead of skipping the one
                // category.
                JSONObject categoryObject = array.getJSONObject(i);
                int color = -1;
                try {
                    // Color.parseColor accepts forms such as "#RRGGBB" and throws
                    // IllegalArgumentException for anything else. A missing "color" key raises
                    // JSONException instead. Both cases leave color at -1.
                    color = Color.parseColor(categoryObject.getString("color"));
                } catch (IllegalArgumentException | JSONException e) {
                    // an unparsable color keeps the default
                }
                list.add(new TripCategory((int)categoryObject.optLong("id"),
                        categoryObject.getString("name"),
                        color,
                        categoryObject.optBoolean("protected")));
            }
        }
        return list;
    }

    public static TripCategory parse(String param) throws JSONException {
        JsonPayload payload = new JsonPayload(param);
        // Without a "color" key, an empty category is returned with a null name, a null color and
        // id 0.
        if (payload.has("color")) {
            int color = -1;
            try {
                color = Color.parseColor(payload.optString("color"));
            } catch (IllegalArgumentException e) {
                // an unparsable color keeps the default
            }
            return new TripCategory((int)payload.optLong("id"),
                    payload.getString("name"),
                    color,
                    payload.optBoolean("protected"));
        } else {
            return new TripCategory();
        }
    }

    public static String getStatus(String json) throws JSONException {
        JsonPayload response = new JsonPayload(json);
        return (response.optString("status"));
    }

    public int compareWith(TripCategory tripCategory) {
        // Names must be non-null. Example: comparing "bus" with "Auto" compares "bus" to "auto",
        // which gives a positive number and places Auto first.
        if (tripCategory.getName().equals("Untagged")) {
            return -1;
        } else if (this.getName().equals("Untagged")){
            return 1;
        } else {
            return this.getName().toLowerCase().compareTo(tripCategory.getName().toLowerCase());
        }
    }
}
