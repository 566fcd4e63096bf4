/*
 * Posts a list of device orders for one account as JSON to ApiUrls.ordersUrl() and reads the reply
 * into an ErrorAwareTextResponse. buildUrl stores the URL in body. writeBody then passes body to
 * Logger.logJson together with the payload, so the log label is empty if writeBody runs before
 * buildUrl.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.DeviceOrder;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.ErrorAwareTextResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceOrderRequest extends PostPathRequest {
    private final List<DeviceOrder> orders;
    private final long accountId;
    private String body = "";

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    public DeviceOrderRequest(List<DeviceOrder> orders, long accountId) {
        super(ErrorAwareTextResponse.class);
        this.orders = orders;
        this.accountId = accountId;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        // Any exception while building or writing the payload is caught and dropped, so this
        // method reports no failure to its caller.
        try {
            DataOutputStream os = new DataOutputStream(outputStream);
            JsonPayload orderPayload = new JsonPayload();

            JSONArray orderItems = new JSONArray();
            // Each order is converted by DeviceOrder.toJsonPayload in list order. An empty list
            // still yields an empty order_items array.
            for (DeviceOrder order : orders) {
                orderItems.put(DeviceOrder.toJsonPayload(order));
            }
            orderPayload.put("order_items", orderItems);

            JSONObject accountJson = new JSONObject();
            accountJson.put("id", accountId);
            orderPayload.put("account", accountJson);

            // The final document has the shape {"order": {"order_items": [...], "account": {"id":
            // accountId}}}.
            JSONObject mainObject = new JSONObject();
            mainObject.put("order", orderPayload);

            Logger.logJson(body, mainObject);

            // writeBytes keeps only the low eight bits of each char, writing one byte per
            // character. The stream is flushed and then closed here.
            os.writeBytes(mainObject.toString());
            os.flush();
            os.close();

        } catch (Exception ignored) {
        }
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }

    @Override
    String buildUrl() {
        body = ApiUrls.ordersUrl();
        return body;
    }

    /**
     * Reads the full reply as text and lets ErrorAwareTextResponse.parse interpret it.
     */
    ErrorAwareTextResponse parseResponse(InputStream inputStream) throws Exception {
        String result = readText(inputStream);
        ErrorAwareTextResponse res = new ErrorAwareTextResponse();
        res.parse(result);
        return res;
    }
}
