/*
 * Overlays an EditText on a Spinner so the user can either pick an item or type a value. Adapter
 * position 0 stands for custom entry: choosing it after opening the list by touch clears the
 * field, lets it take touches and shows the keyboard. Positions above 0 are passed to the caller
 * shifted down by one. Until custom entry is chosen, touches on the field or the drop-down arrow
 * are consumed by DropDownTouchListener, which opens the spinner instead.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.selective.drive.R;

import java.util.Collections;

public class SpinnerWithCustomInputOption extends RelativeLayout {

    Spinner spinner;
    EditText customInput;
    View dropDown;

    SpinnerAdapter adapter;
    String hint;

    /**
     * Set true only by a touch through DropDownTouchListener and reset by setAdapter. While it is
     * false, setCustomEntryModeFromSpinner does nothing, so programmatic selections never switch
     * modes.
     */
    private boolean customEntryActive = false;

    public SpinnerWithCustomInputOption(SpinnerAdapter adapter, String hint, Context context) {
        super(context);
        // initViews runs while hint and adapter are still null, so both are applied afterwards.
        initViews();
        setHint(hint);
        setAdapter(adapter);
    }

    public SpinnerWithCustomInputOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        customEntryActive = false;
        spinner.setAdapter(adapter);
    }

    @Override
    public void setEnabled(boolean b) {
        // Only the spinner changes state, since super is not called; a disabled spinner also makes
        // DropDownTouchListener ignore touches.
        spinner.setEnabled(b);
    }

    public SpinnerAdapter getAdapter() {
        return spinner.getAdapter();
    }

    public void setHint(String hint) {
        this.hint = hint;
        customInput.setHint(hint);
    }

    public void setSelection(int initial) {
        spinner.setSelection(initial);
        // Copies the chosen item's toString into the field so that it shows as the current value;
        // getSelectedItem must not be null here.
        customInput.setText(spinner.getSelectedItem().toString());
    }

    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.edit_text_with_spinner, this);
        spinner = (Spinner) findViewById(R.id.sp);
        customInput = (EditText) findViewById(R.id.sp_edit_text);
        dropDown = findViewById(R.id.drop_down);
        dropDown.setOnTouchListener(new DropDownTouchListener());
        if (hint != null) {
            customInput.setHint(hint);
        }
        setAdapter(adapter);
        // Starts in list mode, where touching the field opens the spinner.
        setCustomEntryMode(false);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the custom-entry row; once the user has opened the list, the
                // caller is told nothing was selected.
                if (position == 0) {
                    setCustomEntryModeFromSpinner(true);
                    if (customEntryActive) {
                        listener.onNothingSelected(parent);
                    }
                } else if (position > 0) {
                    setCustomEntryModeFromSpinner(false);
                    // Shifted down by one so the caller's positions skip the custom-entry row:
                    // adapter position 3 arrives as 2.
                    listener.onItemSelected(parent, view, position - 1, id);
                } else {
                    // Negative positions go to this wrapper's own empty onNothingSelected, not to
                    // the caller's listener.
                    onNothingSelected(parent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public void setCustomEntryModeFromSpinner(boolean mode) {
        if (customEntryActive) {
            setCustomEntryMode(mode);
            if (mode) {
                customInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(customInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void setCustomEntryMode(boolean mode) {
        if (mode) {
            // In custom mode the field takes touches normally and is emptied for new input;
            // otherwise a DropDownTouchListener turns touches on the field into opening the list.
            customInput.setOnTouchListener(null);
            customInput.setText("");
        } else {
            customInput.setOnTouchListener(new DropDownTouchListener());
        }
    }

    public boolean isAdapterEmpty() {
        return adapter == null || adapter.getCount() == 0;
    }

    public void reset() {
        customInput.setText("");
        customInput.clearFocus();
        // Sets an empty list directly on the spinner, bypassing setAdapter, so the adapter field,
        // isAdapterEmpty and customEntryActive all keep their earlier state.
        spinner.setAdapter(new ArrayAdapter(spinner.getContext(), android.R.layout.simple_spinner_item,
                        Collections.emptyList()));
        setCustomEntryMode(false);
    }

    public void setText(String text) {
        customInput.setText(text);
    }
    public String getText() {
        return customInput.getText().toString();
    }

    @Override
    public void setSelected(boolean selected) {
        dropDown.setSelected(selected);
    }

    public void setInputType(int type){
        customInput.setInputType(type);
    }

    public void addTextWatcher(TextWatcher watcher) { customInput.addTextChangedListener(watcher); }
    public void removeTextWatcher(TextWatcher watcher) { customInput.removeTextChangedListener(watcher); }

    public boolean hasCustomInput() {
        // True when the drop-down is not in its selected state and the field has text.
        return !dropDown.isSelected() && !TextUtils.isEmpty(customInput.getText());
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private class DropDownTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (spinner.isEnabled()) {
                // Marks the interaction as user-driven before the list opens, so the
                // onItemSelected that follows may switch modes.
                customEntryActive = true;
                customInput.clearFocus();
                hideKeyboard(customInput);
                spinner.performClick();
                dropDown.setSelected(true);
            }
            // Consumes every touch, even while the spinner is disabled, so touches never reach the
            // field's own handling.
            return true;
        }
    }

}
