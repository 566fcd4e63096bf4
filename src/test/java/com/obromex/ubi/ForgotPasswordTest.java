package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/**
 * Forgot password from the sign-in screen's link, from the app's start: a known e-mail gets a
 * reset request recorded on the backend and the answer shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ForgotPasswordTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own PhoneHost.
     */
    private final PhoneHost phone = new PhoneHost();

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void knownEmailRecordsAPasswordResetRequest() throws Exception {
        PhoneHost.startBackend(443);
        phone.launch();
        phone.runUntil("SignInActivity", 20000);
        phone.tap("btnForgotPassword");
        assertEquals("ForgotPasswordActivity", phone.runUntil("ForgotPasswordActivity", 5000).getClass().getSimpleName());
        phone.type("email", "driver@tenant.example");
        phone.tap("btnSend");
        TextView message = (TextView) phone.view("tvMessage");
        // Waits at most 50 rounds of 200 ms, about 10 seconds, for the answer to become visible.
        for (int i = 0; i < 50 && message.getVisibility() != View.VISIBLE; i++) phone.run(200);
        assertTrue(message.getText().length() > 0);
        // User 3 is expected to be the backend record that has this e-mail.
        assertTrue(Backend.store().find("users", 3).has("reset_password_requested_at"));
    }
}
