/*
 * Shows a vehicle's driving limits (optional speed monitoring, a curfew time range and a daily
 * mileage cap) as toggle rows and saves each edit to the server. Every resume shows the progress
 * panel and fetches limits with LimitsRequest. A LocationRequest2 follows whether that request
 * succeeds or fails, and any response carrying a complete set rebuilds all rows through
 * renderLimits. Toggles, pickers and dialogs first change the shared Limit object and disable the
 * row, then send a SaveLimitRequest. Its listener either merges the server's copy or runs a
 * revert, then rebuilds the rows and re-enables them. The suppressRefresh flag and the two shared
 * calendars carry state between renders and the row listeners.
 */
package com.obromex.ubi;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.request.LimitsRequest;
import com.obromex.dd.networking.request.LocationRequest2;
import com.obromex.dd.networking.request.SaveLimitRequest;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.dd.networking.model.ConstantMaxSpeed;
import com.obromex.dd.networking.model.DailyMileage;
import com.obromex.dd.networking.model.DrivingTime;
import com.obromex.dd.networking.model.Limit;
import com.obromex.dd.networking.model.LimitsArray;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.customviews.BaseDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DrivingLimitsActivity extends MainActivity {

    /**
     * Hosts every limit row. renderLimits clears and refills it, and the save listeners re-enable
     * its children.
     */
    @BindView(R.id.llContent)
    LinearLayout contentLayout;
    /**
     * Shown while a fetch runs and hidden again by buildMenuItems.
     */
    @BindView(R.id.llProgress)
    LinearLayout llProgress;

    /**
     * Supplies the id for every fetch and save request, and the blocked state checked in
     * renderLimits.
     */
    private Vehicle vehicle;
    private Typeface lightFont, semiBoldFont;

    /**
     * Hold the parsed curfew start and end. addTimeRow fills them before bindTimeRange reads them
     * for the labels and the pickers' initial times.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();

    /**
     * When false, renderLimits skips the speed row even if the server sends a max-speed limit.
     */
    private boolean speedMonitor;

    /**
     * Latest set from the server. Save listeners merge into it and render from it, so it must be
     * non-null before any edit is made.
     */
    private LimitsArray limits;
    private String distanceUnit;
    private String speedUnit;
    private LayoutInflater inflater;
    /**
     * When true, the next toggle change only updates the limit locally and clears the flag instead
     * of sending a save.
     */
    private boolean suppressRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_driving_limits);
        super.onCreate(savedInstanceState);
        // The content view is already set at this point, which the required-view lookups in the
        // binding class need.
        ButterKnife.bind(this);
        inflater = getLayoutInflater();

        setTitleText(getResources().getString(R.string.title_limits_fragment));

        lightFont = Typeface.createFromAsset(getAssets(), "fonts/EncodeSansNormal-300-Light.ttf");
        semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/EncodeSansNormal-600-SemiBold.ttf");

        // Saved state takes precedence over the intent, so a recreated activity keeps its vehicle
        // and speed-monitor setting.
        if (savedInstanceState != null) {
            vehicle = savedInstanceState.getParcelable("vehicle");
            speedMonitor = savedInstanceState.getBoolean("speed_monitor");
        } else if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            vehicle = extras.getParcelable("vehicle");
            speedMonitor = extras.getBoolean("speed_monitor");
        }

        // Units are chosen once here and are then used by the value labels and the speed option
        // list.
        if (!UnitUtils.isMetricUnits()) {
            speedUnit = getString(R.string.mph);
            distanceUnit = getString(R.string.miles);
        } else {
            speedUnit = getString(R.string.kmh);
            distanceUnit = getString(R.string.km);
        }

    }

    @Override
    public void onResume() {
        // Limits are refetched on every resume, so the rows are rebuilt whenever the screen
        // returns to the foreground.
        sendBackgroundBroadcast();
        AnalyticsTracker.trackScreenView(this, "Driving Limits Screen");
        super.onResume();
    }

    private void initPreferences() {
        llProgress.setVisibility(View.VISIBLE);
    }

    private void buildMenuItems() {
        llProgress.setVisibility(View.GONE);
    }

    /**
     * Runs two requests in sequence. LimitsRequest goes first, and LocationRequest2 follows after
     * either its success or its failure.
     */
    private void sendBackgroundBroadcast() {
        Log.i("LimitsFragment", "getlimits");
        initPreferences();
        // Handles the LocationRequest2 that always follows the first request. Both of its outcomes
        // hide the progress panel.
        final RequestListener fallbackListener = new RequestListener() {
            @Override
            public void onRequestSuccess(final Object result) {
                handleLimitsResponse((LimitResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, DrivingLimitsActivity.this, "");
                buildMenuItems();
            }

            public void handleLimitsResponse(final LimitResponse limitsResponse) {
                applyLimits(limitsResponse.getLimits());
                buildMenuItems();
            }
        };

        // Each result is cast to LimitResponse, so both requests must deliver that type.
        spiceManager.execute(new LimitsRequest(vehicle.getVehicleId(), LocationRequest2.SyncType.DRIVING), new RequestListener() {
            @Override
            public void onRequestSuccess(final Object result) {
                handleLimitsResponse((LimitResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A failed first request shows no error; the second request then decides what is
                // shown.
                spiceManager.execute(new LocationRequest2(vehicle.getVehicleId(), LocationRequest2.SyncType.DRIVING), fallbackListener);
            }

            public void handleLimitsResponse(final LimitResponse limitsResponse) {
                applyLimits(limitsResponse.getLimits());

                // When the first response carries no limits, progress stays visible until the
                // second request finishes.
                if (limitsResponse.getLimits() != null) {
                    buildMenuItems();
                }

                // The second request also runs after a success, and its response replaces limits
                // again.
                spiceManager.execute(new LocationRequest2(vehicle.getVehicleId(), LocationRequest2.SyncType.DRIVING), fallbackListener);
            }
        });

    }

    /**
     * Stores the result even when it is null or incomplete. Only a complete set redraws the rows,
     * so any other result leaves the previous rows on screen.
     */
    private void applyLimits(LimitsArray limits) {
        this.limits = limits;
        if (limits != null && limits.isComplete()) {
            renderLimits(limits);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("limits", limits);
        outState.putParcelable("vehicle", vehicle);
        outState.putBoolean("speed_monitor", speedMonitor);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every save uses this listener. On success the server copy of the limit replaces the local
     * one. On an error message, a missing limit or a network failure, the caller's revert undoes
     * the local change (the active flag for a toggle, the old value for a value edit). In every
     * case the rows are enabled again.
     */
    private RequestListener<LimitResponse> createUpdateListener(final Limit limit, final Runnable revert) {
        return new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleUpdateResponse((LimitResponse) result);
            }

            public void handleUpdateResponse(LimitResponse response) {
                // A save is accepted only when the model has no error message and a limit came
                // back. For example, an error text alongside a returned limit still takes the
                // revert path.
                if (TextUtils.isEmpty(response.getModel().getErrorMessage()) && response.getLimit() != null) {
                    // The server's copy replaces the local entry, so the rows show the server's
                    // values rather than the local edit.
                    limits.withLimit(response.getLimit());
                    renderLimits(limits);
                } else {
                    // Revert the local change; the flag keeps the toggle listener from saving again
                    suppressRefresh = true;
                    revert.run();
                    // The reverted object is put back into the set, so the redraw shows the
                    // restored values.
                    limits.withLimit(limit);
                    renderLimits(limits);
                    // Falls back to the internal-error string when no limit came back; otherwise
                    // the server's text is shown.
                    Toast.makeText(DrivingLimitsActivity.this, (response.getLimit() == null) ? getString(R.string.intenal_error_message) : response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
                // Re-enables what lockToggle or onContactSelected disabled before the save.
                AppUtils.setChildrenEnabled(contentLayout, true);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                suppressRefresh = true;
                revert.run();
                limits.withLimit(limit);
                renderLimits(limits);
                NetworkErrorHandler.handleSpiceException(spiceException, DrivingLimitsActivity.this, "");
                AppUtils.setChildrenEnabled(contentLayout, true);
            }
        };
    }

    /**
     * Adds the value row under the speed toggle. Tapping the value opens a list of allowed speeds
     * with the current one preselected, and the row is locked while the choice is pending.
     */
    private void addSpeedRow(final ConstantMaxSpeed limit, final LimitRowHolder holder) {
        final ItemConfig config = new SingleValueItem(limit.getDisplaySpeed(), getString(R.string.monitor_speeding_set));
        final View view = inflater.inflate(config.layoutRes, holder.childContainer, false);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(config.labels[0]);
        final TextView valueText = (TextView) view.findViewById(R.id.tvValue);
        setStyledValue(valueText, ((SingleValueItem) config).value + " " + speedUnit);

        valueText.setOnClickListener(view1 -> {
            final CharSequence[] speeds = buildSpeedOptions(limit.getMaxValue(), limit.getMinValue(), limit.getStepValue());
            showValuePicker(limit, speeds, indexOfOption(speeds, ((SingleValueItem) config).value));
            onContactSelected(holder);
        });

        // An inactive limit gets no value view, and INVISIBLE here overrides the GONE set by
        // addLimitRow.
        if (limit.isActive()) {
            holder.childContainer.setVisibility(View.VISIBLE);
            holder.childContainer.addView(view);
        } else {
            holder.childContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void addMileageRow(final DailyMileage mileageLimit, final LimitRowHolder holder) {
        int mileage = mileageLimit.getDisplayMileage();
        final ItemConfig config = new SingleValueItem(mileage, getString(R.string.DrivingLimits_set_daily_mileage));
        final View view = inflater.inflate(config.layoutRes, holder.childContainer, false);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(config.labels[0]);
        final TextView valueText = (TextView) view.findViewById(R.id.tvValue);
        setStyledValue(valueText, ((SingleValueItem) config).value + " " + distanceUnit);

        valueText.setOnClickListener(view1 -> {
            AnalyticsTracker.trackEvent(this, "Daily Mileage Limit value change");
            onContactSelected(holder);
            // The dialog title is the label's current text, for example "150 miles".
            showValueInputDialog(mileageLimit, ((TextView) view.findViewById(R.id.tvValue)).getText().toString());
        });

        if (mileageLimit.isActive()) {
            holder.childContainer.setVisibility(View.VISIBLE);
            holder.childContainer.addView(view);
        } else {
            holder.childContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Parses the curfew strings into the shared calendars and then binds both time labels to
     * pickers.
     */
    private void addTimeRow(final DrivingTime timeLimit, final LimitRowHolder holder) {
        final ItemConfig config = new DoubleValueItem(timeLimit.getDrivingTimeFrom(), timeLimit.getDrivingTimeTo(),
                getString(R.string.DrivingLimits_curfew_range),
                getString(R.string.DrivingLimits_to));
        final View view = inflater.inflate(config.layoutRes, holder.childContainer, false);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(config.labels[0]);
        // Locale.US lets the AM/PM markers parse regardless of the device language. For example,
        // "07:30 PM" gives HOUR_OF_DAY 19 and MINUTE 30.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        try {
            startCalendar.setTime(sdf.parse(((DoubleValueItem) config).startValue));
            endCalendar.setTime(sdf.parse(((DoubleValueItem) config).endValue));
        } catch (ParseException e) {
            e.printStackTrace();
            startCalendar.set(2014, 0, 1, 10, 0);
            endCalendar.set(2014, 0, 1, 20, 0);
        }
        if (config.labels[1] != null) {
            ((TextView) view.findViewById(R.id.tvTitle2)).setText(config.labels[1]);
        }
        // Must follow the parse, because bindTimeRange reads the shared calendars.
        bindTimeRange((TextView) view.findViewById(R.id.tvValue), (TextView) view.findViewById(R.id.tvValue2), timeLimit, holder);

        if (timeLimit.isActive()) {
            holder.childContainer.setVisibility(View.VISIBLE);
            holder.childContainer.addView(view);
        } else {
            holder.childContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds every row from scratch, which discards any disabled state left on the old rows.
     * drivingTime and dailyMileage must be non-null: addLimitRow returns null for a null limit,
     * and the row builders use the holder directly.
     */
    private void renderLimits(final LimitsArray limits) {
        contentLayout.removeAllViews();

        // The speed row comes first and appears only when monitoring is on and the server sent a
        // max-speed limit.
        if (speedMonitor && limits.getMaxSpeed() != null) {
            LimitRowHolder speedMonitorHolder = addLimitRow(limits.getMaxSpeed(), contentLayout);
            addSpeedRow(limits.getMaxSpeed(), speedMonitorHolder);
        }

        LimitRowHolder curfewHolder = addLimitRow(limits.getDrivingTime(), contentLayout);
        addTimeRow(limits.getDrivingTime(), curfewHolder);

        LimitRowHolder mileageHolder = addLimitRow(limits.getDailyMileage(), contentLayout);
        addMileageRow(limits.getDailyMileage(), mileageHolder);
        // Rows are checked before their listeners are set, so no toggle event consumes the flag.
        suppressRefresh = false;

        // A blocked vehicle gets every row disabled. The banner is inserted at the top after that
        // disabling pass.
        if (vehicle.isLimitsBlocked()) {
            AppUtils.setChildrenEnabled(contentLayout, false);
            final View view = inflater.inflate(R.layout.limits_blocked_item, contentLayout, false);
            ((TextView) view.findViewById(R.id.tvTitle)).setText(getString(R.string.Limits_blocked_by) + vehicle.getLimitsBlockedBy());
            contentLayout.addView(view, 0);
        }
    }

    /**
     * Inflates one toggle row, wires its switch to save the active flag, and appends the row to
     * parent. Returns null for a null limit.
     */
    private LimitRowHolder addLimitRow(final Limit limit, final ViewGroup parent) {
        if (limit != null) {
            LimitRowHolder holder = new LimitRowHolder(parent);

            setLimitIcon(holder.icon, limit.getType());

            holder.toggle.setChecked(limit.isActive());
            if (limit.isActive()) {
                holder.childContainer.setVisibility(View.VISIBLE);
            } else {
                holder.childContainer.setVisibility(View.GONE);
            }
            holder.toggle.setOnCheckedChangeListener((b, isChecked) -> {
                // Types without a case here leave the event empty and are not tracked.
                String event = "";
                switch (limit.getType()) {
                    case "driving_time":
                        event = "Time of Day Limit switch";
                        break;
                    case "daily_mileage":
                        event = "Daily Mileage Limit switch";
                        break;
                    case "constant_max_speed":
                        event = "Posted Speed Limit switch";
                        break;
                }
                if (!"".equals(event)) {
                    AnalyticsTracker.trackEvent(DrivingLimitsActivity.this, event);
                }
                // The row stays disabled until the save listener redraws and re-enables the rows.
                lockToggle(holder.toggle, holder.childContainer);
                limit.setActive(isChecked);
                if (!suppressRefresh) {
                    // The revert restores the opposite of the new state. For example, switching on
                    // and then failing sets active back to false.
                    spiceManager.execute(new SaveLimitRequest(vehicle.getVehicleId(), limit), createUpdateListener(limit, () -> limit.setActive(!isChecked)));
                } else {
                    // A suppressed change is applied locally only and resets the flag for the next
                    // toggle.
                    suppressRefresh = false;
                }
            });
            // Only the speed limit uses a fixed title; the other limits take their display name
            // from the limit.
            if (limit.getType().equals("constant_max_speed")) {
                holder.title.setText(getString(R.string.monitor_speeding));
            } else {
                holder.title.setText(limit.getDisplayName(DrivingLimitsActivity.this));
            }

            holder.toggle.refreshDrawableState();
            holder.toggle.invalidate();
            // Active rows get an inset divider and inactive rows a full-width one. The visibility
            // check always agrees with isActive, as set just above.
            if (limit.isActive() && holder.childContainer.getVisibility() == View.VISIBLE) {
                ((ViewGroup.MarginLayoutParams) holder.bottomDivider.getLayoutParams()).setMargins(
                        getResources().getDimensionPixelSize(R.dimen.navigation_drawer_item_margin_left),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.chart_column_width),
                        0);
            } else {
                ((ViewGroup.MarginLayoutParams) holder.bottomDivider.getLayoutParams()).setMargins(
                        0, 0, 0, 0);
            }
            parent.addView(holder.rootView);
            parent.invalidate();
            return holder;
        }
        return null;
    }

    /**
     * Applies the same lock as lockToggle. It is lifted by the dialog cancel callback, by an
     * unchanged pick, or by the save listener.
     */
    private void onContactSelected(LimitRowHolder holder) {
        holder.toggle.setEnabled(false);
        AppUtils.setChildrenEnabled(holder.childContainer, false);
    }

    /**
     * Splits on spaces and styles only the first two tokens. For example, "60 mph" shows "60"
     * semi-bold in blue and "mph" light and black at 0.6 size, at 17sp. A value without a space
     * becomes one semi-bold token at 15sp.
     */
    private void setStyledValue(TextView valueText, String value) {
        final String[] split = value.split(" ");
        // Midnight hours are shown as 12
        if (split[0].startsWith("00")) {
            // For example, "00:15 AM" becomes "12:15 AM". This applies to any value whose first
            // token starts with "00".
            split[0] = split[0].replaceFirst("00", "12");
        }
        if (split.length > 1) {
            final CharSequence startTime = UbiTextUtils.buildStyledTextWithColors(new String[]{split[0], split[1]}, new Typeface[]{semiBoldFont, lightFont}, new float[]{1f, 0.6f}, new Integer[]{Color.parseColor("#00aeef"), Color.BLACK});
            valueText.setText(startTime);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        } else {
            CharSequence startTime = UbiTextUtils.buildStyledTextWithSizes(new String[]{split[0]}, new Typeface[]{semiBoldFont}, new float[]{1f}, true);
            valueText.setText(startTime);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }

    /**
     * Formats the calendar's time according to the device's 24-hour preference, then styles it
     * like setStyledValue but without the midnight rewrite.
     */
    private void setTimeValue(TextView valueText, Calendar calendar) {
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);
        String time;
        if (UbiTextUtils.isTwentyFourHourFormat()) {
            time = DateUtils.formatTime24Hour(hours, mins);
        } else {
            time = DateUtils.formatCalendarTime(calendar);
        }
        final String[] split = time.split(" ");
        if (split.length > 1) {
            final CharSequence startTime = UbiTextUtils.buildStyledTextWithColors(new String[]{split[0], split[1]}, new Typeface[]{semiBoldFont, lightFont}, new float[]{1f, 0.6f}, new Integer[]{Color.parseColor("#00aeef"), Color.BLACK});
            valueText.setText(startTime);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        } else {
            CharSequence startTime = UbiTextUtils.buildStyledTextWithSizes(new String[]{split[0]}, new Typeface[]{semiBoldFont}, new float[]{1f}, true);
            valueText.setText(startTime);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }

    /**
     * Lists every value from min to max inclusive in step increments. For example, min 20, max 80
     * and step 10 give seven entries, "20 mph" to "80 mph". The step must be positive for the loop
     * to end, and min above max yields an empty array.
     */
    private CharSequence[] buildSpeedOptions(final int maxValue, final int minValue, final int stepValue) {
        List<CharSequence> options = new ArrayList<>();
        for (int i = minValue; i <= maxValue; i += stepValue) {
            options.add(i + " " + speedUnit);
        }

        return options.toArray(new CharSequence[options.size()]);
    }

    /**
     * Matches by substring, so the first option whose text contains the digits wins. For example,
     * 30 among "20 mph", "30 mph" and so on gives index 1. With no match it falls back to 0.
     */
    private int indexOfOption(final CharSequence[] speeds, int speed) {
        for (int i = 0; i < speeds.length; i++) {
            if (speeds[i].toString().contains("" + speed)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * An unchanged pick only unlocks the rows. A new pick is saved with a revert back to the old
     * value.
     */
    private void showValuePicker(final Limit.ValueHolder limit, final CharSequence[] speeds, int selectedPosition) {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_numbers, null);
        TextView editValue = (TextView) dialogView.findViewById(R.id.editValue);
        editValue.setText(String.valueOf(limit.getValue()));

        DialogHelper.showListDialog(getSupportFragmentManager(), getString(R.string.Limits_select_value_title), this, speeds, (dialog, view, which, text) -> {
            String value = speeds[which].toString();
            try {
                // Strips every non-digit, so "60 mph" becomes 60. A text with no digits throws and
                // shows the incorrect-value toast.
                int valueInt = Integer.valueOf(value.replaceAll("\\D+", ""));
                if (limit.getValue() != valueInt) {
                    final int oldValue = limit.getValue();
                    limit.setValue(valueInt);
                    // The holder must also be a Limit, because the save request and the listener
                    // take one.
                    spiceManager.execute(new SaveLimitRequest(vehicle.getVehicleId(), (Limit) limit), createUpdateListener((Limit) limit, () -> limit.setValue(oldValue)));
                } else {
                    AppUtils.setChildrenEnabled(contentLayout, true);
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, getString(R.string.Limits_incorrect_value_notification), Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
            return false;
        }, setupToolbar(), selectedPosition);
    }

    /**
     * Cancel callback shared by both dialogs. Closing without a choice re-enables the rows locked
     * before the dialog opened.
     */
    private MaterialDialog.SingleButtonCallback setupToolbar() {
        return (dialog, which) -> {
            dialog.cancel();
            AppUtils.setChildrenEnabled(contentLayout, true);
        };
    }

    /**
     * Opens a numeric input prefilled with the current value. The dialog closes on an unchanged
     * value, which also unlocks the rows, or after a save starts. It stays open on bad input.
     */
    private void showValueInputDialog(final Limit.ValueHolder limit, String title) {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_numbers, null);
        TextView editValue = (TextView) dialogView.findViewById(R.id.editValue);
        editValue.setText(String.valueOf(limit.getValue()));
        DialogHelper.showDialogWithTwoCallbacks(getSupportFragmentManager(), (callback, which) -> {
            try {
                int value = Integer.valueOf(((TextView) dialogView.findViewById(R.id.editValue)).getText().toString());
                if (value != limit.getValue()) {
                    // For example, 0 or -5 shows the greater-than-zero toast and keeps the dialog
                    // open with the rows still locked.
                    if (value <= 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Limits_greater_than_zero), Toast.LENGTH_SHORT).show();
                    } else {
                        final int oldValue = limit.getValue();
                        limit.setValue(value);
                        spiceManager.execute(new SaveLimitRequest(vehicle.getVehicleId(), (Limit) limit), createUpdateListener((Limit) limit, () -> limit.setValue(oldValue)));
                        callback.dismiss();
                    }
                } else {
                    callback.dismiss();
                    AppUtils.setChildrenEnabled(contentLayout, true);
                }
            } catch (NumberFormatException e) {
                // Empty or non-numeric text also keeps the dialog open.
                Toast.makeText(this, getResources().getString(R.string.Limits_incorrect_value_notification), Toast.LENGTH_SHORT).show();
            }
        }, setupToolbar(), getResources().getString(R.string.OK), title, this, dialogView);
    }

    /**
     * Binds both curfew labels. Each pick locks the row, shows the new time, writes it into the
     * limit as a 12-hour time and saves the whole limit.
     */
    private void bindTimeRange(final TextView startText, final TextView endText, final DrivingTime limit, final LimitRowHolder holder) {

        setTimeValue(startText, startCalendar);
        startText.setOnClickListener(view -> {
            // The picker opens at the shared calendar's time. That time changes only when
            // addTimeRow parses again during a redraw.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, selectedHour, selectedMinute) -> {
                // Locking happens on pick, not on tap, so dismissing the picker leaves the row
                // enabled.
                lockToggle(holder.toggle, holder.childContainer);
                setStyledValue(startText, UbiTextUtils.isTwentyFourHourFormat() ? DateUtils.formatTime24Hour(selectedHour, selectedMinute) : DateUtils.formatTime12Hour(selectedHour, selectedMinute));
                final String oldFrom = limit.getDrivingTimeFrom();
                limit.setDrivingTimeFrom(DateUtils.formatTime12Hour(selectedHour, selectedMinute));
                spiceManager.execute(new SaveLimitRequest(vehicle.getVehicleId(), limit), createUpdateListener(limit, () -> limit.setDrivingTimeFrom(oldFrom)));
            }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), UbiTextUtils.isTwentyFourHourFormat());
            BaseDialog.newInstance(timePickerDialog).show(getSupportFragmentManager(), null);
        });


        // The end label follows the same steps, using endCalendar and the drivingTimeTo field.
        setTimeValue(endText, endCalendar);
        endText.setOnClickListener(view -> {
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, selectedHour, selectedMinute) -> {
                lockToggle(holder.toggle, holder.childContainer);
                setStyledValue(endText, UbiTextUtils.isTwentyFourHourFormat() ? DateUtils.formatTime24Hour(selectedHour, selectedMinute) : DateUtils.formatTime12Hour(selectedHour, selectedMinute));
                final String oldTo = limit.getDrivingTimeTo();
                limit.setDrivingTimeTo(DateUtils.formatTime12Hour(selectedHour, selectedMinute));
                spiceManager.execute(new SaveLimitRequest(vehicle.getVehicleId(), limit), createUpdateListener(limit, () -> limit.setDrivingTimeTo(oldTo)));
            }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), UbiTextUtils.isTwentyFourHourFormat());
            BaseDialog.newInstance(timePickerDialog).show(getSupportFragmentManager(), null);
        });
    }

    /**
     * constant_max_speed, the speed type used elsewhere, falls to the default, which shows the
     * same speed icon.
     */
    private void setLimitIcon(ImageView imageView, String limitType) {
        switch (limitType) {
            case "max_speed":
                imageView.setImageResource(R.drawable.ic_speed_monitor);
                break;
            case "driving_time":
                imageView.setImageResource(R.drawable.ic_round_clock);
                break;
            case "daily_mileage":
                imageView.setImageResource(R.drawable.ic_round_path);
                break;
            default:
                imageView.setImageResource(R.drawable.ic_speed_monitor);
                break;
        }
    }

    /**
     * Disables the switch and the value views until a save listener or a redraw enables them
     * again.
     */
    private void lockToggle(Switch toggle, LinearLayout childsContainer) {
        toggle.setEnabled(false);
        AppUtils.setChildrenEnabled(childsContainer, false);
    }

    /**
     * Holds the views of one inflated toggle row. The constructor does not attach rootView;
     * addLimitRow does.
     */
    class LimitRowHolder {

        final View rootView;
        final ImageView icon;
        final View bottomDivider;
        final LinearLayout childContainer;
        final Switch toggle;
        final TextView title;

        private LimitRowHolder(ViewGroup parent) {
            rootView = inflater.inflate(R.layout.limits_toggle_button_item, parent, false);
            icon = (ImageView) rootView.findViewById(R.id.ivLimit);
            bottomDivider = rootView.findViewById(R.id.vBottomDivider);
            childContainer = (LinearLayout) rootView.findViewById(R.id.llChilds);
            toggle = (Switch) rootView.findViewById(R.id.btnToggle);
            title = (TextView) rootView.findViewById(R.id.tvTitle);
        }

    }

    /**
     * Pairs a row layout with its labels. labels[0] is the row title, and labels[1] is the second
     * title, used only by the two-value row.
     */
    class ItemConfig {
        final int layoutRes;
        final String[] labels;

        private ItemConfig(int layoutRes, String... labels) {
            this.layoutRes = layoutRes;
            this.labels = labels;
        }
    }

    /**
     * Row with one int value and one label, using the single edit-text layout.
     */
    class SingleValueItem extends ItemConfig {
        final int value;

        private SingleValueItem(int value, String label) {
            super(R.layout.limits_edittext_item, label);
            this.value = value;
        }
    }

    /**
     * Row for the curfew, holding the start and end strings as received from the limit.
     */
    class DoubleValueItem extends ItemConfig {
        final String startValue;
        final String endValue;

        private DoubleValueItem(String startValue, String endValue, String... labels) {
            super(R.layout.limits_edittext_double_item, labels);
            this.startValue = startValue;
            this.endValue = endValue;
        }
    }
}
