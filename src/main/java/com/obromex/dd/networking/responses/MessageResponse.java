/*
 * Keeps the "message" field of a JSON response, read with optString so a missing key does not
 * throw.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;

public class MessageResponse extends BaseResponse {

    private String message;

    @Override
    public void parse(String response) throws Exception {
        JsonPayload jsonPayload = new JsonPayload(response);
        message = jsonPayload.optString("message");
    }

    public String getMessage() {
        return message;
    }
}
