/*
 * First page of the sign-up wizard. It collects an email typed twice, enables Next only when the
 * address is valid and both entries match, and asks the server whether the address is free.
 * Validation runs when the email field loses focus, and on every edit of the confirmation field
 * once that field has been focused. Next runs CheckEmailRequest through the host activity's shared
 * SpiceManager. A free address advances the wizard and records it as the login; a taken one
 * reveals the login button, which finishes the activity.
 */
package com.obromex.ubi;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.request.CheckEmailRequest;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class CreateAccountEmailFragment extends BaseFormFragment implements View.OnClickListener {

    private static final String EMAIL_KEY = CreateAccountEmailFragment.class.getSimpleName() + ".email";

    @BindView(R.id.email)
    EditText mEmail;
    @BindView(R.id.emailConfirm)
    EditText mEmailConfirm;
    @BindView(R.id.helper)
    TextView mHelper;
    @BindView(R.id.btn_next)
    TextView mNextBtn;
    @BindView(R.id.btn_login)
    TextView mLoginBtn;

    private static final String EMAIL_CONFIRM_KEY = CreateAccountEmailFragment.class.getSimpleName() + ".email";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // State is read from the fragment arguments rather than from savedInstanceState.
        Bundle savedState = getArguments();
        if (savedState != null) {
            restoreState(savedState);
        }

    }

    public static CreateAccountEmailFragment newInstance() {
        return new CreateAccountEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_account_email, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Buttons are configured here because the views are bound only in onCreateView.
        setupButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EMAIL_CONFIRM_KEY, mEmailConfirm.getText().toString());
        outState.putString(EMAIL_KEY, mEmail.getText().toString());
    }

    private void setupButtons() {
        try {
            // The text color comes from the app preferences, with "#edf1f9" as the default. A
            // string that Color.parseColor rejects is caught and printed, and the layout's own
            // color stays.
            mNextBtn.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color", "#edf1f9")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mLoginBtn.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color", "#edf1f9")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Next stays disabled until validateForm accepts the input.
        setButtonEnabled(mNextBtn, false);

        setupEmailListeners();

        mNextBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);

    }

    private void setupEmailListeners() {
        mEmail.setOnFocusChangeListener((v, hasFocus) -> {
            // Leaving the email field validates the form. Entering it clears any helper message.
            if (!hasFocus) {
                validateForm();
            } else {
                mHelper.setText("");
            }
        });

        mEmailConfirm.setOnFocusChangeListener((v, hasFocus) -> {
            // The watcher is attached when the field gains focus, so from then on every edit of
            // the confirmation runs validateForm.
            if (hasFocus) {
                mEmailConfirm.addTextChangedListener(new TextWatcher() {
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
        });
    }

    private void restoreState(Bundle savedState) {
        mEmail.setText(savedState.getString(EMAIL_KEY));
        mEmailConfirm.setText(savedState.getString(EMAIL_CONFIRM_KEY));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Progress is shown before the request, and both response paths hide it again.
                if (getActivity() != null) {
                    ((CreateAccountActivity) getActivity()).showProgress();
                    ((CreateAccountActivity) getActivity()).spiceManager.execute(new CheckEmailRequest(mEmail.getText().toString()), new RequestListener<Boolean>() {
                        @Override
                        public void onRequestSuccess(Boolean availability) {
                            handleAvailability(availability);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            ((CreateAccountActivity) getActivity()).hideProgress();
                            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        }

                        public void handleAvailability(Boolean availability) {
                            ((CreateAccountActivity) getActivity()).hideProgress();
                            // A true availability means the address is free: the wizard advances
                            // and the email becomes the login. A false one shows the login button
                            // and an already-exists message, and disables Next.
                            if (availability) {
                                ((CreateAccountActivity) getActivity()).nextPage();
                                ((CreateAccountActivity) getActivity()).setLogin(mEmail.getText().toString());
                            } else {
                                mLoginBtn.setVisibility(View.VISIBLE);
                                mHelper.setText(R.string.addDevice_email_exist);
                                setButtonEnabled(mNextBtn, false);
                            }
                        }
                    });

                }
                break;
            case R.id.btn_login:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void validateForm() {
        String insuranceError = "";


        if (!UbiTextUtils.isNonEmptyEmail(mEmail.getText().toString())) {
            insuranceError = getString(R.string.addDevice_error_email);
        } else if (!mEmailConfirm.getText().toString().equals(mEmail.getText().toString()) && mEmailConfirm.getText().length() >= mEmail.getText().length()) {
            insuranceError = getString(R.string.addDevice_email_not_match);
        }

        mHelper.setText(insuranceError);

        boolean isValid = TextUtils.isEmpty(insuranceError);
        // Button state is decided apart from the message and needs a valid email and an exact
        // match. A short, mismatching confirmation therefore disables Next without showing any
        // text.
        if (!UbiTextUtils.isNonEmptyEmail(mEmail.getText().toString())) {
            isValid = false;
        }
        if (!mEmailConfirm.getText().toString().equals(mEmail.getText().toString())) {
            isValid = false;
        }

        // Runs on each validation, so Next turns off again as soon as the two entries stop
        // matching.
        if (isValid) {
            setButtonEnabled(mNextBtn, true);
        } else {
            setButtonEnabled(mNextBtn, false);
        }

    }

}
