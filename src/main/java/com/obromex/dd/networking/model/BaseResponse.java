/*
 * Parses a JSON reply body and keeps its status code and one message. The message comes from the
 * first of "error", "errors", "message" and "error_message" present, and stays an empty string
 * when none is; a JSONException from building the payload propagates to the caller.
 */
package com.obromex.dd.networking.model;

import com.obromex.dd.networking.JsonPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {
    private String message = "";
    private int statusCode;

    public String getMessage() {
        return message;
    }

    public void parseResponse(String body, int statusCode) throws JSONException {
        this.statusCode = statusCode;
        JSONObject jobj = new JsonPayload(body);
        if (jobj.has("error")){
            message = jobj.optString("error");
        } else if (jobj.has("errors")){
            JSONArray errors = jobj.optJSONArray("errors");
            // Each element overwrites the message, so [{"message":"a"},{"message":"b"}] leaves
            // "b"; an element that is not an object throws JSONException.
            for (int i = 0; i < errors.length(); i++)
                message = errors.getJSONObject(i).optString("message");
        } else if (jobj.has("message")){
            message = jobj.optString("message");
        } else if (jobj.has("error_message")){
            message = jobj.optString("error_message");
        }
    }

}
