/*
 * Sends a POST whose JSON body holds only the login value, for example {"login":"x"}, to the
 * address from ApiUrls.forgotPasswordUrl, and reads the reply into a MessageResponse. buildUrl()
 * saves the address in a field that writeBody() later logs with the payload. The logged URL is
 * therefore only filled in when buildUrl has run before writeBody.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.MessageResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LoginRequest2 extends PostPathRequest {
    private String url = "";
    private final String login;

    public LoginRequest2(String login) {
        super(MessageResponse.class);
        this.login = login;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.forgotPasswordUrl();
        return url;
    }

    @Override
    void configureConnection(HttpURLConnection request) {

    }

    @Override
    void writeBody(OutputStream stream) {
        try {
            // The JSON text is written as UTF-8 bytes. Closing the DataOutputStream also closes
            // the stream the parent passed in, so nothing more can be written to it after this
            // method.
            DataOutputStream wr = new DataOutputStream(stream);
            JSONObject payload = new JsonPayload();
            payload.put("login", login);
            Logger.log(url, payload);
            wr.write(payload.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return readLogin(stream);
    }

    /**
     * Reads the whole body as text and hands it to a new MessageResponse to parse.
     */
    MessageResponse readLogin(InputStream is) throws Exception {
        String json = readText(is);
        MessageResponse responseWrapper = new MessageResponse();
        responseWrapper.parse(json);
        return responseWrapper;
    }
}
