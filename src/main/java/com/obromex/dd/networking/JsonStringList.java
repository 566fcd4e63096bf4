package com.obromex.dd.networking;

import org.json.JSONArray;

import java.util.Collection;

/**
 * A JSON array built from a list of strings (weekdays and the like) or copied from a parsed array.
 */
public class JsonStringList extends JSONArray {

    public JsonStringList(Collection<String> strings) {
        // The strings keep the collection's iteration order.
        super(strings);
    }

    /** Copies the elements of the array; a missing (null) array gives an empty list. */
    public JsonStringList(JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Elements are copied as stored, without converting them to strings.
                put(array.opt(i));
            }
        }
    }
}
