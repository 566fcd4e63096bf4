/*
 * Sends a POST to the logout URL with an empty body and prints either the response or a fixed
 * error text to standard output. The background step calls sendRequest, and the post-execute step
 * hands its result to processResponse.
 */
package com.obromex.ubi.network;

import android.content.Context;

import com.obromex.dd.networking.ApiUrls;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPostTask extends PostRequestTask {
    public EventPostTask(Context context) {
        super(context);
    }

    @Override
    String getUrl() {
        return ApiUrls.logoutUrl();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void processResponse(JSONObject responseObject) {
        super.processResponse(responseObject);
    }

    @Override
    protected JSONObject sendRequest(String... urls) {
        return super.sendRequest(urls);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The passed objects are ignored, and sendRequest gets an empty urls array.
        return sendRequest();
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast succeeds only when doInBackground returned a JSONObject or null.
        this.processResponse((JSONObject) o);
    }


    @Override
    void writeBody(OutputStream stream) {

    }

    @Override
    protected void onFinish() {

    }

    @Override
    protected void handleResponse(JSONObject topObject) throws JSONException {
        System.out.println(topObject);
    }

    @Override
    protected void onError(String errMsg) {
        System.out.println("Error logout");
    }
}
