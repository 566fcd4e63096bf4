package com.obromex.dd.networking.request;

import com.obromex.dd.networking.responses.BaseResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base for HTTPS PUT requests with a JSON body, built on ApiRequest, so results must extend
 * BaseResponse. Subclasses supply the address, optional connection settings and the body.
 * createConnection uses a 5000 ms connect timeout, lets writeBody throw, and returns the
 * connection only after the body is written.
 */
abstract class PutPathRequest<T extends BaseResponse> extends ApiRequest<T> {

    PutPathRequest(Class<T> clazz) {
        super(clazz);
    }

    abstract String buildUrl();
    abstract void configureConnection(HttpURLConnection connection);
    abstract void writeBody(OutputStream out) throws Exception;

    @Override
    HttpURLConnection openConnection() throws Exception {
        return createConnection();
    }

    HttpsURLConnection createConnection() throws Exception {
        URL url = new URL(buildUrl());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("PUT");
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("charset","utf-8");
        // This runs after the standard headers and before the body stream is opened, so a subclass
        // can still add headers or replace them with setRequestProperty.
        configureConnection(connection);

        connection.setDoOutput(true);

        connection.addRequestProperty("Cache-Control", "no-cache");

        final OutputStream stream = connection.getOutputStream();
        writeBody(stream);

        return connection;
    }
}
