/*
 * Builds a welcome dialog that greets the user by the stored first name, shows an
 * account-activation notice only to an owner whose stored status is "awaiting_for_confirmation",
 * and puts the count returned by VehicleUtils.countUntrackedVehicles in red inside a plural
 * message. The vehicle list comes in through the constructor and is read once in onCreateDialog.
 * Both buttons call back into onClick, which either opens SetupDriversActivity or dismisses. show
 * commits the fragment itself and only logs an IllegalStateException, so in that case the dialog
 * is simply not shown.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.SetupDriversActivity;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.StyledFormatter;
import com.obromex.ubi.utils.VehicleUtils;
import com.selective.drive.R;

import java.util.List;

/**
 * Lint flags fragments with non-default constructors; the warning is suppressed so the vehicle
 * list can be passed in directly.
 */
@SuppressLint("ValidFragment")
public class FirstSignInDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback {

    public FirstSignInDialog() {
    }

    /**
     * Set only by the one-argument constructor; setRetainInstance in onCreate keeps this instance,
     * and so the list, across configuration changes.
     */
    private List<Vehicle> vehicles;

    public FirstSignInDialog(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_first_sign_in_setup, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        String userName = UBIApplication.getPreferences().getString("first_name", "");
        tvTitle.setText(String.format(getString(R.string.HomeActivity_setup_dialog_title), userName));

        TextView tvActivateAccount = (TextView) view.findViewById(R.id.tvActivateAccount);
        // Both conditions must hold; a missing status falls back to "", which never matches, so
        // the notice stays hidden.
        if (VehicleUtils.isOwner() && UBIApplication.getPreferences().getString("status", "").equals("awaiting_for_confirmation")) {
            tvActivateAccount.setVisibility(View.VISIBLE);
        } else {
            tvActivateAccount.setVisibility(View.GONE);
        }

        int untrackedVehiclesCount = VehicleUtils.countUntrackedVehicles(vehicles);
        TextView tvBody = (TextView) view.findViewById(R.id.tvBody);
        // The padded count is what gets coloured, e.g. 3 vehicles gives " 3 " with the red span
        // over all 3 characters; a count of 0 gives a single space so the pattern still gets an
        // argument.
        SpannableString st = new SpannableString(untrackedVehiclesCount > 0 ? " " + untrackedVehiclesCount + " " : " ");
        st.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.red)), 0,
                st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The plural form is chosen by the raw count (for example 1 picks the singular form), and
        // StyledFormatter fills that pattern with the span so the colour survives.
        tvBody.setText(StyledFormatter.format(getResources().getQuantityText(R.plurals.HomeActivity_driver_accounts_to_setup_count, untrackedVehiclesCount), st));

        return new MaterialDialog.Builder(getActivity())
                .customView(view, false)
                .positiveText(R.string.HomeActivity_get_started)
                .positiveColorRes(R.color.blue)
                .negativeText(R.string.HomeActivity_not_now)
                .negativeColorRes(R.color.blue)
                .contentColorRes(R.color.white)
                .onPositive(this)
                .onNegative(this)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment, with its vehicles field, across configuration changes instead
        // of rebuilding it.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreenView(getContext(), "Welcome dialog");
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // Only POSITIVE has its own branch; the negative button, which is also routed here by
        // onNegative, falls through to default and is tracked as "Not Now click".
        switch (which) {
            case POSITIVE:
                AnalyticsTracker.trackEvent(getContext(), "Get Started! click");
                Intent manageDrivers = new Intent(getActivity(), SetupDriversActivity.class);
                // Opens driver setup with the "isDriver" extra set to true.
                manageDrivers.putExtra("isDriver", true);
                startActivity(manageDrivers);
                // Must run right after startActivity so the slide animations apply to this
                // transition.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // Uses the state-loss variant because the host may already have saved its state
                // once the new activity starts, when a plain dismiss would throw.
                dismissAllowingStateLoss();
                break;
            case NEUTRAL:
            default:
                AnalyticsTracker.trackEvent(getContext(), "Not Now click");
                dismiss();
                break;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Replaces the default show with the same add-and-commit. commit throws
        // IllegalStateException after the host has saved its state, and catching it here keeps
        // that from crashing the caller.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }
}
