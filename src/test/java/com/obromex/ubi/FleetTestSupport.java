package com.obromex.ubi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.request.DriverRequest;
import com.obromex.dd.networking.request.FetchTripsRequest;
import com.obromex.dd.networking.request.LoginRequest;
import com.obromex.dd.networking.request.ReportRequest;
import com.obromex.dd.networking.responses.LoginSpecResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.octo.android.robospice.SpiceManager;

import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Signs a user of the stand-in backend in as the sign-in screen does, and waits for screens. */
final class FleetTestSupport {

    private FleetTestSupport() {
    }

    /** Fresh backend; the user signed in with the profile and make/model/year catalog loaded. */
    static void signIn(String login, String password) throws Exception {
        // spinners report a selection as on a phone: once, when it changes
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // as InitActivity does when the app starts
        if (!ImageLoader.getInstance().isInited()) {
            // ImageLoader is a process-wide singleton, so it is set up only once across tests.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        }
        SpiceTestSupport.startBackend();
        SpiceTestSupport.allowPatch();
        SpiceManager spiceManager = SpiceTestSupport.startSpiceManager(RuntimeEnvironment.getApplication());
        LoginSpecResult login1 = (LoginSpecResult) SpiceTestSupport.execute(spiceManager, new LoginRequest(login, password, "android", "robolectric"));
        // Stored under the same key whose presence DriverPhone checks after a real sign-in.
        UBIApplication.getPreferences().edit().putString("auth_key", login1.getLoginSpec().getAuthKey())
                .putString("logged_in_account", login).commit();
        // the server check of the app's start: the tenant's settings
        SpiceTestSupport.execute(spiceManager, new FetchTripsRequest(UBIApplication.getPreferences().getString("url", "")));
        SpiceTestSupport.execute(spiceManager, new DriverRequest());
        SpiceTestSupport.execute(spiceManager, new ReportRequest());
        // This manager only serves setup. The screens use the networking service bound next.
        spiceManager.shouldStop();
        SpiceTestSupport.bindNetworkingService();
    }

    static void tearDown() {
        Backend.stop();
        // Cleared so the spinner setting does not carry over into other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Runs the main looper (and the requests' threads) until the check holds. */
    static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
        // 30 s of wall time. Each round advances the main looper 50 ms and sleeps 10 ms for
        // background threads.
        long end = System.currentTimeMillis() + 30000;
        while (!check.getAsBoolean()) {
            // Fails instead of hanging when the check never holds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The shown view with this text, or null. */
    static View viewWithText(View root, String text) {
        // A hidden view hides its whole subtree, so nothing inside it is matched.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Matches on contains, depth first: the first view whose text includes the string wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View viewWithText(Activity activity, String text) {
        return viewWithText(activity.getWindow().getDecorView(), text);
    }
}
