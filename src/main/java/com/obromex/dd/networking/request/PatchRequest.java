package com.obromex.dd.networking.request;

import com.obromex.dd.networking.responses.BaseResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base for HTTPS requests sent with PATCH and a JSON body. Subclasses supply the address, any
 * extra connection settings and the body writer. createConnection calls them in that order and
 * returns the connection with the body already written.
 */
abstract class PatchRequest<T extends BaseResponse> extends ApiRequest<T> {

    PatchRequest(Class<T> clazz) {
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
        // buildUrl must return an https address: an http one yields a plain HttpURLConnection, and
        // this cast then throws ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("PATCH");
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("charset","utf-8");
        configureConnection(connection);

        connection.setDoOutput(true);

        connection.addRequestProperty("Cache-Control", "no-cache");

        final OutputStream stream = connection.getOutputStream();
        writeBody(stream);

        return connection;
    }
}
