/*
 * Hands the raw body text to ServerCheckSpecResponse.parse and keeps the result.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.ServerCheckSpecResponse;

public class ServerCheckResponse extends BaseResponse {

    private ServerCheckSpecResponse serverCheck;

    public void parse(String json) throws Exception {
        this.serverCheck = ServerCheckSpecResponse.parse(json);
    }

    public ServerCheckSpecResponse getServerCheck() {
        return serverCheck;
    }
}
