/*
 * Registers a new account from contact details and a password and returns the reply as a
 * TextResponse. writeBody nests the details under account.primary_owner and marks the terms as
 * accepted and the account as self registered. It then logs a copy with the password fields
 * removed and sends the full body. parseRegistration turns the reply text into a TextResponse.
 * onSuccess passes it to handleRegistration, which does nothing in this class.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.TextResponse;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RegisterAccountRequest extends PostPathRequest<TextResponse> {
    private String url = "";
    private final String email;
    private final String phone;
    private final String firstName;
    private final String lastName;
    private final String password;

    public RegisterAccountRequest(String email, String phone, String firstName, String lastName, String password) {
        super(TextResponse.class);
        this.email = email;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
    }

    @Override
    String buildUrl() {
        url = ApiUrls.accountsUrl();
        return url;
    }

    @Override
    void writeBody(OutputStream outputStream) {
        try {
            DataOutputStream data = new DataOutputStream(outputStream);
            JSONObject params = new JsonPayload();
            JSONObject ownerParams = new JsonPayload();
            JSONObject primaryOwnerParams = new JsonPayload();

            // Each detail is added only when it is non-empty, so a null or "" value leaves its key
            // out instead of sending an empty string.
            if (!TextUtils.isEmpty(email)) {
                primaryOwnerParams.put("email", email);
            }
            if (!TextUtils.isEmpty(phone)) {
                primaryOwnerParams.put("phone", phone);
            }
            if (!TextUtils.isEmpty(firstName)) {
                primaryOwnerParams.put("first_name", firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                primaryOwnerParams.put("last_name", lastName);
            }
            if (!TextUtils.isEmpty(password)) {
                primaryOwnerParams.put("password", password);
            }
            // The confirmation is filled from the same password, so whenever one is sent both
            // fields hold the same value.
            if (!TextUtils.isEmpty(password)) {
                primaryOwnerParams.put("password_confirmation", password);
            }

            // Resulting shape: {"account":{"primary_owner":{..., "tos_accepted":true},
            // "self_registered":true}}; both flags are sent whatever the inputs are.
            primaryOwnerParams.put("tos_accepted", true);
            ownerParams.put("primary_owner", primaryOwnerParams);
            ownerParams.put("self_registered", true);

            params.put("account", ownerParams);

            // The logged copy is parsed again from the JSON text, so removing the password keys
            // from it leaves params, and the bytes sent below, unchanged.
            JSONObject logged = new JSONObject(params.toString());
            JSONObject loggedOwner = logged.getJSONObject("account").getJSONObject("primary_owner");
            loggedOwner.remove("password");
            loggedOwner.remove("password_confirmation");
            Logger.log(url, logged);

            // The body is written as UTF-8 so names containing non-ASCII characters are kept.
            data.write(params.toString().getBytes("UTF-8"));
            data.flush();
            data.close();
        } catch (Exception e) {
        }
    }

    @Override
    TextResponse parseStream(InputStream inputStream) throws Exception {
        return parseRegistration(inputStream);
    }

    /**
     * Reads the whole reply as text and parses it into a new TextResponse.
     */
    TextResponse parseRegistration(InputStream inputStream) throws Exception {
        String text = readText(inputStream);
        TextResponse textResponse = new TextResponse();
        textResponse.parse(text);
        return textResponse;
    }

    @Override
    protected void onSuccess(TextResponse result) {
        handleRegistration(result);
    }

    /**
     * Empty in this class, so the parsed reply goes no further unless a subclass overrides this
     * method.
     */
    protected void handleRegistration(TextResponse textResponse) {

    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }
}
