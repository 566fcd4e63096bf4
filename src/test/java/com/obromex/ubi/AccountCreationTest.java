package com.obromex.ubi;

import static com.obromex.ubi.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.ubi.customviews.PhoneEditText;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubs.backend.Backend;

/**
 * Account creation from the sign-in screen against the stand-in backend: the four steps register
 * the account, and the new owner then signs in with it; an e-mail already taken is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountCreationTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // view animations run as a phone runs them, while drawn (Robolectric's own runner never ends the
        // sign-in screen's endless progress rotation)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // as on a phone, a spinner tells its listener of a new selection only (not Robolectric's legacy shadow)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        SpiceTestSupport.startBackend();
        SpiceTestSupport.bindNetworkingService();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("account_order_create", true).putBoolean("initialized", true).commit();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    /** Waits until the app starts an activity of the given class, and returns its intent. */
    static Intent waitForStart(Class<? extends Activity> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        StringBuilder others = new StringBuilder();
        try {
            waitFor(() -> {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && type.getName().equals(next.getComponent().getClassName())) started[0] = next;
                else if (next != null) others.append(next.getComponent().getShortClassName()).append(' ');
                return started[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + ", started: " + others);
        }
        return started[0];
    }

    private static JSONObject user(String email) {
        for (JSONObject u : Backend.store().all("users")) {
            if (email.equals(u.optString("email"))) return u;
        }
        return null;
    }

    private CreateAccountActivity openCreateAccount() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btnCreateAccount).performClick();
        Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(CreateAccountActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
    }

    private static View page(CreateAccountActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Picks the phone's country on the general info page. */
    static void selectCountry(View page, String region) {
        Spinner spinner = page.findViewById(R.id.country_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (region.equals(((PhoneEditText.Country) spinner.getItemAtPosition(i)).getShortName())) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types into a field of a page and leaves it, as the user moves to the next one. */
    private static void type(View page, int id, String text) {
        TextView field = page.findViewById(id);
        field.requestFocus();
        field.setText(text);
        page.findViewById(R.id.btn_next).requestFocus();
    }

    @Test
    public void newUserCreatesAnAccountInFourStepsAndSignsInWithIt() throws Exception {
        CreateAccountActivity activity = openCreateAccount();

        View email = page(activity, CreateAccountEmailFragment.class);
        type(email, R.id.et_email, "nora.nolan@mail.example");
        type(email, R.id.et_email_confirm, "nora.nolan@mail.example");
        email.findViewById(R.id.btn_next).performClick();
        waitFor(() -> activity.pager.getCurrentItem() == 1);

        View password = page(activity, CreateAccountPasswordFragment.class);
        type(password, R.id.et_password, "Sunny-Road-7");
        type(password, R.id.et_confirm_password, "Sunny-Road-7");
        password.findViewById(R.id.btn_next).performClick();
        waitFor(() -> activity.pager.getCurrentItem() == 2);

        View info = page(activity, CreateAccountGeneralInfoFragment.class);
        type(info, R.id.et_first_name, "Nora");
        type(info, R.id.et_last_name, "Nolan");
        selectCountry(info, "US");
        ((PhoneEditText) info.findViewById(R.id.et_phone)).setPhoneNumber("2015550123");
        ((CheckBox) info.findViewById(R.id.cb_terms_services)).setChecked(true);
        info.findViewById(R.id.btn_next).performClick();
        waitFor(() -> activity.pager.getCurrentItem() == 3);

        JSONObject created = user("nora.nolan@mail.example");
        assertNotNull(created);
        assertEquals("Nora", created.getString("first_name"));
        assertEquals("+12015550123", created.getString("phone_number"));
        assertEquals("owner", created.getString("role"));

        // The summary's Submit opens after a while; back from the summary ends the sign-up.
        View summary = page(activity, CreateAccountSummaryFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.check_email).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Signing in with the new account: a first sign-in leads to the onboarding.
        prefs.edit().remove("auth_key").commit();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((TextView) signIn.findViewById(R.id.username)).setText("nora.nolan@mail.example");
        ((TextView) signIn.findViewById(R.id.password)).setText("Sunny-Road-7");
        signIn.findViewById(R.id.btnSignIn).performClick();
        waitFor(() -> !prefs.getString("auth_key", "").isEmpty());
        waitForStart(WelcomeActivity.class);
    }

    @Test
    public void takenEmailIsRefusedWithTheFormMessage() throws Exception {
        CreateAccountActivity activity = openCreateAccount();
        View email = page(activity, CreateAccountEmailFragment.class);
        type(email, R.id.et_email, "owner@tenant.example");
        type(email, R.id.et_email_confirm, "owner@tenant.example");
        email.findViewById(R.id.btn_next).performClick();
        TextView helper = email.findViewById(R.id.helper);
        waitFor(() -> helper.getText().length() > 0);

        assertEquals(activity.getString(R.string.addDevice_email_exist), helper.getText().toString());
        assertEquals(0, activity.pager.getCurrentItem());
        assertEquals(View.VISIBLE, email.findViewById(R.id.btn_login).getVisibility());
    }
}
