/*
 * Deletes one limit attached to an item on the server and, when the reply reports success, removes
 * the matching local copy. buildUrl turns the limit type into its plural path segment. parseStatus
 * reads the reply's "status" and records the outcome in succeeded. handleResult passes on to
 * handleDeletion, which checks that field and removes destination or boundary items from the
 * database.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.Limit;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class DeleteLimitRequest extends BaseDeleteRequest<Boolean> {
    private String url = "";
    private final long itemId;
    private final Limit limit;
    /**
     * Set only by parseStatus and read by handleDeletion, so parsing must happen before handling
     * for any local removal to take place.
     */
    private boolean succeeded;

    public DeleteLimitRequest(long itemId,
                              Limit limit) {
        super(Boolean.class);
        this.itemId = itemId;
        this.limit = limit;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.limitDetailUrl(itemId, toPluralType(limit.getType()), limit.getId());
        return url;
    }

    @Override
    void configureConnection(HttpURLConnection conn) {

    }

    /**
     * Maps the two item types to their plural path names; for example "boundary_item" becomes
     * "boundary_items", while any other type, such as "daily_mileage", is used unchanged.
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
    Boolean parseStream(InputStream inputStream) throws Exception {
        return parseStatus(inputStream);
    }

    Boolean parseStatus(InputStream inputStream) throws Exception {
        String jsonString = readBody(inputStream);
        JsonPayload jsonObject = new JsonPayload(jsonString);
        String status = jsonObject.getString("status");
        // Only the exact text "success" counts; "Success" or "ok" gives false.
        succeeded = status.equals("success") ? true : false;
        return succeeded;
    }

    @Override
    protected void handleResult(Boolean result) {
        handleDeletion(result);
    }

    protected void handleDeletion(Boolean success) {
        if (succeeded) {
            // Only destination and boundary items are removed locally; other limit types match no
            // case and leave the database as it is. A destination item is removed by its id, a
            // boundary item by passing the whole object.
            switch (limit.getType()) {
                case "destination_item":
                    UBIApplication.getDatabase().removeDestinationItem(itemId, limit.getId());
                    break;
                case "boundary_item":
                    UBIApplication.getDatabase().removeBoundaryItem(itemId, (BoundaryItem) limit);
                    break;
            }
        }
    }
}
