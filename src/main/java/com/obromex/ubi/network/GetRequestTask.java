/*
 * Opens a GET connection to the subclass's URL with a five-second connect timeout and JSON
 * headers. Callers receive it unconnected.
 */
package com.obromex.ubi.network;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class GetRequestTask extends BaseUbiTask {

    GetRequestTask(Context context) {
        super(context);
    }

    abstract String getUrl();

    @Override
    HttpURLConnection openConnection() throws Exception {
        URL url = new URL(getUrl());
        // The cast throws ClassCastException if getUrl returns a plain http URL.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("charset", "utf-8");
        return conn;
    }
}
