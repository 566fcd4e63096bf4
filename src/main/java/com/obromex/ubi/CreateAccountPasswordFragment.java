/*
 * Takes the new account password twice, masks both inputs, and passes the password to the hosting
 * CreateAccountActivity through setVerificationCode. onViewCreated colors and disables next, then
 * sets up masking and focus listeners that call validateForm. validateForm shows a hint and
 * enables next only for a strong password whose confirmation matches. Tapping next checks equality
 * again and runs UbiTextUtils.validatePasswordWithToast before handing the password over.
 */
package com.obromex.ubi;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.MaskedPasswordTransformation;
import com.obromex.ubi.utils.UbiTextUtils;
import com.selective.drive.R;

public class CreateAccountPasswordFragment extends BaseFormFragment implements View.OnClickListener {

    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.et_confirm_password)
    EditText etConfirmPassword;
    @BindView(R.id.btn_next)
    TextView nextButton;
    @BindView(R.id.helper)
    TextView mHelper;

    public CreateAccountPasswordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the typed passwords across configuration changes.
        setRetainInstance(true);
    }

    public static Fragment newInstance() {
        CreateAccountPasswordFragment fragment = new CreateAccountPasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_account_password, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupNextButton();
        setupPasswordFields();
    }

    private void setupNextButton() {
        try {
            // A malformed "buttons_text_color" preference only logs the parse error and keeps the
            // default text color.
            nextButton.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color", "#edf1f9")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        nextButton.setOnClickListener(this);

        // Next stays disabled until validateForm sees a strong password and a matching
        // confirmation.
        setButtonEnabled(nextButton, false);
    }

    private void setupPasswordFields() {
        etPassword.setTransformationMethod(new MaskedPasswordTransformation());
        etConfirmPassword.setTransformationMethod(new MaskedPasswordTransformation());
        setupFocusListeners();
    }

    private void setupFocusListeners() {
        // Entering the first field clears the helper, and leaving it validates.
        etPassword.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mHelper.setText("");
            } else {
                validateForm();
            }
        });

        etConfirmPassword.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // The watcher runs validateForm after every edit of the confirm field, so the
                // match is checked while typing.
                etConfirmPassword.addTextChangedListener(new TextWatcher() {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // On a mismatch the user only gets a toast. A matching password must still pass
                // validatePasswordWithToast, which reports its own failure, and the activity is
                // called only while the fragment is attached.
                if (etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
                    if (UbiTextUtils.validatePasswordWithToast(getActivity(), etPassword.getText().toString())) {
                        if (getActivity() != null)
                            ((CreateAccountActivity) getActivity()).setVerificationCode(etPassword.getText().toString());
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.passwords_dont_match),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void validateForm() {
        // The strength hint appears only once the password is longer than 7 characters, e.g. a
        // weak 8-character entry shows it and a weak 5-character one does not. The mismatch hint
        // waits until the confirmation is at least as long as the password. Enabling next ignores
        // both length gates and needs only strength plus exact equality.
        if (!UbiTextUtils.isStrongPassword(etPassword.getText().toString())
                && etPassword.getText().length() > 7) {
            mHelper.setText(R.string.addDevice_password_not_match_criteria);
        } else if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())
                && etConfirmPassword.getText().length() >= etPassword.getText().length()) {
            mHelper.setText(R.string.passwords_dont_match);
        } else {
            mHelper.setText("");
        }

        setButtonEnabled(nextButton, UbiTextUtils.isStrongPassword(etPassword.getText().toString())
                && etConfirmPassword.getText().toString().equals(etPassword.getText().toString()));
    }
}
