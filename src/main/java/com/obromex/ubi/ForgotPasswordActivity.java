/*
 * Sends a password-reset request for the typed login and shows the result on the screen. It is not
 * a MainActivity, so it keeps its own spice manager, started in onStart and stopped in onDestroy.
 * A blank login only shakes the field; otherwise the keyboard closes, the fields cross-fade to a
 * progress view, and the server's message or error text is shown under the field. Network failures
 * go to a toast.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.LoginRequest2;
import com.obromex.dd.networking.responses.MessageResponse;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

/**
 * Forgot-password screen, opened from SignInActivity's link. The user types the login and the
 * server sends the password-reset instructions to that account's e-mail; the server's answer (or
 * its refusal) is shown under the field.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    /**
     * This screen's own manager, since it does not extend MainActivity.
     */
    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    /**
     * These views are bound by ButterKnife.bind in onCreate.
     */
    View layoutProgress;
    View layoutFields;
    EditText editLogin;
    TextView tvMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        ButterKnife.bind(this);

        Button sendButton = (Button) findViewById(R.id.btnSend);
        // The background is built from the stored buttons_color, with a fixed default when the key
        // is missing.
        sendButton.setBackground(AppUtils.createButtonBackground(UBIApplication.getPreferences().getString("buttons_color", "#f15b2a")));
        sendButton.setOnClickListener(v -> {
            // An empty field only shakes, as on the sign-in screen.
            if (TextUtils.isEmpty(editLogin.getText().toString().trim())) {
                editLogin.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            } else {
                AppUtils.hideKeyboard(this);
                requestReset(editLogin.getText().toString().trim());
            }
        });
        // Cancel goes through onBackPressed so the flip transition also plays.
        findViewById(R.id.btnCancel).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onStart() {
        // The isStarted check keeps the manager from starting twice when the screen comes back to
        // the front.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (spiceManager.isStarted()) {
            // The manager is stopped in onDestroy, not onStop, so it stays started while the
            // screen is in the background.
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition must be set right after the finish that super.onBackPressed triggers.
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
    }

    private void requestReset(String login) {
        showLoading(true);
        spiceManager.execute(new LoginRequest2(login), new RequestListener<MessageResponse>() {
            @Override
            public void onRequestSuccess(MessageResponse response) {
                showLoading(false);
                // An empty error text means the server accepted the request and sent the mail.
                String error = response.getModel().getErrorMessage();
                // An error text and a success message both land in the same view; neither one
                // raises a toast.
                tvMessage.setText(TextUtils.isEmpty(error) ? response.getMessage() : error);
                tvMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showLoading(false);
                // Failures of the request itself, as opposed to an error in the answer, are
                // reported as a toast.
                NetworkErrorHandler.showSpiceExceptionToast(spiceException, ForgotPasswordActivity.this, "");
            }
        });
    }

    private void showLoading(boolean loading) {
        // The two states cross-fade, so only one of fields and progress is shown at a time.
        if (loading) {
            ViewAnimations.fadeOutAndHide(layoutFields);
            ViewAnimations.fadeInAndShow(layoutProgress);
        } else {
            ViewAnimations.fadeOutAndHide(layoutProgress);
            ViewAnimations.fadeInAndShow(layoutFields);
        }
    }
}
