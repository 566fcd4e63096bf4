/*
 * Sends a DELETE for one item id, building the address with ApiUrls.userUrl, and returns the raw
 * reply text without parsing it. handleResult forwards that text to handleText, which does nothing
 * in this class.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class DeleteItemRequest extends BaseDeleteRequest<String> {
    private String url = "";
    private final long itemId;

    public DeleteItemRequest(long itemId) {
        super(String.class);
        this.itemId = itemId;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.userUrl(itemId);
        return url;
    }

    @Override
    void configureConnection(HttpURLConnection conn) {

    }

    @Override
    String parseStream(InputStream inputStream) throws Exception {
        return parseText(inputStream);
    }

    /**
     * No parsing happens: the body is returned exactly as readBody gives it.
     */
    String parseText(InputStream inputStream) throws Exception {
        return readBody(inputStream);
    }

    @Override
    protected void handleResult(String text) {
        handleText(text);
    }

    protected void handleText(String text) {
    }
}
