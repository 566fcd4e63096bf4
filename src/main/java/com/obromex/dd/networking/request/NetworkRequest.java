package com.obromex.dd.networking.request;

import com.octo.android.robospice.request.SpiceRequest;

import com.obromex.ubi.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Base for every request here: it opens the connection, picks the body stream by status, parses
 * it, disconnects and then calls the handleResult hook.
 */
abstract class NetworkRequest<T> extends SpiceRequest<T> {

    NetworkRequest(Class<T> clazz) {
        super(clazz);
    }

    @Override
    public T loadDataFromNetwork() throws Exception {
        prepare();
        HttpURLConnection conn = openConnection();
        int status = conn.getResponseCode();
        InputStream stream = null;
        String errorBody = null;
        // Only 2xx responses read the normal input stream. Any other status reads the error
        // stream, which may be null.
        if (status >= 200 && status < 300) {
            stream = conn.getInputStream();
        } else {
            stream = conn.getErrorStream();
            // Reading the error body consumes and closes the stream, so parseStream below gets a
            // new stream over the body text that was read.
            errorBody = readBody(stream);
            Logger.logError(conn.getURL().toString(), errorBody);
            if (errorBody != null) {
                stream = new ByteArrayInputStream(errorBody.getBytes("UTF-8"));
            }
        }

        T result = parseStream(stream);
        conn.disconnect();
        // This hook runs only for a 2xx reply after a successful parse. An exception thrown by
        // parseStream skips both disconnect and handleResult.
        if (status >= 200 && status < 300) handleResult(result);
        return result;
    }

    abstract HttpURLConnection openConnection() throws Exception;

    abstract T parseStream(InputStream stream) throws Exception;

    private void prepare() {
    }

    void handleResult(T result) {
    }

    /**
     * Returns null for a null stream. Every line gets a trailing newline, so "a\nb" comes back as
     * "a\nb\n". The stream is always closed, even if reading fails.
     */
    String readBody(InputStream is) throws IOException {
        String result = null;
        if (is != null) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }
                result = total.toString();
            } finally {
                is.close();
            }
        }
        return result;
    }
}
