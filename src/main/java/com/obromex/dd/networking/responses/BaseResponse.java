/*
 * Common base for parsed replies. It records error bodies in an ApiErrorResponse model, and
 * subclasses override parse to read successful bodies.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.CodedNetworkException;
import com.obromex.dd.networking.model.ApiErrorResponse;
import com.octo.android.robospice.exception.NetworkException;

import org.json.JSONException;

public abstract class BaseResponse {

    private final ApiErrorResponse model = new ApiErrorResponse();

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    BaseResponse() { }

    /**
     * A null body is not recorded, but the 401 check still runs. Status 401 always throws a
     * NetworkException that wraps a CodedNetworkException carrying the code and body.
     */
    public void parseWithStatus(String json, int statusCode) throws NetworkException, JSONException {
        if (json != null)
            model.parseResponse(json, statusCode);

        if (statusCode == 401) {
            CodedNetworkException exception = new CodedNetworkException(statusCode, json);
            throw new NetworkException(json, exception);
        }
    }

    /**
     * Reads a 2xx body; each response reads its own keys.
     */
    public void parse(String response) throws Exception {
    }

    public ApiErrorResponse getModel() {
        return model;
    }
}
