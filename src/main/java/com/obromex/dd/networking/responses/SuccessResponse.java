/*
 * Sets success when the substring "success" appears anywhere in the body.
 */
package com.obromex.dd.networking.responses;

public class SuccessResponse extends BaseResponse {

    private boolean success;

    public void parse(String json) throws Exception {
        if (json.contains("success")) {
            success = true;
        } else {
            success = false;
        }
    }
}
