/*
 * Fetches the diagnostics overview for the given id as a VehicleDiagnosticsResponse. When the
 * request succeeds, it saves the parsed diagnostics in the app database keyed by that same id.
 */
package com.obromex.dd.networking.request;

import android.content.Context;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehicleDiagnosticsResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ContactRequest extends HttpsGetRequest {

	private final long id;
	private String url = "";

	@Override
	VehicleDiagnosticsResponse parseStream(InputStream stream) throws Exception {
		return parseContact(stream);
	}

	public ContactRequest(Context context, long id) {
		super(VehicleDiagnosticsResponse.class);
		this.id = id;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// The URL is rebuilt from the id on every call and also kept in the url field.
		url = ApiUrls.diagnosticsOverviewUrl(id);
		return url;
	}

	VehicleDiagnosticsResponse parseContact(InputStream stream) throws Exception {
		// The whole body is read into one string first, so parse receives null if the stream was
		// null.
		String text = readText(stream);
		VehicleDiagnosticsResponse trendings = new VehicleDiagnosticsResponse();
		trendings.parse(text);
		return trendings;
	}


	@Override
	protected void onSuccess(BaseResponse result) {
		// The cast holds because parseStream always builds a VehicleDiagnosticsResponse and
		// onSuccess runs only for parsed 2xx results.
		handleContact(((VehicleDiagnosticsResponse) result));
	}

	protected void handleContact(VehicleDiagnosticsResponse result) {
		UBIApplication.getDatabase().saveDiagnostics(id, result.getDiagnostics());
	}

}
