/*
 * Deletes one trip label on the server and then drops it from the local database. buildUrl builds
 * the address from the label id, and parseLabel reads the reply into a TripCategoriesResponse.
 * onSuccess then calls handleLabel, which removes the label locally by that same id.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.TripCategoriesResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class DeleteLabelRequest extends BaseDeleteEntityRequest<TripCategoriesResponse> {
    private String url = "";
    /**
     * Used both for the address and for the local removal, so the two always refer to the same
     * label.
     */
    private final int labelId;

    public DeleteLabelRequest(int labelId) {
        super(TripCategoriesResponse.class);
        this.labelId = labelId;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.tripCategoryUrl(labelId);
        return url;
    }

    @Override
    void configureConnection(HttpURLConnection conn) {

    }

    @Override
    TripCategoriesResponse parseStream(InputStream inputStream) throws Exception {
        return parseLabel(inputStream);
    }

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
     * The parsed reply's content is not read; removal uses the labelId this request was built
     * with.
     */
    protected void handleLabel(TripCategoriesResponse labelResponse) {
        UBIApplication.getDatabase().removeLabel(labelId);
    }
}
