/*
 * Collects the details of finished maintenance work (completion date, service location and
 * odometer reading) and passes them to the hosting MaintenanceActivity through scheduleService.
 * The date starts at today and changes through a DatePickerFragment that calls back
 * onDateSelected. The location is filled from ChooseMaintenancePlaceNameActivity via request code
 * 9627 and onActivityResult, and the odometer text is regrouped with US separators as the user
 * types. OK checks the location when it is required and dismisses only when the check passes,
 * which is why the dialog is non-cancelable and has auto-dismiss off.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.ubi.ChooseMaintenancePlaceNameActivity;
import com.obromex.ubi.MaintenanceActivity;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class MaintenanceCompleteDialog extends DialogFragment implements View.OnClickListener, MaterialDialog.SingleButtonCallback, DatePickerFragment.OnDateSelectedListener {

    /**
     * The US locale fixes the grouping separator to a comma, both when formatting the odometer and
     * when stripping it in getOdometerValue.
     */
    private final DecimalFormat integerFormat = (DecimalFormat) NumberFormat.getIntegerInstance(Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    private EditText completedOnField;
    private EditText serviceLocationField;
    private EditText odometerField;
    /**
     * Holds the chosen completion date. It is created when the dialog is built, so its time of day
     * is that moment; later picks change only the date.
     */
    private Calendar calendar;
    private TextView titleView;

    private final Maintenance maintenance;
    private final List<MaintenanceAction> maintenanceActions;
    /**
     * When true, OK refuses to proceed while the location field is empty.
     */
    private boolean requireServiceLocation;
    /**
     * Plural resource for the title, chosen by the number of maintenance actions.
     */
    private int pluralResId;
    private float odometerValue;

    /**
     * Makes the location optional and uses the regular title plural.
     */
    public MaintenanceCompleteDialog(Maintenance maintenance, List<MaintenanceAction> maintenanceActions, float odometerValue) {
        this(maintenance, maintenanceActions, false, R.plurals.Maintenances_service_completed_regular, odometerValue);
    }

    public MaintenanceCompleteDialog(Maintenance maintenance, List<MaintenanceAction> maintenanceActions, boolean requireServiceLocation, int pluralResId, float odometerValue) {
        this.maintenance = maintenance;
        this.maintenanceActions = maintenanceActions;
        this.requireServiceLocation = requireServiceLocation;
        this.pluralResId = pluralResId;
        this.odometerValue = odometerValue;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View viewRoot = getActivity().getLayoutInflater().inflate(R.layout.dialog_maintenance_complete, null);
        viewRoot.findViewById(R.id.vwClose).setOnClickListener(this);
        completedOnField = (EditText) viewRoot.findViewById(R.id.etCompletedOn);
        completedOnField.setOnClickListener(this);
        calendar = Calendar.getInstance();
        completedOnField.setText(dateFormat.format(calendar.getTime()));
        titleView = (TextView) viewRoot.findViewById(R.id.tvDialogTitle);
        // The title wording follows the action count, so 1 action and 3 actions can get different
        // forms.
        titleView.setText(getResources().getQuantityString(pluralResId, maintenanceActions.size()));
        odometerField = (EditText) viewRoot.findViewById(R.id.etOdometerAtService);
        // The watcher is attached before the initial text is set, so that text already passes
        // through the regrouping logic.
        odometerField.addTextChangedListener(new OdometerTextWatcher());
        // Integer formatting rounds away any fraction, so a reading of 12345.6 shows as 12,346.
        odometerField.setText(NumberFormat.getIntegerInstance(Locale.US).format(odometerValue));
        // Puts the caret at the end of the prefilled reading.
        odometerField.setSelection(odometerField.getText().toString().length());
        serviceLocationField = (EditText) viewRoot.findViewById(R.id.etServiceLocation);
        serviceLocationField.setOnClickListener(this);
        return new MaterialDialog.Builder(getActivity())
                .customView(viewRoot, false)
                .cancelable(false)
                .positiveText(R.string.OK)
                .positiveColorRes(R.color.blue)
                .backgroundColorRes(R.color.white)
                .onPositive((MaterialDialog.SingleButtonCallback) this)
                .autoDismiss(false)
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9627 is the request code used when onClick launches the place chooser. A cancelled
        // result, missing data or a missing extra leaves the current location unchanged.
        if (requestCode == 9627) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String placeName = data.getStringExtra("E_PLACE_NAME");
                if (placeName != null) {
                    serviceLocationField.setText(placeName);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etCompletedOn:
                DatePickerFragment dpf = new DatePickerFragment(getActivity().getString(R.string.Maintenances_set_date_dialog_title), this);
                dpf.show(getActivity().getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
                break;
            case R.id.vwClose:
                dismiss();
                break;
            case R.id.etServiceLocation:
                // Started from the fragment so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(getActivity(),
                                ChooseMaintenancePlaceNameActivity.class),
                        9627);
        }
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // Because autoDismiss is off, the toast branch keeps the dialog open for correction.
        // Otherwise the host must be a MaintenanceActivity; the odometer is passed unchanged in
        // metric mode, or converted from miles and rounded up to a whole kilometre.
        if (requireServiceLocation && TextUtils.isEmpty(serviceLocationField.getText().toString())) {
            Toast.makeText(getContext(), R.string.Maintenances_service_location_empty_message, Toast.LENGTH_SHORT).show();
        } else {
            ((MaintenanceActivity) getActivity()).scheduleService(maintenance, maintenanceActions, calendar.getTime(),
                    serviceLocationField.getText().toString(), UnitUtils.isMetricUnits() ? getOdometerValue() : (long) Math.ceil(UnitUtils.milesToKm(getOdometerValue())));
            dismiss();
        }
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // The month arrives zero-based from the picker, matching Calendar.set; the time of day is
        // left as it was.
        calendar.set(year, month, day);
        completedOnField.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Strips commas and parses the rest, so "12,345" gives 12345. Empty text, text that is not a
     * plain integer after stripping, or a value too large for long gives 0.
     */
    private long getOdometerValue() {
        try {
            return Long.parseLong(odometerField.getText().toString()
                    .replace(String.valueOf(integerFormat.getDecimalFormatSymbols().getGroupingSeparator()), ""));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return 0;
        }
    }

    private class OdometerTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Detached while reformatting so the setText below does not re-enter this method, then
            // reattached at the end.
            odometerField.removeTextChangedListener(this);
            try {
                int originalLength = odometerField.getText().length();
                int originalSelection = odometerField.getSelectionStart();
                // Rewrites the field from its parsed value, so cleared or unparseable text becomes
                // "0".
                odometerField.setText(integerFormat.format(getOdometerValue()));
                int newLength = odometerField.getText().length();
                // Keeps the caret in the same place relative to the digits by shifting it by the
                // change in length. Typing a fourth 9 into "999" with the caret at the end gives
                // "9999" (length 4, caret 4). Regrouped to "9,999" (length 5), the caret moves to
                // 5.
                int newSelection = originalSelection + (newLength - originalLength);
                if (newSelection > 0 && newSelection <= newLength) {
                    odometerField.setSelection(newSelection);
                } else {
                    // Reached when the shifted caret falls to 0 or below. For example, deleting
                    // the first digit of "1,234" leaves ",234" with the caret at 0; regrouped to
                    // "234", the shift gives -1, so the caret goes one before the end.
                    odometerField.setSelection(newLength - 1);
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            odometerField.addTextChangedListener(this);
        }
    }
}
