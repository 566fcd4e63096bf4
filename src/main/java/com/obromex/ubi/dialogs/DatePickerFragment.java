/*
 * Shows a date picker dialog that opens on today's date and reports the picked year, month and day
 * to a listener the caller supplies. The range runs from a fixed date in 1900 to one second before
 * the dialog is built. The dialog's positive button is replaced by one that reads the picker
 * directly and calls the listener, so onDateSet stays empty. The fragment also registers as the
 * picker's change listener, only to keep the custom title in place.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.selective.drive.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {

    public interface OnDateSelectedListener {
        public void onDateSelected(int year, int month, int day);
    }

    private String title;
    private DatePickerDialog datePickerDialog;
    /**
     * Held weakly so the dialog does not keep the caller alive; if the caller has been collected,
     * a pick is dropped silently. It stays null when the no-argument constructor is used.
     */
    private WeakReference<OnDateSelectedListener> listenerRef;

    public DatePickerFragment() {

    }

    @SuppressLint("ValidFragment")
    public DatePickerFragment(String title, OnDateSelectedListener onDateSelectedListener) {
        this.title = title;
        this.listenerRef = new WeakReference<>(onDateSelectedListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
        // With a null click listener, Cancel only closes the dialog and calls nothing.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getResources().getString(R.string.set), (dialogInterface, i) -> {
            // Values are read from the picker itself rather than from onDateSet; the month is
            // zero-based, as in Calendar.
            int selectedYear = datePickerDialog.getDatePicker().getYear();
            int selectedMonth = datePickerDialog.getDatePicker().getMonth();
            int selectedDay = datePickerDialog.getDatePicker().getDayOfMonth();
            if (listenerRef != null) {
                OnDateSelectedListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onDateSelected(selectedYear, selectedMonth, selectedDay);
                }
            }
        });
        // Passing this registers onDateChanged, so every move of the picker triggers a title
        // reset.
        datePickerDialog.getDatePicker().init(year, month, day, this);
        Calendar dateLimit = Calendar.getInstance();
        // set changes only year, month and day, so the lower bound keeps the current time of day.
        dateLimit.set(1900, 1, 1);
        datePickerDialog.getDatePicker().setMinDate(dateLimit.getTime().getTime());
        dateLimit = Calendar.getInstance();
        // Moving back one second puts the upper bound just before the moment the dialog is built,
        // so today stays selectable but nothing later does.
        dateLimit.add(Calendar.SECOND, -1);
        datePickerDialog.getDatePicker().setMaxDate(dateLimit.getTimeInMillis());
        datePickerDialog.setTitle(title);
        return datePickerDialog;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // Re-applies the caller's title after each date change so the title stays constant while
        // the user scrolls.
        datePickerDialog.setTitle(title);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

    }
}
