/*
 * Wraps one string read from a JSON object's "value" key. The setter is private, so fromJson is
 * the only way to fill it.
 */
package com.obromex.dd.networking.model;

import org.json.JSONObject;

public class TextValue {

    private String value;

    public String getValue() {
        return value;
    }

    private void setValue(String value) {
        this.value = value;
    }

    public static TextValue fromJson(JSONObject jsonObject) {
        TextValue result = new TextValue();
        result.setValue(jsonObject.optString("value"));
        return result;
    }
}
