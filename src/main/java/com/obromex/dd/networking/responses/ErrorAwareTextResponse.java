/*
 * Records error replies in its own ApiErrorResponse, which getModel2 returns. The override does
 * not call the parent, so the model from getModel() is never filled here. As in the base class,
 * status 401 throws a NetworkException.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.CodedNetworkException;
import com.obromex.dd.networking.model.ApiErrorResponse;
import com.octo.android.robospice.exception.NetworkException;

/**
 * Text response that also records errors in an ApiErrorResponse.
 */
public class ErrorAwareTextResponse extends TextResponse {

    private final ApiErrorResponse model = new ApiErrorResponse();

    public ApiErrorResponse getModel2() {
        return model;
    }

    @Override
    public void parseWithStatus(String json, int statusCode) throws NetworkException {
        if (json != null)
            model.parseResponse(json, statusCode);

        if (statusCode == 401) {
            CodedNetworkException exception = new CodedNetworkException(statusCode, json);
            throw new NetworkException(json, exception);
        }
    }
}
