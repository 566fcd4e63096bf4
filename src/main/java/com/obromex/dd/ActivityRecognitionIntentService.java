/*
 * Receives activity-recognition results from Google Play services and passes them to the
 * ActivityRecognitionHandler singleton. This happens only when the intent is non-null and the
 * stored "deviceType" preference equals "smartphone"; otherwise the result is dropped.
 */
package com.obromex.dd;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.obromex.dd.tracking.ActivityRecognitionHandler;

public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (intent != null && prefs.getString("deviceType", "").equals("smartphone")) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            ActivityRecognitionHandler.getInstance(this).handleActivityResult(result);
        }
    }

}
