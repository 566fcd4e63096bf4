/*
 * Sets up DELETE connections for requests built on NetworkRequest, with a 15000 ms (fifteen
 * second) connect timeout. Subclasses give the address through buildUrl and may add settings
 * through configureConnection before Cache-Control is appended.
 */
package com.obromex.dd.networking.request;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class BaseDeleteRequest<T> extends NetworkRequest<T> {

    @Override
    HttpURLConnection openConnection() throws Exception {
        return createDeleteConnection();
    }

    BaseDeleteRequest(Class<T> responseModelClass) {
        super(responseModelClass);
    }

    /**
     * Requires an https address from buildUrl, otherwise the cast throws. addRequestProperty
     * appends rather than replaces, so a header the subclass adds with the same name sits
     * alongside these ones.
     */
    HttpsURLConnection createDeleteConnection() throws Exception {
        URL url = new URL(buildUrl());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("DELETE");
        conn.addRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("charset", "utf-8");
        configureConnection(conn);
        conn.addRequestProperty("Cache-Control", "no-cache");
        return conn;
    }

    abstract void configureConnection(HttpURLConnection conn);

    abstract String buildUrl();
}
