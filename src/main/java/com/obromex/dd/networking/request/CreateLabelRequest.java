/*
 * Creates a trip label with a name and colour on the server and saves the label from the reply
 * into the local database. buildUrl stores the trip categories address, and writeBody posts the
 * name and colour as UTF-8 JSON. parseLabel reads the reply into a TripCategoriesResponse.
 * onSuccess hands that response to handleLabel, which saves its single item.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CreateLabelRequest extends PostPathRequest<TripCategoriesResponse> {
    private String url = "";
    private final String name;
    private final String color;

    public CreateLabelRequest(String name, String color) {
        super(TripCategoriesResponse.class);
        this.name = name;
        this.color = color;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.tripCategoriesUrl();
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            JSONObject params = new JsonPayload();
            params.put("name", name);
            params.put("color", color);

            Logger.log(url, params);
            // The body is encoded as UTF-8, so a label name with non-ASCII text is sent intact.
            data.write(params.toString().getBytes(StandardCharsets.UTF_8));
            data.flush();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    TripCategoriesResponse parseStream(InputStream inputStream) throws Exception {
        return parseLabel(inputStream);
    }

    /**
     * A new response object is made for each reply and filled from the full reply text.
     */
    TripCategoriesResponse parseLabel(InputStream inputStream) throws Exception {
        String jsonString = readText(inputStream);
        TripCategoriesResponse labelResponse = new TripCategoriesResponse();
        labelResponse.parse(jsonString);
        return labelResponse;
    }

    @Override
    protected void onSuccess(TripCategoriesResponse result) {
        handleLabel(result);
    }

    /**
     * Saves what getSingleItem returns from the reply, so the stored label is the server's copy
     * rather than the name and colour held in this request.
     */
    protected void handleLabel(TripCategoriesResponse labelResponse) {
        UBIApplication.getDatabase().saveLabel(labelResponse.getSingleItem());
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }
}
