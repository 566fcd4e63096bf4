package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubs.backend.Backend;

/**
 * Account creation from the seeded tenant's sign-in screen against the stand-in backend: the four
 * steps register the account, and the new owner then signs in with it; an e-mail already taken is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountCreationTest {

    @After
    public void tearDown() {
        // Stops the backend that openCreateAccount started, so every test begins with a freshly
        // started one.
        Backend.stop();
    }

    /** The app started afresh; the user taps Create account on its sign-in screen. */
    private static PhoneHost openCreateAccount() throws Exception {
        PhoneHost.startBackend(443);
        PhoneHost phone = new PhoneHost();
        phone.launch();
        phone.runUntil("SignInActivity", 20000);
        phone.tap("btnCreateAccount");
        phone.runUntil("CreateAccountActivity", 5000);
        return phone;
    }

    /** Scrolls the page of the field down to its Next, taps it and waits for the pager to show the page. */
    private static void next(PhoneHost phone, String field, int page) throws Exception {
        // Walks up from the field to the pager and scrolls each ScrollView on the way to its end
        // (ScrollView clamps the large offset), so btn_next is on screen when tapped.
        for (View shown = phone.view(field); !(shown instanceof ViewPager); shown = (View) shown.getParent()) {
            if (shown instanceof android.widget.ScrollView) shown.scrollTo(0, 100000);
        }
        phone.run(100);
        phone.tap("btn_next");
        ViewPager pager = (ViewPager) phone.view("pager");
        // Polls at most 100 × 100 ms (10 s) for the pager to reach the page; running out is not
        // reported here, so the next step fails instead.
        for (int i = 0; i < 100 && pager.getCurrentItem() != page; i++) phone.run(100);
        phone.run(1000);
    }

    /**
     * Null when the backend holds no user with this e-mail, which assertNotNull then reports.
     */
    private static JSONObject user(String email) {
        for (JSONObject u : Backend.store().all("users")) {
            if (email.equals(u.optString("email"))) return u;
        }
        return null;
    }

    @Test
    public void newUserCreatesAnAccountInFourStepsAndSignsInWithIt() throws Exception {
        PhoneHost phone = openCreateAccount();
        phone.type("et_email", "nora.nolan@mail.example");
        phone.type("et_email_confirm", "nora.nolan@mail.example");
        next(phone, "et_email_confirm", 1);
        phone.type("et_password", "Sunny-Road-7");
        phone.type("et_confirm_password", "Sunny-Road-7");
        next(phone, "et_confirm_password", 2);
        phone.type("et_first_name", "Nora");
        phone.type("et_last_name", "Nolan");
        phone.type("phone_number", "2015550123"); // the phone's country (US) is preset
        phone.tap("cb_terms_services");
        next(phone, "phone_number", 3);


        JSONObject created = user("nora.nolan@mail.example");
        assertNotNull(created);
        assertEquals("Nora", created.getString("first_name"));
        // The ten digits typed are stored with the preset US country code: "+1" + "2015550123" =
        // "+12015550123".
        assertEquals("+12015550123", created.getString("phone_number"));
        assertEquals("owner", created.getString("role"));

        // The summary asks to check the mail after a while; back from it ends the sign-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, phone.view("check_email").getVisibility());
        phone.current().onBackPressed();
        assertEquals(null, phone.run(1000));

        // The app started again: the new owner, signed in by the sign-up, is led to the onboarding.
        phone.launch();
        assertEquals("WelcomeActivity", phone.runUntil("WelcomeActivity", 20000).getClass().getSimpleName());
    }

    @Test
    public void takenEmailIsRefusedWithTheFormMessage() throws Exception {
        PhoneHost phone = openCreateAccount();
        phone.type("et_email", "owner@tenant.example");
        phone.type("et_email_confirm", "owner@tenant.example");
        phone.tap("btn_next");
        TextView helper = (TextView) phone.view("helper");
        // Waits at most 10 s for the backend's refusal to fill the helper; until then it is empty.
        for (int i = 0; i < 100 && helper.getText().length() == 0; i++) phone.run(100);

        assertEquals(phone.current().getString(com.selective.drive.R.string.addDevice_email_exist), helper.getText().toString());
        // A refused e-mail keeps the user on the first page.
        assertEquals(0, ((ViewPager) phone.view("pager")).getCurrentItem());
        assertEquals(View.VISIBLE, phone.view("btn_login").getVisibility());
    }
}
