/*
 * Robolectric tests that the push token refresh and the daily log upload reach the backend. In
 * each test the code under test starts an intent service that Robolectric only records;
 * awaitService picks that intent out of the application's started-service queue and the test then
 * runs the service itself. setUp signs in against the backend and stores the returned auth key, so
 * the services' requests are sent as that user.
 */
package com.obromex.dd.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obromex.dd.PhoneState;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.UploadLogsIntentService;
import com.obromex.ubi.network.StartupSyncTask;
import com.obromex.ubi.utils.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Push registration and the log upload reach the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLogsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() stores the key at once, before any service reads it for its requests.
        prefs.edit().putString("auth_key", PhoneState.signIn(app, "casey@tenant.example", "casey-pass-4")).commit();
    }

    /**
     * Polls until a service of the given class has been started and returns the last matching
     * intent found.
     */
    private Intent awaitService(Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        PhoneState.await(() -> {
            Intent intent;
            // getNextStartedService removes each intent from the queue, so every poll sees only
            // services started since the last one, and intents of other classes are dropped.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aRefreshedPushTokenIsStoredAndSentToTheServer() throws Exception {
        // Runs the token listener with the Firebase token refresh action; startCommand(0, 1) means
        // no flags and start id 1.
        Robolectric.buildService(ModusInstanceIDListenerService.class, new Intent(FirebaseInstanceIdService.ACTION))
                .create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token must be stored locally under gmcRegId before it is sent.
        assertEquals(token, prefs.getString("gmcRegId", ""));
        // The listener has started RegistrationIntentService; the intent it was started with is
        // used to run it here.
        Robolectric.buildIntentService(RegistrationIntentService.class, awaitService(RegistrationIntentService.class))
                .create().startCommand(0, 1);
        // The server keeps the token as push_id of user 4, the signed-in account.
        PhoneState.await(() -> token.equals(Backend.store().find("users", 4).optString("push_id")));
    }

    @Test
    public void theStartupSyncUploadsTheLogOnceADay() throws Exception {
        Logger.logTrip("Trip Start");
        // Ensures there is at least one log entry to upload, so the emptiness checked later can
        // only come from a successful upload.
        assertFalse(UBIApplication.getDatabase().getDebugLogEntries().isEmpty());
        new StartupSyncTask(app, true).execute();
        Robolectric.buildIntentService(UploadLogsIntentService.class, awaitService(UploadLogsIntentService.class))
                .create().startCommand(0, 1);
        // The upload is accepted once the backend holds a log file for user 4, after which the
        // local entries are cleared.
        PhoneState.await(() -> !Backend.store().where("mobile_log_files", "user_id", 4).isEmpty());
        PhoneState.await(() -> UBIApplication.getDatabase().getDebugLogEntries().isEmpty());
        // The default 0 makes the check fail if the upload time was never recorded.
        assertTrue(prefs.getLong("last_files_send", 0) > 0);
        assertFalse(Backend.store().where("mobile_logs", "driver_id", 4).isEmpty());
    }
}
