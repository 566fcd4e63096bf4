package com.obromex.dd.networking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object: the body the requests send and the parsed body of the server's replies.
 */
public class JsonPayload extends JSONObject {

    /**
     * An empty object, for building a request body.
     */
    public JsonPayload() {
    }

    /** Parses a reply body; throws JSONException when it is not a JSON object. */
    public JsonPayload(String json) throws JSONException {
        super(json);
    }
}
