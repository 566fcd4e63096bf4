package com.obromex.dd.message;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.AppUtils;

/**
 * Firebase listener. Stores a refreshed token and starts the registration with the app server.
 */
public class ModusInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Saves the refreshed Firebase token, instance id and app version to the preferences and
     * starts {@link RegistrationIntentService} to send the token to the app server.
     */
    @Override
    public void onTokenRefresh() {
        //Get updated Firebase InstanceID token.
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        // The token is stored under "gmcRegId" and then sent to the server by the registration
        // service.
        String refreshedToken = instanceID.getToken();
        int appVersion = AppUtils.getAppVersionCode(UBIApplication.getAppContext());
        SharedPreferences.Editor editor = UBIApplication.getPreferences().edit();
        editor.putString("gmcRegId", refreshedToken);
        editor.putString("instanceId", instanceID.getId());
        // apply() writes asynchronously, so the started service does not wait for these values to
        // be saved.
        editor.putInt("appVersion", appVersion);
        editor.apply();
        // Start IntentService to register this application with network app server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The service fetches the token again itself instead of taking it from this intent.
        startService(intent);
    }

}
