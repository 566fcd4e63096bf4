/*
 * Wraps the body in a JsonPayload and builds AccountSettings from it with
 * AccountSettings.fromJson.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.AccountSettings;

public class CustomerResponse extends BaseResponse {

    private AccountSettings customer;

    public void parse(String json) throws Exception {
        customer = AccountSettings.fromJson(new JsonPayload(json));
    }

    public AccountSettings getCustomer() {
        return customer;
    }
}
