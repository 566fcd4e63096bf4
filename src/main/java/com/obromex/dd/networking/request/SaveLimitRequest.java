/*
 * Updates one limit of an item with a PUT and, when the reply carries no error message, stores the
 * limit locally. prepare builds the address from the item id, the plural limit type and the limit
 * id. writeBody sends the JSON that Limit.toJsonOf produces, and parseLimitResponse fills a
 * LimitResponse from the reply. handleResponse saves the limit object held by this request through
 * the database call that matches its type.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.ConstantMaxSpeed;
import com.obromex.dd.networking.model.DailyMileage;
import com.obromex.dd.networking.model.DestinationItem;
import com.obromex.dd.networking.model.DrivingTime;
import com.obromex.dd.networking.model.Limit;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.ubi.utils.Logger;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaveLimitRequest extends PutRequest<LimitResponse> {
    private String url = "";
    private final long itemId;
    /**
     * Its getType string decides both the address segment and which database call handleResponse
     * makes. The object must be the subclass that type names, or the casts there throw
     * ClassCastException.
     */
    private final Limit limit;

    public SaveLimitRequest(long itemId, Limit limit) {
        super(LimitResponse.class);
        this.itemId = itemId;
        this.limit = limit;
    }

    @Override
    String prepare() {
        url = ApiUrls.limitDetailUrl(itemId, toPluralType(limit.getType()), limit.getId());
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            // This class adds no fields of its own; the whole body comes from Limit.toJsonOf.
            JSONObject params = Limit.toJsonOf(limit);
            String jsonString = params.toString();

            Logger.log(url, params);

            // Write it
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(data, "UTF-8"));
            writer.write(jsonString);

            // Closing the writer flushes the buffered UTF-8 text to the connection; without it the
            // JSON would not be sent.
            writer.close();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    LimitResponse parseStream(InputStream inputStream) throws Exception {
        return parseLimitResponse(inputStream);
    }

    LimitResponse parseLimitResponse(InputStream inputStream) throws Exception {
        String jsonString = readBody(inputStream);
        LimitResponse limitResponse = new LimitResponse();
        limitResponse.parse(jsonString);
        return limitResponse;
    }

    /**
     * Same mapping as in DeleteLimitRequest: "destination_item" becomes "destination_items", and
     * types such as "driving_time" pass through unchanged.
     */
    private String toPluralType(String type) {
        switch (type) {
            case "boundary_item":
                return "boundary_items";
            case "destination_item":
                return "destination_items";
            default:
                return type;
        }
    }

    @Override
    protected void handleResult(LimitResponse result) {
        handleResponse(result);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a reply with no error text at all counts as
     * success. What gets stored is this request's limit, not data from the reply; for example a
     * "driving_time" limit goes to saveDrivingTime exactly as it was sent. A type outside the five
     * cases matches nothing and nothing is saved.
     */
    protected void handleResponse(LimitResponse response) {
        if(TextUtils.isEmpty(response.getModel().getErrorMessage())) {
            switch (limit.getType()) {
                case "destination_item":
                    UBIApplication.getDatabase().saveDestinationItem(itemId, (DestinationItem) limit);
                    break;
                case "boundary_item":
                    UBIApplication.getDatabase().saveBoundaryItem(itemId, (BoundaryItem) limit);
                    break;
                case "driving_time":
                    UBIApplication.getDatabase().saveDrivingTime((DrivingTime) limit);
                    break;
                case "constant_max_speed":
                    UBIApplication.getDatabase().saveConstantMaxSpeed((ConstantMaxSpeed) limit);
                    break;
                case "daily_mileage":
                    UBIApplication.getDatabase().saveDailyMileage((DailyMileage) limit);
                    break;
            }
        }
    }

    @Override
    void configureConnection(HttpURLConnection conn) {
    }
}
