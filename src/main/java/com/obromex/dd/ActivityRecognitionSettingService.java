/*
 * Turns activity-recognition updates on or off through Google Play services. A start command with
 * a new action broadcasts the new state, picks removal (action "rem_upd") or request (any other
 * action), and connects a GoogleApiClient that is built once. Once connected, syncUpdates sends
 * the choice to removeUpdates or requestUpdates. Both use the same PendingIntent aimed at
 * ActivityRecognitionIntentService, so a removal cancels an earlier request. The result callbacks
 * write the outcome to the "ar_enabled" preference and disconnect, and only the removal path stops
 * the service.
 */
package com.obromex.dd;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.obromex.ubi.utils.Logger;

public class ActivityRecognitionSettingService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private SharedPreferences prefs;
    private GoogleApiClient apiClient;
    /**
     * Set by the last start command; syncUpdates reads it to choose between removing and
     * requesting updates.
     */
    private boolean removing = false;
    /**
     * Update interval in milliseconds for requestActivityUpdates. It is reloaded from
     * "ar_frequency" (default 20000, i.e. 20 s) only on request starts.
     */
    private long frequency = 20000L;
    /**
     * Set just before connect() and cleared by each connection callback.
     */
    private boolean connecting;
    private boolean started = false;

    /**
     * Action of the last handled start; a later start with the same action leaves the current
     * state untouched.
     */
    private String lastAction = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logServiceStart(this);
        // Reconfigure only on the first start or when the requested action changes
        if (!started || !lastAction.equals(intent.getAction())) {
            started = true;
            lastAction = intent.getAction();
            // setArEnabled uses prefs, so the connection and result callbacks depend on this
            // assignment having run first.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (lastAction.equals("rem_upd")) {
                Intent i = new Intent("com.obromex.ACTIVITY_RECOGNITION_ON");
                i.putExtra("", false);
                sendBroadcast(i);
                removing = true;
            } else {
                Intent i = new Intent("com.obromex.ACTIVITY_RECOGNITION_ON");
                i.putExtra("", true);
                sendBroadcast(i);
                removing = false;
                frequency = prefs.getLong("ar_frequency", 20000L);
            }
            // The client is created only on the first start; later commands reuse it and its
            // connection state.
            buildClient();

            // If the client is already connected, the change applies at once; otherwise
            // onConnected applies it once the connection completes.
            if (apiClient.isConnected()) {
                syncUpdates();
            } else if (!apiClient.isConnected() || (!apiClient.isConnecting() && !connecting)) {
                connecting = true;
                apiClient.connect();
            }
        }
        // START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
        // killed, so the chosen state is applied again after a restart.
        return START_REDELIVER_INTENT;
    }

    private void requestUpdates() {
        Logger.logRequestUpdates(frequency);
        // Without a connection the request is dropped and the service keeps running.
        if (!apiClient.isConnected()) {
            return;
        }

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, frequency, createPendingIntent())
                .setResultCallback(new StartUpdatesCallback());
    }

    private void removeUpdates() {

        Logger.logRemoveUpdates();
        // Without a connection the service stops at once, and "ar_enabled" keeps whatever value it
        // had.
        if (!apiClient.isConnected()) {
            stopSelf();
            return;
        }

        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, createPendingIntent())
                .setResultCallback(new StopUpdatesCallback());
    }

    private void syncUpdates() {
        if (this.removing) {
            removeUpdates();
        } else {
            requestUpdates();
        }
    }

    private PendingIntent createPendingIntent() {
        // Request code 0, the same target intent and FLAG_UPDATE_CURRENT give a matching
        // PendingIntent on every call. That match lets removeActivityUpdates find the one
        // registered by requestActivityUpdates.
        return PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private class StopUpdatesCallback implements
            ResultCallback {

        @Override
        public void onResult(Result r) {
            Status status = (Status) r;
            handleRemoveResult(status);
        }

        /**
         * The Status is not inspected: "ar_enabled" becomes false whatever the outcome, then the
         * client disconnects and the service stops.
         */
        public void handleRemoveResult(Status status) {
            setArEnabled(false);
            Logger.logUpdatesRemoved();
            apiClient.disconnect();
            stopSelf();
        }

    }

    private class StartUpdatesCallback implements
            ResultCallback {

        @Override
        public void onResult(Result r) {
            Status status = (Status) r;
            handleRequestResult(status);
        }

        /**
         * Marks "ar_enabled" true whatever the Status and disconnects, but the service is left
         * running.
         */
        public void handleRequestResult(Status status) {
            setArEnabled(true);
            Logger.logUpdatesRequested();
            apiClient.disconnect();
        }

    }

    private void buildClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this).addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
        connecting = false;
        syncUpdates();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // A suspended connection, like a failed one below, records recognition as off.
        connecting = false;
        setArEnabled(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connecting = false;
        setArEnabled(false);
    }

    private void setArEnabled(boolean enabled) {
        prefs.edit().putBoolean("ar_enabled", enabled).apply();
    }

    @Override
    public void onDestroy() {
        Logger.logServiceStop(this);
        super.onDestroy();
    }

}
