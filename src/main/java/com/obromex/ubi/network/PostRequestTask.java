/*
 * Builds a POST connection like the GET variant, then enables output, adds a no-cache header and
 * writes the subclass's body before returning.
 */
package com.obromex.ubi.network;

import android.content.Context;

import com.obromex.ubi.utils.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class PostRequestTask extends BaseUbiTask {

    PostRequestTask(Context context) {
        super(context);
    }

    abstract String getUrl();

    abstract void writeBody(OutputStream stream);

    @Override
    HttpURLConnection openConnection() throws Exception {
        URL url = new URL(getUrl());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("POST");
        conn.addRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("charset", "utf-8");

        // Output must be enabled before getOutputStream, or that call throws ProtocolException.
        conn.setDoOutput(true);
        conn.addRequestProperty("Cache-Control", "no-cache");
        // getOutputStream connects the request, so every header has to be added above this line.
        // Adding one afterwards throws IllegalStateException.
        writeBody(conn.getOutputStream());
        Logger.log("SEND EVENT composeBody: " + conn);
        return conn;
    }
}
