/*
 * Shows the final account-creation screen: a submit button starts disabled, and after a fixed
 * delay the completion and check-email views appear and submit is enabled. Tapping submit asks the
 * hosting CreateAccountActivity for its next page. validateForm is empty here, so the call in
 * onResume has no effect and the delay alone controls the button.
 */
package com.obromex.ubi;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.dd.UBIApplication;
import com.selective.drive.R;

public class CreateAccountSummaryFragment extends BaseFormFragment implements View.OnClickListener {

    @BindView(R.id.btn_submit)
    TextView btnSubmit;
    @BindView(R.id.addDevice_summary_exclamation)
    TextView tvRegComplete;
    @BindView(R.id.iv_email)
    ImageView ivEmailConfirm;
    @BindView(R.id.check_email)
    TextView tvCheckEmail;
    @BindView(R.id.check_email_to_cinform)
    TextView tvCheckEmailToConfirm;

    public CreateAccountSummaryFragment() {

    }

    public static Fragment newInstance() {
        CreateAccountSummaryFragment fragment = new CreateAccountSummaryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_create_summary, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupSubmitButton();
        setupClickListener();

    }

    @Override
    public void onResume() {
        super.onResume();
        validateForm();
    }

    private void setupSubmitButton() {
        try {
            // A malformed color preference is only logged, and the button keeps its default text
            // color.
            btnSubmit.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color", "#edf1f9")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setButtonEnabled(btnSubmit, false);

        // The 15000 ms delay is a 15-second wait; posting on a view runs the reveal on the main
        // thread, where view changes are allowed.
        tvRegComplete.postDelayed(() -> {
            tvRegComplete.setVisibility(View.VISIBLE);
            ivEmailConfirm.setVisibility(View.VISIBLE);
            tvCheckEmail.setVisibility(View.VISIBLE);
            tvCheckEmailToConfirm.setVisibility(View.VISIBLE);
            setButtonEnabled(btnSubmit, true);
        }, 15000);
    }

    private void setupClickListener() {
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // getActivity() is null once the fragment is detached, so a click at that point
                // does nothing.
                if (getActivity() != null)
                    ((CreateAccountActivity) getActivity()).nextPage();
                break;
        }

    }

    @Override
    void validateForm() {
    }
}
