/*
 * Base for the GET requests here. buildConnection turns url() into an HTTPS connection and lets
 * the subclass adjust it. It then applies a 5 second connect timeout, the GET method, and JSON and
 * Locale headers.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.BaseResponse;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class HttpsGetRequest<T extends BaseResponse> extends ApiRequest<T> {

    HttpsGetRequest(Class<T> clazz) {
        super(clazz);
    }

    @Override
    HttpURLConnection openConnection() throws Exception {
        return buildConnection();
    }

    HttpsURLConnection buildConnection() throws Exception {
        // url() must yield an https address, or the cast below throws ClassCastException.
        final URL url = new URL(url());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // configure runs first, so a connect timeout or method it sets is replaced by the lines
        // below.
        configure(conn);
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Content-Type", "application/json");
        conn.addRequestProperty("charset", "utf-8");
        conn.addRequestProperty("Locale", UBIApplication.getPreferences().getString("preferred_language", ""));
        return conn;
    }


    abstract String url();

    abstract void configure(HttpsURLConnection conn);

}
