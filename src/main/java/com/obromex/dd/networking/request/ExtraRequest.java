/*
 * Posts to the recall-hide URL built from two ids without writing any body, and reads the reply
 * back as text. It then marks that recall hidden in the local database using the same two ids.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class ExtraRequest extends PostRequest {

	private final long id;
	private final long otherId;
	private String url = "";

	@Override
	String parseStream(InputStream stream) throws Exception {
		return parseText(stream);
	}

	public ExtraRequest(long id, long otherId) {
		super(String.class);
		this.id = id;
		this.otherId = otherId;
	}

	@Override
	void configureConnection(HttpURLConnection connection) {
	}

	@Override
	void writeBody(OutputStream os) {
	}

	@Override
	String prepare() {
		// The URL is built from both ids and also kept in the url field.
		url = ApiUrls.recallHideUrl(id, otherId);
		return url;
	}

	String parseText(InputStream stream) throws Exception {
		return readBody(stream);
	}

	@Override
	protected void handleResult(Object result) {
		handleText(((String) result));
	}

	protected void handleText(String result) {
		// The reply text is not consulted; the hide is recorded from the two ids alone.
		UBIApplication.getDatabase().hideRecall(id, otherId);
	}

}
