/*
 * Parses the response body with LoginSpecResponse.fromJson and keeps the result; getLoginSpec
 * returns null until parse has run.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.LoginSpecResponse;

public class LoginSpecResult extends BaseResponse {

    private LoginSpecResponse loginSpec;

    @Override
    public void parse(String response) throws Exception {
        loginSpec = LoginSpecResponse.fromJson(response);
    }

    public LoginSpecResponse getLoginSpec() {
        return loginSpec;
    }
}
