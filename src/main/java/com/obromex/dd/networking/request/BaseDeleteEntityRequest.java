/*
 * Opens DELETE connections for entity requests built on ApiRequest. The subclass supplies the
 * address through buildUrl and extra settings through configureConnection. That hook runs after
 * the JSON headers are added and before Cache-Control is appended.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.responses.BaseResponse;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class BaseDeleteEntityRequest<T extends BaseResponse> extends ApiRequest<T> {

    BaseDeleteEntityRequest(Class<T> responseModelClass) {
        super(responseModelClass);
    }

    @Override
    HttpURLConnection openConnection() throws Exception {
        return openDeleteConnection();
    }

    /**
     * The cast needs buildUrl to return an https address; a plain http URL yields a different
     * connection type and the cast throws ClassCastException. The connect timeout of 5000 ms is
     * five seconds.
     */
    HttpsURLConnection openDeleteConnection() throws Exception {
        URL url = new URL(buildUrl());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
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
