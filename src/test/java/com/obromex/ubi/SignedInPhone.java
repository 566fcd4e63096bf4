package com.obromex.ubi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.request.FetchTripsRequest;
import com.selective.drive.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/**
 * Test host for the signed-in screens: the stand-in backend, a user signed in through SignInActivity,
 * and waiting on the main looper as a phone runs it.
 */
final class SignedInPhone {

    private SignedInPhone() {
    }

    /** Starts the backend and signs the user in; returns once the app opens its home screen. */
    static void signIn(String login, String password) throws Exception {
        // Port 0 means any free port.
        signIn(login, password, 0);
    }

    /**
     * As signIn, with the backend on the given port (0: a free one); on 443 it also answers the
     * Google web services the app reaches on their fixed host names.
     */
    static void signIn(String login, String password, int port) throws Exception {
        // view animations run as a phone runs them, while drawn (Robolectric's own runner never
        // ends the sign-in screen's endless progress rotation)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // Afterwards port holds the port actually listened on, which the server name below uses.
        port = port == 0 ? SpiceTestSupport.startBackend() : PhoneHost.startBackend(port);
        SpiceTestSupport.bindNetworkingService();
        // InitActivity's server check (it stores the tenant's features), against this backend
        String server = port == 443 ? "tenant.example" : "tenant.example:" + port;
        // The server check runs directly on a started SpiceManager rather than through
        // InitActivity.
        SpiceTestSupport.execute(SpiceTestSupport.startSpiceManager(RuntimeEnvironment.getApplication()), new FetchTripsRequest(server));
        // This marks the app initialized with this server before the sign-in screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("initialized", true).putString("url", server).commit();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((TextView) signIn.findViewById(R.id.username)).setText(login);
        ((TextView) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        // getNextStartedActivity takes each intent off the queue, so a rejected one is not checked
        // again. The wait ends on the first started screen other than sign-in.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith("Activity")
                    && !next.getComponent().getClassName().endsWith("SignInActivity");
        });
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There is a 60 s wall-clock limit; past it the wait fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // 50 ms of looper time, then 10 ms of real time so request threads can post their
            // answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while (requests answer on their own threads). */
    static void settle() throws InterruptedException {
        // 20 rounds give 1 s of looper time and about 200 ms of real time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static MaterialDialog dialog() {
        // This throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
