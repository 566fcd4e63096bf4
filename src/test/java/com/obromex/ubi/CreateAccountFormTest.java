/*
 * Checks the validation rules of the three account-creation pages that the activity's pager shows.
 * Each test gets a fresh activity, and page() makes one index current, runs the main looper and
 * finds that page's fragment by class. The test then sets the page's fields, calls validateForm
 * directly and reads two results: the helper text (the message of the first broken rule, or ""
 * when all hold) and whether btn_next is enabled. The steps in each test run in order, and each
 * step changes one field of the state the previous step left behind.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obromex.ubi.customviews.PhoneEditText;
import com.selective.drive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules of the account creation's forms: each page shows the first broken rule and keeps its
 * button disabled until all hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CreateAccountFormTest {
    /**
     * Built anew before each test in openForms.
     */
    private CreateAccountActivity activity;

    @Before
    public void openForms() {
        // view animations run as a phone runs them, while drawn (Robolectric's own runner never ends the
        // sign-in screen's endless progress rotation)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // as on a phone, a spinner tells its listener of a new selection only (not Robolectric's legacy shadow)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        com.obromex.dd.networking.SpiceTestSupport.bindNetworkingService();
        // setup() runs the activity through create, start, resume and visible, so the pager and
        // its fragments exist afterwards.
        activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
    }

    private <T extends Fragment> T page(Class<T> type, int index) {
        // The index only decides which page becomes current. Idling the main looper lets the pager
        // attach that page's fragment, which is then found by class among all the fragments the
        // manager holds.
        activity.pager.setCurrentItem(index);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // Fails with the page class's simple name when no attached fragment has that class.
        throw new AssertionError(type.getSimpleName());
    }

    private String helper(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.helper)).getText().toString();
    }

    private boolean nextEnabled(Fragment page) {
        return page.getView().findViewById(R.id.btn_next).isEnabled();
    }

    @Test
    public void emailMustBeValidAndRepeated() {
        CreateAccountEmailFragment email = page(CreateAccountEmailFragment.class, 0);
        // The confirmation is still empty, yet the format message is expected rather than a
        // mismatch, so the format rule is reported first.
        email.mEmail.setText("new.owner@mail");
        email.validateForm();
        assertEquals(activity.getString(R.string.addDevice_error_email), helper(email));
        assertFalse(nextEnabled(email));

        email.mEmail.setText("new.owner@mail.example");
        // The format is now valid, and the two fields differ only in their last letters, so the
        // mismatch message is the first broken rule.
        email.mEmailConfirm.setText("new.owner@mail.exampel");
        email.validateForm();
        assertEquals(activity.getString(R.string.addDevice_email_not_match), helper(email));
        assertFalse(nextEnabled(email));

        email.mEmailConfirm.setText("new.owner@mail.example");
        email.validateForm();
        // An empty helper means every rule holds.
        assertEquals("", helper(email));
        assertTrue(nextEnabled(email));
    }

    @Test
    public void passwordMustBeStrongAndRepeated() {
        CreateAccountPasswordFragment password = page(CreateAccountPasswordFragment.class, 1);
        // "lowercase1" has no capital letter or symbol, and the criteria message is expected
        // before any comparison with the empty confirmation.
        password.etPassword.setText("lowercase1");
        password.validateForm();
        assertEquals(activity.getString(R.string.addDevice_password_not_match_criteria), helper(password));
        assertFalse(nextEnabled(password));

        // This password meets the strength rule, so the only difference left is the confirmation's
        // last digit (7 against 8).
        password.etPassword.setText("Sunny-Road-7");
        password.etConfirmPassword.setText("Sunny-Road-8");
        password.validateForm();
        assertEquals(activity.getString(R.string.passwords_dont_match), helper(password));
        assertFalse(nextEnabled(password));

        password.etConfirmPassword.setText("Sunny-Road-7");
        password.validateForm();
        // Only the button is checked here and not the helper text.
        assertTrue(nextEnabled(password));
    }

    @Test
    public void generalInfoNeedsNamesPhoneAndTerms() {
        CreateAccountGeneralInfoFragment info = page(CreateAccountGeneralInfoFragment.class, 2);
        CheckBox terms = info.getView().findViewById(R.id.cb_terms_services);
        PhoneEditText phone = info.getView().findViewById(R.id.et_phone);
        // Everything except the first name is valid, so the first-name message must be the one
        // shown.
        info.mLastName.setText("Nolan");
        phone.setPhoneNumber("2015550123");
        terms.setChecked(true);
        info.validateForm();
        assertEquals(activity.getString(R.string.addDevice_error_first_name), helper(info));
        assertFalse(nextEnabled(info));

        info.mFirstName.setText("Nora");
        // With the first name now set, a five-digit number is the first broken rule.
        phone.setPhoneNumber("20155");
        info.validateForm();
        assertEquals(activity.getString(R.string.addDevice_error_phone), helper(info));

        phone.setPhoneNumber("2015550123");
        // The phone is valid again and only the terms box is unchecked.
        terms.setChecked(false);
        info.validateForm();
        assertEquals(activity.getString(R.string.addDevice_term_service_check), helper(info));
        assertFalse(nextEnabled(info));

        terms.setChecked(true);
        info.validateForm();
        assertEquals("", helper(info));
        assertTrue(nextEnabled(info));
        // The ten typed digits come back with the +1 prefix: "2015550123" becomes "+12015550123".
        assertEquals("+12015550123", phone.getPhoneNumber());
    }
}
