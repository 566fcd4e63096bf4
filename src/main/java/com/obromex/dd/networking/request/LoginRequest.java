/*
 * Posts login credentials with device and push identifiers as a UTF-8 JSON body and parses the
 * reply into a LoginSpecResult. On success it saves the vehicles and vehicle groups that the reply
 * carries. Before writing the body, it registers a Firebase token and instance id in shared
 * preferences if either stored value is empty. Both ids in the body therefore come from
 * preferences.
 */
package com.obromex.dd.networking.request;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.LoginSpecResult;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class LoginRequest extends PostPathRequest {

	private final String login;
	private final String password;
	private final String platform;
	private final String model;
	/**
	 * Taken from the application at construction; writeBody reads the push ids from it, and
	 * registerPushId writes them back through it.
	 */
	private SharedPreferences preferences;
	private String url = "";

	@Override
	LoginSpecResult parseStream(InputStream stream) throws Exception {
		return parseLogin(stream);
	}

	public LoginRequest(String login, String password, String platform, String model) {
		super(LoginSpecResult.class);
		this.login = login;
		this.password = password;
		this.platform = platform;
		this.model = model;
		preferences = UBIApplication.getPreferences();
	}


	@Override
	void writeBody(OutputStream os) {
		try {
			// If either key is missing or empty, a fresh registration runs, and it overwrites both
			// keys together.
			if (preferences.getString("instanceId", "").isEmpty() || preferences.getString("gmcRegId", "").isEmpty()) {
				registerPushId();
			}

			DataOutputStream writer = new DataOutputStream(os);

			JSONObject postData = new JsonPayload();
			postData.put("platform", platform);
			postData.put("model", model);
			// Read after any registration; apply updates the in-memory preferences at once, so
			// these reads already see the newly stored ids.
			postData.put("mobile_id", preferences.getString("instanceId", ""));
			postData.put("push_id", preferences.getString("gmcRegId", ""));
			postData.put("login", login);
			// logged before the password is added
			Logger.logJson(url, postData);
			postData.put("password", password);

			writer.write(postData.toString().getBytes("UTF-8"));
			writer.flush();
			// Closing the DataOutputStream also closes the underlying os.
			writer.close();
		} catch (Exception e) {
			// Any failure here, JSON or I/O, is only logged and not rethrown to the caller.
			Log.e("Modus", e.getMessage());
		}
	}

	@Override
	void configureConnection(HttpURLConnection connection) {
	}

	@Override
	String buildUrl() {
		url = ApiUrls.loginUrl();
		return url;
	}

	LoginSpecResult parseLogin(InputStream stream) throws Exception {
		String text = readText(stream);
		LoginSpecResult response = new LoginSpecResult();
		response.parse(text);
		return response;
	}

	@Override
	protected void onSuccess(BaseResponse result) {
		handleLogin(((LoginSpecResult) result));
	}

	protected void handleLogin(LoginSpecResult result) {
		// Vehicles are saved first, then groups with the flag true; both come from getLoginSpec(),
		// which is dereferenced without a null check.
		UBIApplication.getDatabase().saveVehicles((List) result.getLoginSpec().getVehicles());
		UBIApplication.getDatabase().saveVehicleGroups(result.getLoginSpec().getVehicleGroups(), true);
	}

	private void registerPushId() {
		String regid = FirebaseInstanceId.getInstance().getToken();
		int appVersion = AppUtils.getAppVersionCode(UBIApplication.getAppContext());
		// The token, instance id and app version code go into one editor and are applied together.
		SharedPreferences.Editor e = preferences.edit();
		e.putString("gmcRegId", regid);
		String instanceId = FirebaseInstanceId.getInstance().getId();
		e.putString("instanceId", instanceId);
		e.putInt("appVersion", appVersion);
		e.apply();
		Log.i("MODUS", "GCM Registration Token: " + regid);
	}

}
