/*
 * Fetches the device help document, reads the body as text and parses it as JSON. It returns only
 * the "help_body" string field.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class HelpBodyRequest extends TextRequest {

	private String url = "";

	@Override
	String parseStream(InputStream stream) throws Exception {
		return parseHelpBody(stream);
	}

	public HelpBodyRequest() {
		super(String.class);
	}

	@Override
	String requestUrl() {
		url = ApiUrls.deviceHelpUrl();
		return url;
	}

	String parseHelpBody(InputStream stream) throws Exception {
		String text = readBody(stream);
		JsonPayload json = new JsonPayload(text);
		// If "help_body" is absent, optString returns its default instead of throwing.
		return json.optString("help_body");
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}
}
