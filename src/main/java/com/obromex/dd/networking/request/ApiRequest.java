/*
 * Runs one HTTP exchange as a RoboSpice request. A subclass opens the connection, and execute
 * reads the status. A 2xx body goes to the subclass parser, while any other status has its error
 * text handed to a fresh response object. onSuccess runs only for 2xx results and only after the
 * connection is disconnected, so subclasses can persist data there without holding the connection
 * open.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.responses.BaseResponse;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public abstract class ApiRequest<T extends BaseResponse> extends SpiceRequest<T> {

	ApiRequest(Class<T> clazz) {
		super(clazz);
		// Kept so the error path can build an empty response reflectively; newInstance needs an
		// accessible no-argument constructor on T or it throws.
		responseClass = clazz;
	}

	private final Class<T> responseClass;

	@Override
	public T loadDataFromNetwork() throws Exception {
		return execute();
	}

	public T execute() throws Exception {
		HttpURLConnection connection;
		int status;
		InputStream stream;
		T response;

		connection = openConnection();
		try {
			status = connection.getResponseCode();
		} catch (java.io.IOException e) {
			// second attempt after the first read of the status failed
			status = connection.getResponseCode();
		}

		// Only 200 to 299 counts as success: 204 goes to parseStream, while 304 or 404 goes to the
		// error branch.
		if (status >= 200 && status < 300) {
			stream = connection.getInputStream();
			response = parseStream(stream);
		} else {
			stream = connection.getErrorStream();
			// readText returns null when there is no error stream, so parseWithStatus can receive
			// a null text.
			String error = readText(stream);
			response = responseClass.newInstance();
			response.parseWithStatus(error, status);
		}

		connection.disconnect();

		if (status >= 200 && status < 300) onSuccess(response);
		return response;
	}

	abstract HttpURLConnection openConnection() throws Exception;

	abstract T parseStream(InputStream stream) throws Exception;

	void onSuccess(T result) {

	}

	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n". A null stream yields null, and the stream is closed even when reading fails.
	 */
	String readText(InputStream stream) throws IOException {
		String text = null;
		if (stream != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				StringBuilder contents = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					contents.append(line);
					contents.append("\n");
				}
				text = contents.toString();
			} finally {
				stream.close();
			}
		}
		return text;
	}

}
