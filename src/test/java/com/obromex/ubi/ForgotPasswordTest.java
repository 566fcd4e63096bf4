package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obromex.dd.networking.SpiceTestSupport;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/**
 * Forgot password from the sign-in screen's link: a known e-mail gets a reset request recorded on
 * the backend and the server's answer is shown; an unknown one is refused with the server's text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ForgotPasswordTest {

    @Before
    public void setUp() throws Exception {
        // view animations run as a phone runs them, while drawn (Robolectric's own runner never ends the
        // sign-in screen's endless progress rotation)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        SpiceTestSupport.startBackend();
        SpiceTestSupport.bindNetworkingService();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    private ForgotPasswordActivity requestReset(String login) throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btnForgotPassword).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        activity.editLogin.setText(login);
        activity.findViewById(R.id.btnSend).performClick();
        SignedInPhone.waitFor(() -> activity.tvMessage.getText().length() > 0);
        return activity;
    }

    @Test
    public void knownEmailRecordsAPasswordResetRequest() throws Exception {
        ForgotPasswordActivity activity = requestReset("driver@tenant.example");
        assertEquals("Instructions to reset your password were sent to driver@tenant.example.",
                activity.tvMessage.getText().toString());
        assertTrue(Backend.store().find("users", 3).has("reset_password_requested_at"));
    }

    @Test
    public void unknownEmailIsRefused() throws Exception {
        ForgotPasswordActivity activity = requestReset("nobody@mail.example");
        assertEquals("No account uses nobody@mail.example.", activity.tvMessage.getText().toString());
        for (JSONObject user : Backend.store().all("users")) {
            assertFalse(user.has("reset_password_requested_at"));
        }
    }
}
