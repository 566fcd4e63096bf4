package com.obromex.ubi;

import static com.obromex.ubi.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selective.drive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** Settings, the text reply while driving, help and education, as the signed-in owner. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so these are read afresh each time; the assertions
     * read what the screens wrote here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void tripDeletionSettingIsKeptOnTheServer() throws Exception {
        SignedInPhone.signIn("owner@tenant.example", "owner-pass-1");
        SettingsIssuesActivity screen = SignedInPhone.open(SettingsIssuesActivity.class, new Intent(app, SettingsIssuesActivity.class));
        ToggleButton deletion = screen.findViewById(R.id.switchTripDeletion);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.container_acc_settings).getVisibility());
        // The pref key shows up only once the server's setting has been read. settle then idles
        // the main looper about 20 more times for 50 ms each, so the load's remaining callbacks
        // run before the toggle is clicked.
        waitFor(() -> prefs.contains("trip_deletion_pref")); // the server's setting has been read
        SignedInPhone.settle();

        deletion.performClick();
        // The click must set account 1's account_settings.trip_deletion.active to true on the
        // server.
        waitFor(() -> Backend.store().find("accounts", 1).optJSONObject("account_settings")
                .optJSONObject("trip_deletion").optBoolean("active"));
        // The toggle is enabled again once the screen is done with the request; only then are its
        // checked state and the stored pref asserted.
        waitFor(deletion::isEnabled);
        assertTrue(deletion.isChecked());
        assertTrue(prefs.getBoolean("trip_deletion_pref", false));

        screen.findViewById(R.id.llCallingSettings).performClick();
        // Robolectric records the started activity rather than running it, so this only checks
        // which screen the row opens.
        assertEquals(CallingSettingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textReplyWhileDrivingIsSaved() {
        // Every phone and SMS permission the screen may check is granted up front. This test needs
        // no sign-in or backend.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        CallingSettingActivity screen = Robolectric.buildActivity(CallingSettingActivity.class).setup().get();
        screen.findViewById(R.id.btnToggleCalling).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.autoTextContainer).getVisibility());
        ((TextView) screen.findViewById(R.id.editAutoText)).setText("Driving, back soon");
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(prefs.getBoolean("sms_response", false));
        assertEquals("Driving, back soon", prefs.getString("sms_response_text", ""));
        // Saving closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpAndEducationTextsAreShown() throws Exception {
        SignedInPhone.signIn("owner@tenant.example", "owner-pass-1");
        String help = Backend.store().tenant().getString("help_body");
        HelpActivity helpScreen = SignedInPhone.open(HelpActivity.class, new Intent(app, HelpActivity.class));
        WebView web = helpScreen.findViewById(R.id.web_help);
        // The test polls until the help WebView's last loadDataWithBaseURL call carries exactly
        // the tenant's help_body.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && help.equals(shadowOf(web).getLastLoadDataWithBaseURL().data));

        // The stringResource extra names the topic; "speeding" must yield the speeding text
        // checked below.
        EducationActivity education = SignedInPhone.open(EducationActivity.class,
                new Intent(app, EducationActivity.class).putExtra("stringResource", "speeding"));
        TextView content = education.findViewById(R.id.tvContent);
        waitFor(() -> content.getText().toString().startsWith("Stay within the posted limit"));
    }
}
