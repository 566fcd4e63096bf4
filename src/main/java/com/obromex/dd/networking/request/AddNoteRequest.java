/*
 * Posts a note's text for one vehicle and driver pair and turns the server's reply into an
 * AccountResponse. buildUrl fills the url field from the two ids, writeBody sends a JSON object
 * carrying the "content" key and logs it under that url, and parseStream reads the reply text and
 * parses it into a new response. writeBody logs whatever url holds at that moment, so the log
 * shows an empty address if it runs before buildUrl.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.AccountResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AddNoteRequest extends PostPathRequest<AccountResponse> {
    /**
     * Stays empty until buildUrl runs; the request reads it back only to log the body next to its
     * address.
     */
    private String url = "";
    private final long vehicleId;
    private final long driverId;
    private final String content;

    public AddNoteRequest(long vehicleId, long driverId, String content) {
        super(AccountResponse.class);
        this.vehicleId = vehicleId;
        this.driverId = driverId;
        this.content = content;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.tripNoteUrl(vehicleId, driverId);
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            JSONObject params = new JsonPayload();
            params.put("content", content);

            Logger.log(url, params);
            // The JSON text is written as UTF-8 bytes.
            data.write(params.toString().getBytes("UTF-8"));
            // Flush before close so every buffered byte reaches the connection's stream.
            data.flush();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    AccountResponse parseStream(InputStream inputStream) throws Exception {
        return parseNote(inputStream);
    }

    /**
     * Builds a fresh AccountResponse for each reply and fills it from the raw text; nothing is
     * written to the local database here.
     */
    AccountResponse parseNote(InputStream inputStream) throws Exception {
        String jsonString = readText(inputStream);
        AccountResponse accountResponse = new AccountResponse();
        accountResponse.parse(jsonString);
        return accountResponse;
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }
}
