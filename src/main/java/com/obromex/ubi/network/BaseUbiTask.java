package com.obromex.ubi.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the app's server off the main thread: the subclass opens the connection (URL,
 * method, body), the JSON answer comes back on the main thread to handleResponse, a failure to
 * onError; onFinish follows either.
 */
abstract class BaseUbiTask extends AsyncTask<Object, Void, Object> {
    protected final Context context;
    protected final SharedPreferences preferences;
    private String errorMessage;

    BaseUbiTask(Context context) {
        // The application context is kept, so a running task never holds on to an Activity that
        // may be gone before the reply arrives.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    abstract HttpURLConnection openConnection() throws Exception;

    /** The answer of a 2xx reply as JSON ({} when empty); null on failure, with the reason kept. */
    protected JSONObject sendRequest(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection();
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // Error replies carry their body on the error stream, which may be null; read turns
            // that into "".
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                errorMessage = "HTTP " + code + " " + body;
                return null;
            }
            // A blank 2xx body still reaches handleResponse, as {}, rather than onError.
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (Exception e) {
            // Any failure, including a 2xx body that is not valid JSON, ends here as null.
            errorMessage = String.valueOf(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    protected void processResponse(JSONObject responseObject) {
        try {
            if (responseObject != null) {
                handleResponse(responseObject);
            } else {
                // A null always comes from sendRequest, which set errorMessage on the background
                // thread before this runs.
                onError(errorMessage);
            }
        } catch (JSONException e) {
            // A JSONException thrown by handleResponse also goes to onError; onFinish follows
            // either way.
            onError(String.valueOf(e));
        } finally {
            onFinish();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        return sendRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        processResponse((JSONObject) result);
    }

    /** Subclasses that store something from the answer override this. */
    protected void handleResponse(JSONObject topObject) throws JSONException {
    }

    protected abstract void onError(String errMsg);

    protected abstract void onFinish();
}
