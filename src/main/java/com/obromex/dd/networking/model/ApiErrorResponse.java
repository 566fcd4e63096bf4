/*
 * Turns an error reply body into either one message or a list of field errors. parseResponse first
 * tries the body as JSON: a body that fails becomes the plain message, an object with an "errors"
 * key fills fieldErrors, and any other object gives its "message" value. getErrorMessage prefers
 * that single message and joins the field-error messages only when none was set. This override
 * does not call the base parse, so results are read through getErrorMessage and getFieldErrors
 * rather than getMessage.
 */
package com.obromex.dd.networking.model;

import com.obromex.dd.networking.JsonPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiErrorResponse extends BaseResponse {

    private JSONArray errors;
    private String message2;
    private int statusCode2;

    /**
     * Appended to by parseResponse and never cleared, so parsing twice into one instance keeps the
     * earlier entries.
     */
    ArrayList<FieldError> fieldErrors = new ArrayList<>();

    public class FieldError {
        private String message;
        private String value;
        private String field;

        public FieldError(String message, String value, String field) {
            this.message = message;
            this.value = value;
            this.field = field;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public void parseResponse(String body, int statusCode) {
        statusCode2 = statusCode;
        JSONObject jobj = null;
        try {
            jobj = new JsonPayload(body);
        } catch (JSONException ex) {
            // A body that is not JSON is kept as the message
            message2 = body;
        }
        if (jobj != null) {
            if (jobj.has("errors")) {
                errors = jobj.optJSONArray("errors");

                // Elements that are not JSON objects are kept as the message of a field error.
                for (int i = 0; i < errors.length(); i++)
                    try {
                        Object item = errors.get(i);
                        if (!(item instanceof JSONObject)) {
                            fieldErrors.add(new FieldError(String.valueOf(item), "", ""));
                            continue;
                        }
                        JSONObject fieldJSon = (JSONObject) item;
                        // optString turns each missing key into an empty string, so
                        // {"message":"bad"} gives a field error with an empty value and field.
                        FieldError fieldError = new FieldError(fieldJSon.optString("message"), fieldJSon.optString("value"), fieldJSon.optString("field"));
                        fieldErrors.add(fieldError);
                    } catch (JSONException ex3) {
                        ex3.printStackTrace();
                    }
            } else {
                message2 = jobj.optString("message");
            }
        }
    }

    /**
     * The error reply's message, or its field errors' messages one per line; null when no error
     * reply was parsed.
     */
    public String getErrorMessage() {
        // With no single message the field messages are joined: "a" and "b" give "a\nb". An empty
        // "errors" array leaves both sources empty, so null is returned.
        if (message2 == null && !fieldErrors.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (FieldError fieldError : fieldErrors)
                text.append(text.length() > 0 ? "\n" : "").append(fieldError.message);
            return text.toString();
        }
        return message2;
    }

    public ArrayList<FieldError> getFieldErrors() {
        return fieldErrors;
    }
}
