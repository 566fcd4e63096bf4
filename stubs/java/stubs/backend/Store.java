package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stand-in backend's state (part of the stand-in for the tenant's API server): the data
 * file's collections, held in memory. Records keep the field names the API sends; the
 * collections are arrays of objects with a numeric "id".
 */
public final class Store {

    private final JSONObject root;

    Store(JSONObject root) {
        this.root = root;
    }

    /** The tenant's settings (the data file's "tenant" object). */
    public JSONObject tenant() {
        return root.optJSONObject("tenant");
    }

    public JSONArray list(String collection) {
        JSONArray list = root.optJSONArray(collection);
        if (list == null) {
            list = new JSONArray();
            try {
                root.put(collection, list);
            } catch (JSONException ignored) {
            }
        }
        return list;
    }

    public JSONObject find(String collection, long id) {
        for (JSONObject o : all(collection)) {
            if (o.optLong("id") == id) return o;
        }
        return null;
    }

    /** The record, or a 404 failure. */
    JSONObject get(String collection, long id) throws Backend.Fail {
        JSONObject o = find(collection, id);
        if (o == null) throw new Backend.Fail(404, Backend.error("No such record in " + collection + ": " + id));
        return o;
    }

    public List<JSONObject> all(String collection) {
        JSONArray list = list(collection);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.optJSONObject(i));
        return out;
    }

    /** The records whose field holds the value. */
    public List<JSONObject> where(String collection, String field, long value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(collection)) {
            if (o.optLong(field, Long.MIN_VALUE) == value) out.add(o);
        }
        return out;
    }

    /** Adds the record with the next free id and returns it. */
    JSONObject insert(String collection, JSONObject record) throws JSONException {
        long max = 0;
        for (JSONObject o : all(collection)) max = Math.max(max, o.optLong("id"));
        record.put("id", max + 1);
        list(collection).put(record);
        return record;
    }

    boolean remove(String collection, long id) {
        JSONArray list = list(collection);
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optLong("id") == id) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Copies every field of the source onto the target (a JSON null removes the field). */
    static JSONObject merge(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (source.isNull(key)) target.remove(key);
            else target.put(key, source.get(key));
        }
        return target;
    }

    /** A copy without the given fields. */
    static JSONObject without(JSONObject o, String... fields) throws JSONException {
        JSONObject copy = new JSONObject(o.toString());
        for (String f : fields) copy.remove(f);
        return copy;
    }

    static JSONArray array(List<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a;
    }
}
