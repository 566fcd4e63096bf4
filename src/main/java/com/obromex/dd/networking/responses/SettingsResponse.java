/*
 * Builds a TermsDocument from the raw body text with TermsDocument.parse.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.TermsDocument;

public class SettingsResponse extends BaseResponse {

    private TermsDocument settings;

    public void parse(String json) throws Exception {
        settings = TermsDocument.parse(json);
    }

    public TermsDocument getSettings() {
        return settings;
    }
}
