// Stand-in for Google Play services (com.google.android.gms.location.ActivityRecognitionApi):
// keeps the PendingIntents that asked for activity updates; each detected result is sent to them.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionApi {
    /**
     * Detection intervals are stored but drive nothing. Results reach the PendingIntents only when
     * deliver is called, whereas Play services detects activity itself and sends updates on its
     * own.
     */
    private final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(ConnectionResult.SERVICE_DISABLED));
        }
        requests.put(callbackIntent, detectionIntervalMillis);
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    public Map<PendingIntent, Long> getRequests() {
        return requests;
    }

    /** Sends a detected result to every registered PendingIntent. */
    public void deliver(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        for (PendingIntent pendingIntent : requests.keySet()) {
            Intent intent = new Intent();
            intent.putExtra(ActivityRecognitionResult.EXTRA, result);
            pendingIntent.send(context, 0, intent);
        }
    }
}
