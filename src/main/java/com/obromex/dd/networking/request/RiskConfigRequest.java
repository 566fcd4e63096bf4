/*
 * Fetches VIN information for the given id and parses it into a VinInfoResponse. After a
 * successful response, it saves that info in the database under the same id.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VinInfoResponse;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class RiskConfigRequest extends HttpsGetRequest {

	private final long id;
	private String url = "";

	@Override
	VinInfoResponse parseStream(InputStream stream) throws Exception {
		return parseRiskConfig(stream);
	}

	public RiskConfigRequest(long id) {
		super(VinInfoResponse.class);
		this.id = id;
	}

	@Override
	void configure(HttpsURLConnection connection) {
	}

	@Override
	String url() {
		// Rebuilt from the id each call and stored in the url field.
		url = ApiUrls.vinInfoUrl(id);
		return url;
	}

	VinInfoResponse parseRiskConfig(InputStream stream) throws Exception {
		String text = readText(stream);
		VinInfoResponse response = new VinInfoResponse();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleRiskConfig(((VinInfoResponse) result));
	}

	protected void handleRiskConfig(VinInfoResponse result) {
		// getVinInfo() is passed on as returned, with no null check.
		UBIApplication.getDatabase().saveVinInfo(id, result.getVinInfo());
	}

}
