package com.obromex.dd.networking.request;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base for HTTPS POST requests with a JSON body, built on NetworkRequest, so the result type has
 * no BaseResponse bound and a subclass may yield a plain value such as Boolean. It waits up to
 * 15000 ms to connect, three times the 5000 ms of the path-based variants. It calls prepare for
 * the address before writeBody gets the stream.
 */
abstract class PostRequest<T> extends NetworkRequest<T> {
    PostRequest(Class<T> clazz) {
        super(clazz);
    }

    abstract String prepare();
    abstract void configureConnection(HttpURLConnection connection);
    abstract void writeBody(OutputStream out);

    @Override
    HttpURLConnection openConnection() throws Exception {
        return createConnection();
    }

    HttpsURLConnection createConnection() throws Exception {
        URL url = new URL(prepare());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("POST");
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
