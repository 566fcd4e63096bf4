package com.obromex.dd.networking.model;

import com.obromex.dd.networking.JsonPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current terms of service from the "tos" object of the terms reply: HTML body, version, and
 * the title as the version details.
 */
public class TermsDocument {
    private String content;
    private String version;
    private String versionDetails;

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionDetails() {
        return versionDetails;
    }

    /**
     * Returns null when the reply holds no "tos" object, so callers show their error text.
     */
    public static TermsDocument parse(String json) throws JSONException {
        // A reply that is not a JSON object throws JSONException; only a missing or non-object
        // "tos" gives null.
        JSONObject tos = new JsonPayload(json).optJSONObject("tos");
        if (tos == null) {
            return null;
        }
        TermsDocument terms = new TermsDocument();
        // Missing keys give "", so a present but empty "tos" yields a document of empty strings.
        terms.content = tos.optString("body");
        terms.version = tos.optString("version");
        terms.versionDetails = tos.optString("title");
        return terms;
    }
}
