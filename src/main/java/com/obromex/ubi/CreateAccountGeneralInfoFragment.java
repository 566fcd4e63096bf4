/*
 * Collects first name, last name, a phone number with its country, and terms acceptance for
 * account creation, then hands them to the hosting CreateAccountActivity. Views are bound in
 * onCreateView, and onViewCreated then wires the country spinner, the listeners and a disabled
 * next button. Focus loss, phone edits and checkbox changes all run validateForm, which shows the
 * first failing rule in the helper text and enables next only when every rule passes. Tapping the
 * terms link fetches the terms document through the activity's spice manager and shows it in a
 * dialog whose action ticks the checkbox.
 */
package com.obromex.ubi;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TermsDocument;
import com.obromex.dd.networking.request.ConfigRequest;
import com.obromex.dd.networking.responses.SettingsResponse;
import com.obromex.ubi.customviews.PhoneEditText;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.Locale;

public class CreateAccountGeneralInfoFragment extends BaseFormFragment implements View.OnClickListener {

    /**
     * Bundle keys are prefixed with the class simple name, e.g.
     * "CreateAccountGeneralInfoFragment.firstName", so they stay apart from other fragments'
     * entries in the same bundle.
     */
    private static final String firstNameKey = CreateAccountGeneralInfoFragment.class.getSimpleName() + ".firstName";
    private static final String lastNameKey = CreateAccountGeneralInfoFragment.class.getSimpleName() + ".lastName";
    private static final String phoneKey = CreateAccountGeneralInfoFragment.class.getSimpleName() + ".phone";
    /**
     * Built in setupViews from PhoneEditText.getCountries(); selectCountryFromPhone and the
     * spinner listener read items from it, so both need setupViews to have run.
     */
    private ArrayAdapter<PhoneEditText.Country> countryAdapter;

    public CreateAccountGeneralInfoFragment() {
    }

    @BindView(R.id.et_first_name)
    EditText mFirstName;
    @BindView(R.id.et_last_name)
    EditText mLastName;
    @BindView(R.id.et_phone)
    PhoneEditText mPhone;
    @BindView(R.id.country_spinner)
    Spinner countrySpinner;
    @BindView(R.id.tv_terms_service)
    TextView mTermsOfService;
    @BindView(R.id.cb_terms_services)
    CheckBox mTermsOfServiceCb;
    @BindView(R.id.helper)
    TextView mHelper;
    @BindView(R.id.btn_next)
    TextView mNextBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment object, and its field values, across
        // configuration changes.
        setRetainInstance(true);
        // Arguments, when present, are read with the same keys that onSaveInstanceState writes.
        Bundle args = getArguments();
        if (args != null) {
            restoreState(args);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static CreateAccountGeneralInfoFragment newInstance() {
        CreateAccountGeneralInfoFragment fragment = new CreateAccountGeneralInfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_account_general_info, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The phone is stored as the full getPhoneNumber() string, which restoreState later parses
        // to pick the country again.
        outState.putString(firstNameKey, mFirstName.getText().toString());
        outState.putString(lastNameKey, mLastName.getText().toString());
        outState.putString(phoneKey, mPhone.getPhoneNumber());
    }

    private void setupViews(View view) {

        // Ticking or unticking the terms box revalidates at once, so next becomes enabled as soon
        // as the last rule passes.
        mTermsOfServiceCb.setOnCheckedChangeListener((buttonView, isChecked) -> validateForm());
        // The text color comes from the "buttons_text_color" preference; a malformed color string
        // makes parseColor throw, which is only logged and leaves the default color.
        try {
            mNextBtn.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color", "#edf1f9")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Next stays disabled until validateForm finds every field valid.
        setButtonEnabled(mNextBtn, false);

        countryAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, PhoneEditText.getCountries());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        countrySpinner.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Passes the chosen Country to the phone field so the number is read against that
                // country.
                countrySpinner.setSelection(position);
                mPhone.setChosenCountry(countryAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // An empty phone makes selectCountryFromPhone pick the country that matches the device
        // locale.
        selectCountryFromPhone("");

        mNextBtn.setOnClickListener(this);
        mTermsOfService.setOnClickListener(this);
        setupListeners();
    }

    /**
     * Messages are checked in the order first name, last name, phone, terms, so only the first
     * failing rule is shown; e.g. an empty last name with an unticked box shows the last-name
     * error. The button state repeats the same four checks separately from the message.
     */
    @Override
    public void validateForm() {
        if (mFirstName.getText().toString().isEmpty()) {
            mHelper.setText(R.string.addDevice_error_first_name);
        } else if (mLastName.getText().toString().isEmpty()) {
            mHelper.setText(R.string.addDevice_error_last_name);
        } else if (!UbiTextUtils.isPhoneNumber(mPhone.getPhoneNumber())) {
            mHelper.setText(R.string.addDevice_error_phone);
        } else if (!mTermsOfServiceCb.isChecked()) {
            mHelper.setText(R.string.addDevice_term_service_check);
        } else {
            mHelper.setText("");
        }
        setButtonEnabled(mNextBtn, !mFirstName.getText().toString().isEmpty()
                && !mLastName.getText().toString().isEmpty()
                && UbiTextUtils.isPhoneNumber(mPhone.getPhoneNumber())
                && mTermsOfServiceCb.isChecked());

    }

    /**
     * A missing key yields null from getString, which selectCountryFromPhone treats like an empty
     * phone through TextUtils.isEmpty.
     */
    private void restoreState(Bundle savedInstanceState) {
        mFirstName.setText(savedInstanceState.getString(firstNameKey));
        mLastName.setText(savedInstanceState.getString(lastNameKey));
        selectCountryFromPhone(savedInstanceState.getString(phoneKey));
    }

    /**
     * From API 24 the primary locale is the first entry of the configuration's locale list; older
     * releases expose a single locale field.
     */
    @TargetApi(Build.VERSION_CODES.N)
    Locale getLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * With an empty or null phone, the spinner moves to the entry whose short name equals the
     * locale's country code, ignoring case (e.g. locale country "US" matches short name "us"), and
     * the phone field gets that country with no number. When nothing matches, country ends as the
     * last adapter item while the spinner selection stays as it was.
     */
    private void selectCountryFromPhone(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        PhoneEditText.Country country = null;
        if (TextUtils.isEmpty(phone)) {
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                country = countryAdapter.getItem(i);
                if (getLocale().getCountry().equalsIgnoreCase(country.getShortName())) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
            mPhone.setCountryAndNumber(country, "");
        } else {
            PhoneNumber phoneNumber = null;
            try {
                // With an empty default region, libphonenumber parses only numbers written in
                // international form with a leading plus; a parse failure is just logged and
                // leaves the spinner and phone field unchanged.
                phoneNumber = phoneUtil.parse(phone, "");
                String countryFromCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
                for (int i = 0; i < countryAdapter.getCount(); i++) {
                    country = countryAdapter.getItem(i);
                    if (country.getShortName().equalsIgnoreCase(countryFromCode)) {
                        countrySpinner.setSelection(i);
                        break;
                    }
                }
                // The field gets the national number without the country code, e.g. country code 1
                // with national number 2025550123 puts 2025550123 in the field.
                mPhone.setCountryAndNumber(country, String.valueOf(phoneNumber.getNationalNumber()));
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_terms_service:
                // The dialog view is inflated first so that loadTerms can fill its text and
                // progress bar while the dialog is showing.
                View view = View.inflate(getActivity(), R.layout.dialog_tos, null);
                loadTerms((TextView) view.findViewById(R.id.tvText),
                        (ProgressBar) view.findViewById(R.id.progressBar));
                // The dialog action ticks the terms box, and the box's change listener then runs
                // validateForm.
                DialogHelper.showViewDialog(getFragmentManager(), (materialDialog, dialogAction) -> {
                            mTermsOfServiceCb.setChecked(true);
                        }, getString(R.string.btn_go_back),
                        getActivity(), view);
                break;
            // Next is enabled only after validateForm passes, so the activity receives names and a
            // phone that have already been checked.
            case R.id.btn_next:
                ((CreateAccountActivity) getActivity()).saveCredentials(mFirstName.getText().toString()
                        , mLastName.getText().toString()
                        , mPhone.getPhoneNumber());
                break;
        }
    }

    /**
     * A loading message shows until the ConfigRequest finishes. Success with a terms document
     * renders its HTML; a request failure or a response without terms shows the error text. In
     * every case the progress bar fades out.
     */
    private void loadTerms(TextView tvTerms, ProgressBar progressBar) {
        tvTerms.setText(getString(R.string.welcome_TOS_loading));
        ((CreateAccountActivity) getActivity()).spiceManager.execute(new ConfigRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((SettingsResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                showTermsError(tvTerms, progressBar);
            }

            public void handleResponse(SettingsResponse response) {
                TermsDocument terms = response.getSettings();
                if (terms != null) {
                    showTerms(terms.getContent(), tvTerms, progressBar);
                } else {
                    showTermsError(tvTerms, progressBar);
                }
            }
        });
    }

    private void showTerms(String text, TextView tvTerms, ProgressBar progressBar) {
        // Html.fromHtml turns the document's HTML content into styled text, and the gravity aligns
        // it to the start edge.
        tvTerms.setText(Html.fromHtml(text));
        tvTerms.setGravity(Gravity.START);
        ViewAnimations.fadeOutAndHide(progressBar);
    }

    private void showTermsError(TextView tvTerms, ProgressBar progressBar) {
        tvTerms.setText(getString(R.string.welcome_TOS_error));
        ViewAnimations.fadeOutAndHide(progressBar);
    }

    /**
     * The name fields clear the helper while focused and validate when focus leaves, so errors
     * appear after editing and not on each keystroke; the phone field instead validates after
     * every text change.
     */
    private void setupListeners() {
        mFirstName.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mHelper.setText("");
            } else {
                validateForm();
            }
        });

        mLastName.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mHelper.setText("");
            } else {
                validateForm();
            }
        });

        mPhone.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }
        });
    }
}
