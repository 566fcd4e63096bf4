/*
 * Holds a Note parsed straight from the raw body text by Note.parse.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Note;

public class AccountResponse extends BaseResponse {

    private Note account;

    public void parse(String json) throws Exception {
        this.account = Note.parse(json);
    }

    public Note getAccount() {
        return account;
    }
}
