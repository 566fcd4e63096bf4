package com.obromex.dd.networking.request;

import com.obromex.dd.networking.responses.BaseResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base for HTTPS POST requests with a JSON body whose address comes from buildUrl; subclasses add
 * connection settings and write the body. createConnection builds the URL, sets a 5000 ms connect
 * timeout, the method and the headers, and runs the configureConnection hook. It then streams the
 * body through writeBody before returning.
 */
abstract class PostPathRequest<T extends BaseResponse> extends ApiRequest<T> {

    PostPathRequest(Class<T> clazz) {
        super(clazz);
    }

    abstract String buildUrl();
    abstract void configureConnection(HttpURLConnection connection);
    abstract void writeBody(OutputStream out);

    @Override
    HttpURLConnection openConnection() throws Exception {
        return createConnection();
    }

    HttpsURLConnection createConnection() throws Exception {
        URL url = new URL(buildUrl());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("POST");
        connection.addRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("charset","UTF-8");
        configureConnection(connection);

        // Output has to be switched on before getOutputStream below, which otherwise throws a
        // ProtocolException.
        connection.setDoOutput(true);

        connection.addRequestProperty("Cache-Control", "no-cache");

        final OutputStream stream = connection.getOutputStream();
        writeBody(stream);

        return connection;
    }
}
