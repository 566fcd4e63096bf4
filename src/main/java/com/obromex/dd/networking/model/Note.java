/*
 * Turns a JSON string into an immutable note holding an id, its text content and an update stamp.
 * A null string yields a null note instead of a parsed one.
 */
package com.obromex.dd.networking.model;

import org.json.JSONException;

import com.obromex.dd.networking.JsonPayload;

public class Note {
    private final long id;
    private final String content;
    /**
     * Kept as the raw "updated_at" string, with no date parsing.
     */
    private final String updatedAt;

    private Note(long id, String content, String updatedAt) {
        this.id = id;
        this.content = content;
        this.updatedAt = updatedAt;
    }

    public static Note parse(String param) throws JSONException {
        if (param != null) {
            JsonPayload payload = new JsonPayload(param);
            return new Note(payload.optLong("id"), payload.optString("content"), payload.optString("updated_at"));
        } else {
            return null;
        }
    }

    public String getContent() {
        return content;
    }
}
