/*
 * A form for a weekly schedule, with a name field, an optional radius spinner, start and end time
 * labels, and seven day toggle buttons. init inflates the layout, defaults the times to 06:00 and
 * 20:00, selects every day and wires the pickers and toggles. Setters store values in fields and
 * push them into the widgets through updateViews, which rewrites the name field and spinner from
 * the cached name and radius. Getters read the widgets. The radius row stays hidden with no
 * options until showRadiusPicker builds them.
 */
package com.obromex.ubi.customviews;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.selective.drive.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekScheduleView extends LinearLayout {

    /**
     * Ties each weekday to its toggle button id and the lowercase key used by the string-based
     * getters and setters.
     */
    public enum Day {

        MONDAY(R.id.monday, "monday"),
        TUESDAY(R.id.tuesday, "tuesday"),
        WEDNESDAY(R.id.wednesday, "wednesday"),
        THURSDAY(R.id.thursday, "thursday"),
        FRIDAY(R.id.friday, "friday"),
        SATURDAY(R.id.saturday, "saturday"),
        SUNDAY(R.id.sunday, "sunday");

        final int buttonId;
        final String key;

        private Day(int buttonId, String key) {
            this.buttonId = buttonId;
            this.key = key;
        }

    }

    private String name = "";
    /**
     * 100 equals the first option that setupRadiusSpinner creates.
     */
    private Integer radius = 100;
    /**
     * Empty until setupRadiusSpinner runs, so the matching loop in updateViews does nothing before
     * then.
     */
    private List<Integer> radiusOptions = new ArrayList<>();

    /**
     * Only hour, minute and second are set; the date part stays the day the view was created.
     */
    private Calendar startTime, endTime;

    private EditText nameField;
    private Spinner radiusSpinner;
    private LinearLayout radiusLayout;
    private TextView fromTimeView, toTimeView;

    /**
     * Written only by getSelectedDays. The buttons' selected state is what every getter actually
     * reads.
     */
    private List<Day> selectedDays = new ArrayList<>();

    private Typeface semiBoldFont;
    private Typeface lightFont;


    public WeekScheduleView(Context context) {
        super(context);
        init();
    }

    private void init() {
        startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 6);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);

        endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, 20);
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);

        lightFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/EncodeSansNormal-300-Light.ttf");
        semiBoldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/EncodeSansNormal-600-SemiBold.ttf");

        // Inflating into this view lets the findViewById calls below find the children.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.week_scheduler, this);

        nameField = (EditText) findViewById(R.id.name);
        radiusSpinner = (Spinner) findViewById(R.id.radius_spinner);
        radiusLayout = (LinearLayout) findViewById(R.id.radius_ll);
        fromTimeView = (TextView) findViewById(R.id.from_time);
        toTimeView = (TextView) findViewById(R.id.to_time);

        radiusLayout.setVisibility(GONE);

        fromTimeView.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(getContext(), "Change destination time schedule");
            // Name and radius are captured before the dialog because its callback runs
            // updateViews, which resets the name field and spinner from these fields; otherwise
            // unsaved edits would be overwritten.
            radius = (Integer) radiusSpinner.getSelectedItem();
            name = nameField.getText().toString();
            new TimePickerDialog(getContext(),
                    (view, hour, minute) -> {
                        // Only hour and minute change, so seconds stay at 0.
                        startTime.set(Calendar.HOUR_OF_DAY, hour);
                        startTime.set(Calendar.MINUTE, minute);
                        updateViews();
                    },
                    startTime.get(Calendar.HOUR_OF_DAY),
                    startTime.get(Calendar.MINUTE),
                    UbiTextUtils.isTwentyFourHourFormat()).show();
        });
        toTimeView.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(getContext(), "Change destination time schedule");
            radius = (Integer) radiusSpinner.getSelectedItem();
            name = nameField.getText().toString();
            new TimePickerDialog(getContext(),
                    (view, hour, minute) -> {
                        endTime.set(Calendar.HOUR_OF_DAY, hour);
                        endTime.set(Calendar.MINUTE, minute);
                        updateViews();
                    },
                    endTime.get(Calendar.HOUR_OF_DAY),
                    endTime.get(Calendar.MINUTE),
                    UbiTextUtils.isTwentyFourHourFormat()).show();
        });

        for (Day day : Day.values()) {
            View btnView = root.findViewById(day.buttonId);
            btnView.setOnClickListener(v -> {
                AnalyticsTracker.trackEvent(getContext(), "Change destination week schedule");
                // Each tap flips the button's current selected state.
                setDayButtonState((Button) v, !v.isSelected());
            });
            // Every day starts selected.
            setDayButtonState((Button) btnView, true);
        }

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View v) {}

            @Override
            public void onViewAttachedToWindow(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Each time the view is attached, the soft keyboard is toggled with SHOW_FORCED.
                inputMethodManager.toggleSoftInputFromWindow(getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    private void updateViews() {
        nameField.setText(name);
        // Starts at position 0, then the loop moves to the matching option. A radius of 300
        // against options 100..1000 selects position 2, and an unmatched radius stays at 100.
        radiusSpinner.setSelection(0);
        for (int pos = 0; pos < radiusOptions.size(); pos++) {
            if (radiusOptions.get(pos).equals(radius)) {
                radiusSpinner.setSelection(pos);
            }
        }
        updateTimeLabel(fromTimeView, startTime);
        updateTimeLabel(toTimeView, endTime);
    }

    /**
     * Keys come back in enum order, Monday to Sunday, whatever the tap order was.
     */
    public List<String> getSelectedDaysStrings() {
        List<String> selected = new ArrayList<>();
        for (Day day : Day.values()) {
            if (findViewById(day.buttonId).isSelected()) {
                selected.add(day.key);
            }
        }
        return selected;
    }

    public List<Day> getSelectedDays() {
        List<Day> selected = new ArrayList<>();
        for (Day day : Day.values()) {
            if (findViewById(day.buttonId).isSelected()) {
                selected.add(day);
            }
        }
        selectedDays = selected;
        return selectedDays;
    }

    public void setSelectedDaysByString(List<String> days) {
        //convert string days into Day
        List<Day> selected = new ArrayList<>();
        for (String day : days) {
            // Unknown strings fall back to SUNDAY in dayFromString. Repeated days are harmless,
            // since setting a button selected twice changes nothing.
            selected.add(dayFromString(day));
        }
        setSelectedDays(selected);
    }

    /**
     * Every button is cleared first so days absent from the list end up unselected.
     */
    private void setSelectedDays(List<Day> selectedDays) {
        //check all days to false
        for (Day day : Day.values()) {
            Button btnView = (Button) findViewById(day.buttonId);
            setDayButtonState(btnView, false);
        }
        //check given days to true
        for (Day day : selectedDays) {
            Button btnView = (Button) findViewById(day.buttonId);
            setDayButtonState(btnView, true);
        }
    }

    public String getName() {
        name = nameField.getText().toString();
        return name;
    }

    public double getRadius() {
        // The spinner's Integer is widened to double on return.
        radius = (Integer) radiusSpinner.getSelectedItem();
        return radius;
    }

    public void setName(String name) {
        this.name = name;
        updateViews();
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
        updateViews();
    }

    public String getStartTime() {
        // Formatted by DateUtils from the calendar's hour and minute.
        return DateUtils.formatTime(startTime);
    }

    public String getEndTime() {
        return DateUtils.formatTime(endTime);
    }

    public void setStartTime(String startTime) {
        if (startTime != null) {
            try {
                // The parsed Date replaces the calendar's whole value. A null input is ignored,
                // and on a parse failure the stack trace is printed while the time and labels stay
                // unchanged.
                this.startTime.setTime(DateUtils.getTimeFormat().parse(startTime));
                updateViews();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void setEndTime(String endTime) {
        if (endTime != null) {
            try {
                this.endTime.setTime(DateUtils.getTimeFormat().parse(endTime));
                updateViews();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void setDayButtonState(Button btnView, boolean selected) {
        btnView.setSelected(selected);
        // Selected days get white text and unselected days dark gray.
        if (selected) {
            btnView.setTextColor(Color.WHITE);
        } else {
            btnView.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
        }
    }

    public void showRadiusPicker() {
        setupRadiusSpinner();
    }

    private void updateTimeLabel(TextView tv, Calendar cal) {
        String timeText;
        if(UbiTextUtils.isTwentyFourHourFormat()){
            timeText = DateUtils.formatTime24Hour(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        } else {
            timeText = DateUtils.formatTime(cal);
        }
        // A space splits the time from any suffix, so "6:00 AM" gives a blue semi-bold time at
        // full scale and a black light "AM" at 0.6 scale, at 17sp. Text without a space is drawn
        // as one semi-bold part at 15sp.
        String[] timeParts = timeText.split(" ");
        if (timeParts.length > 1) {
            tv.setText(UbiTextUtils.buildStyledTextWithColors(
                    new String[]{timeParts[0], timeParts[1]},
                    new Typeface[]{semiBoldFont, lightFont},
                    new float[]{1.0f, 0.6f},
                    new Integer[]{Color.parseColor("#00aeef"), Color.BLACK}));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        } else {
            tv.setText(UbiTextUtils.buildStyledTextWithSizes(
                    new String[]{timeParts[0]},
                    new Typeface[]{semiBoldFont},
                    new float[]{1.0f}, true));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }



    /**
     * Matches the enum keys exactly. Any other string, including a differently cased one, also
     * yields SUNDAY.
     */
    private Day dayFromString(String day) {
        if (day.equals(Day.MONDAY.key)) {
            return Day.MONDAY;
        } else if (day.equals(Day.TUESDAY.key)) {
            return Day.TUESDAY;
        } else if (day.equals(Day.WEDNESDAY.key)) {
            return Day.WEDNESDAY;
        } else if (day.equals(Day.THURSDAY.key)) {
            return Day.THURSDAY;
        } else if (day.equals(Day.FRIDAY.key)) {
            return Day.FRIDAY;
        } else if (day.equals(Day.SATURDAY.key)) {
            return Day.SATURDAY;
        } else if (day.equals(Day.SUNDAY.key)) {
            return Day.SUNDAY;
        } else {
            return Day.SUNDAY;
        }
    }

    private void setupRadiusSpinner() {
        // Shows the radius row and rebuilds the options every call, so repeated calls don't
        // duplicate them.
        radiusLayout.setVisibility(VISIBLE);
        radiusOptions = new ArrayList<>();
        // Options are 100 to 1000 in steps of 100, ten in all.
        for (int i = 1; i <= 10; i++) {
            radiusOptions.add(100 * i);
        }
        // The array is sized to the list, so toArray fills it instead of allocating a new one.
        Integer[] options = new Integer[radiusOptions.size()];
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>
                (getContext(), android.R.layout.simple_spinner_dropdown_item, radiusOptions.toArray(options));
        radiusSpinner.setAdapter(adapter);
        // The listener only logs an analytics event. The chosen radius is read later, from the
        // spinner itself, by getRadius and the time pickers.
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsTracker.trackEvent(getContext(), "Change destination radius");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

}
