/*
 * Tests what NetworkErrorHandler.handleSpiceException does with failed requests. In the first
 * case, the stub backend refuses an unknown auth_key; the SpiceException raised by a real
 * ListRequest is passed to the handler, and the case then waits for the stored key to be cleared
 * and for the server's sign-in message to appear as a toast. In the second case, a
 * NetworkException with only an IOException cause, and no server answer, is expected to show the
 * connection-check string, not the fallback text.
 */
package com.obromex.ubi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.request.ListRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.selective.drive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubs.backend.Backend;

/** What a failed request leads to: an expired session signs out, a lost connection says so. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorHandlerTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void aKeyTheServerRefusesSignsOutWithTheServersMessage() throws Exception {
        SpiceTestSupport.startBackend();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored key is one the backend does not know, so the request is refused.
        preferences.edit().putString("auth_key", "expired-key").commit();
        SpiceManager spiceManager = SpiceTestSupport.startSpiceManager(RuntimeEnvironment.getApplication());
        SpiceException refused = null;
        try {
            SpiceTestSupport.execute(spiceManager, new ListRequest());
            fail("the backend took an unknown key");
        } catch (SpiceException e) {
            refused = e;
        }
        // The SpiceManager is stopped before the handler runs, so only the handler's own work
        // follows.
        spiceManager.shouldStop();

        NetworkErrorHandler.handleSpiceException(refused, RuntimeEnvironment.getApplication(), "fallback");
        // For up to 30 s, the loop idles the main looper and sleeps 10 ms until auth_key is empty,
        // because the sign-out is not required to finish inside the handler call.
        long end = System.currentTimeMillis() + 30000;
        while (!preferences.getString("auth_key", "").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("", preferences.getString("auth_key", ""));
        assertEquals("You need to sign in before continuing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailureWithoutAnAnswerShowsTheConnectionMessage() {
        // The wrapped IOException gives no server answer, so the connection message is expected in
        // place of the "fallback" argument.
        NetworkErrorHandler.handleSpiceException(new NetworkException("failed", new IOException("timeout")),
                RuntimeEnvironment.getApplication(), "fallback");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_interent_progress_message),
                ShadowToast.getTextOfLatestToast());
    }
}
