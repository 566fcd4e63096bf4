/*
 * Shows a two-field dialog for naming the start and end of a trending trip, filling each field
 * with the trip's existing name when that name is not blank. The positive button passes the trip
 * and both typed strings to the TripNameListener and dismisses, and the negative button only
 * dismisses. setRetainInstance in onCreate keeps the trip and listener across configuration
 * changes.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.networking.model.TripTrending;
import com.obromex.ubi.utils.UbiTextUtils;
import com.selective.drive.R;

@SuppressLint("ValidFragment")
public class TripNameDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback {

    private final TripNameListener listener;
    private final TripTrending trip;
    /**
     * Assigned in onCreateDialog and read in onClick, so their text is what the user has typed
     * when the button is pressed.
     */
    private EditText startNameInput, endNameInput;

    public TripNameDialog() {
        this(null, null);
    }

    /**
     * Trip and listener exist only through this constructor, so a fragment rebuilt through the
     * no-argument constructor has them null; setRetainInstance in onCreate keeps this instance
     * across configuration changes.
     */
    public TripNameDialog(TripTrending trip, TripNameListener listener) {
        this.trip = trip;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_name_trip_trending, null);

        startNameInput = (EditText) view.findViewById(R.id.etStartName);
        // A blank or null name is skipped, so the field starts empty rather than holding
        // whitespace.
        if (!UbiTextUtils.isBlankOrNullString(trip.getStartName()))
            startNameInput.setText(trip.getStartName());
        endNameInput = (EditText) view.findViewById(R.id.etEndName);
        if (!UbiTextUtils.isBlankOrNullString(trip.getEndName()))
            endNameInput.setText(trip.getEndName());

        return new MaterialDialog.Builder(getActivity())
                .customView(view, false)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.blue)
                .backgroundColorRes(R.color.white)
                .onAny(this)
                .build();
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // Only POSITIVE and NEGATIVE are handled; any other action leaves the dialog open.
        switch (which) {
            case POSITIVE:
                // The names are passed exactly as typed, untrimmed and possibly empty.
                listener.onTripNamed(trip, startNameInput.getText().toString(), endNameInput.getText().toString());
                dismiss();
                break;
            case NEGATIVE:
                dismiss();
                break;
        }
    }

    public interface TripNameListener {
        void onTripNamed(TripTrending trip, String startNameInput, String endNameInput);
    }
}
