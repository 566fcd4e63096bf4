/*
 * Base for plain GET requests that run directly on NetworkRequest. buildConnection opens an HTTPS
 * connection from requestUrl() and lets the subclass adjust it. It then sets a 15 second connect
 * timeout, the GET method and JSON headers, and unlike HttpsGetRequest it adds no Locale header.
 */
package com.obromex.dd.networking.request;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class TextRequest<T> extends NetworkRequest<T> {

    TextRequest(Class<T> clazz) {
        super(clazz);
    }

    @Override
    HttpURLConnection openConnection() throws Exception {
        return buildConnection();
    }

    HttpsURLConnection buildConnection() throws Exception {
        final URL url = new URL(requestUrl());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        configure(conn);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("charset", "utf-8");
        return conn;
    }

    abstract String requestUrl();

    abstract void configure(HttpsURLConnection conn);

}
