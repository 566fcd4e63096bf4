/*
 * Stores text through a setter only. It has no getter and no parse override.
 */
package com.obromex.dd.networking.responses;

public class ResponseWithText extends BaseResponse {
    private String text;

    public void setText(String text) throws Exception {
        this.text = text;
    }
}
