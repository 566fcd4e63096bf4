package com.obromex.dd.networking.request;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base for HTTPS PUT requests with a JSON body, built on NetworkRequest, where the result type is
 * unbounded and SetTripDeclinedRequest uses String. prepare supplies the address and the connect
 * timeout is 15000 ms. writeBody may throw, and any exception passes out of createConnection.
 */
abstract class PutRequest<T> extends NetworkRequest<T> {
    PutRequest(Class<T> clazz) {
        super(clazz);
    }

    abstract String prepare();
    abstract void configureConnection(HttpURLConnection connection);
    abstract void writeBody(OutputStream out) throws Exception;

    @Override
    HttpURLConnection openConnection() throws Exception {
        return createConnection();
    }

    HttpsURLConnection createConnection() throws Exception {
        URL url = new URL(prepare());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("PUT");
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("charset","utf-8");
        configureConnection(connection);

        connection.setDoOutput(true);

        connection.addRequestProperty("Cache-Control", "no-cache");

        final OutputStream stream = connection.getOutputStream();
        // writeBody runs while the connection is still being built, so the body is already written
        // by the time the connection is returned.
        writeBody(stream);

        return connection;
    }
}
