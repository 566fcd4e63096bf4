/*
 * Builds typed text blocks from a JSON array of objects with string "type" and "body" fields,
 * keeping array order.
 */
package com.obromex.dd.networking.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentBlock {
    private final String type;
    private final String body;

    public ContentBlock(String type, String body) {
        this.type = type;
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public static ArrayList<ContentBlock> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<ContentBlock> contentBlocks = new ArrayList<>();
        // Uses the throwing getters, so an element that is not an object, or lacks "type" or
        // "body", aborts the whole array with JSONException and no partial list is returned.
        for (int i = 0; i < jsonArray.length(); i++) {
            contentBlocks.add(fromJson(jsonArray.getJSONObject(i)));
        }
        return contentBlocks;
    }

    private static ContentBlock fromJson(JSONObject jsonObject) throws JSONException {
        return new ContentBlock(
                jsonObject.getString("type"),
                jsonObject.getString("body")
        );
    }
}
