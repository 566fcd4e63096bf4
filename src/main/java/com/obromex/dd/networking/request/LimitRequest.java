/*
 * Posts one Limit as UTF-8 JSON built by Limit.toJsonOf and parses the reply into a LimitResponse.
 * buildUrl picks the endpoint from the limit's own id: without an id it uses the type collection
 * URL, and with one it uses the limit's detail URL. The chosen URL is kept in body, which
 * writeBody uses as the label when logging the JSON.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.Limit;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.ubi.utils.Logger;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LimitRequest extends PostPathRequest {
    private final long id;
    private final Limit limit;
    private String body = "";

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    public LimitRequest(long id, Limit limit) {
        super(LimitResponse.class);
        this.id = id;
        this.limit = limit;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        // Exceptions while building or writing are caught and dropped, so a failed write is not
        // reported from here.
        try {
            DataOutputStream os = new DataOutputStream(outputStream);

            JSONObject jsonObject = Limit.toJsonOf(limit);

            String params = jsonObject.toString();

            Logger.logJson(body, jsonObject);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);

            // Closing the writer flushes the buffered JSON into os before os itself is closed.
            writer.close();
            os.close();
        }
        catch (Exception ignored) {
        }
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }

    @Override
    String buildUrl() {
        // With a null or empty id, the collection URL gets the pluralized type, so boundary_item
        // becomes boundary_items. Otherwise the detail URL takes the type unchanged plus the
        // limit's id.
        if (limit.getId() == null || limit.getId().isEmpty()) {
            body = ApiUrls.limitTypeUrl(id, mapItemType(limit.getType()));
        } else {
            body = ApiUrls.limitDetailUrl(id, limit.getType(), limit.getId());
        }
        return body;
    }

    LimitResponse parseResponse(InputStream inputStream) throws Exception {
        String result = readText(inputStream);
        LimitResponse res = new LimitResponse();
        res.parse(result);
        return res;
    }

    // Collection endpoints use the plural form of the item type
    private String mapItemType(String entityType) {
        // Any type other than the two listed is returned unchanged. entityType must be non-null,
        // because a switch on a null String throws NullPointerException.
        String result = entityType;
        switch (entityType) {
            case "boundary_item":
                result = "boundary_items";
                break;
            case "destination_item":
                result = "destination_items";
                break;
        }
        return result;
    }
}
