/*
 * Shows and edits a driver's trip-tracking schedule, with three modes: "always_on", a weekly
 * "schedule" with start and stop times, and a one-off "restart" at a chosen date and time. On each
 * resume the schedule is fetched from the server, stored through TrackingScheduler and combined
 * with the locally stored mode, times and day map to build the screen. User choices (mode taps,
 * day toggles, date and time pickers) change the shared calendars, the day map and the
 * trackingSchedule object. They are then sent back with an update request, whose reply is written
 * into TrackingScheduler before tracking is refreshed on the device.
 */
package com.obromex.ubi;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;
import com.obromex.dd.request.ServiceRequest;
import com.obromex.dd.networking.request.UpdateTrackingScheduleRequest;
import com.obromex.dd.networking.responses.TrackingSchedulerResponse;
import com.obromex.dd.networking.model.TrackingSchedule;
import com.obromex.ubi.adapters.holders.DayViewHolder;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.TrackingScheduler;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TrackingSettingsActivity extends MainActivity implements View.OnClickListener, DayViewHolder.DayClickListener {

    /**
     * Key for the driver id, used both for the launching intent extra and for the saved instance
     * state.
     */
    public static String driverIdKey = "driver_id";

    private long driverId;
    /**
     * These three calendars stay null until the first successful schedule load fills them, which
     * is why the picker helpers return early on null.
     */
    private Calendar resumeCalendar, stopCalendar, startCalendar;
    private View progressView, alwaysOnContainer, scheduleContainer, autoRestartContainer;
    private ImageView carIconView;
    private RadioButton alwaysOnRadio, weeklyScheduleRadio;
    private LinearLayout scheduleParentView;
    private TextView disabledButton;
    private List<DayViewHolder> dayViews;
    private SimpleDateFormat dateFormat, timeFormat, amPmFormat;
    private TextView resumeDateView, resumeDateTimeView, trackingStateView;
    private TextView startTimeView, stopTimeView, resumeInfoView, stopInfoView, trackingInfoView;
    /**
     * Maps each weekday int from TrackingScheduler.WEEK_DAYS to whether tracking is on that day;
     * it is edited here and saved back through TrackingScheduler.saveDayEnabledMap.
     */
    private Map<Integer, Boolean> scheduleDayStates;

    private BroadcastReceiver trackingStateReceiver;

    /**
     * Holds one of "restart", "schedule" or "always_on" and decides which fields setupToolbar
     * writes into trackingSchedule before sending it.
     */
    private String trackingMode;
    /**
     * Null until the first fetch succeeds; afterwards replaced by each non-null schedule the
     * server returns.
     */
    private TrackingSchedule trackingSchedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tracking_settings);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra defaults to 0 when absent, and buildMenuItems treats any id of 0 or less as
        // missing and closes the screen.
        if (intent != null)
            driverId = intent.getLongExtra(TrackingSettingsActivity.driverIdKey, 0);

        // A saved id takes precedence over the intent's, so the driver survives recreation of the
        // activity.
        if (savedInstanceState != null) {
            driverId = savedInstanceState.getLong(TrackingSettingsActivity.driverIdKey);
        }

        progressView = findViewById(R.id.vwProgress);

        setTitleText(getString(R.string.TrackingSettings_bar_title));
        setUpButtonVisible(true);

        trackingStateView = findViewById(R.id.tvTrackingState);
        carIconView = findViewById(R.id.car_icon);

        resumeDateView = findViewById(R.id.tvResumeDate);
        resumeDateView.setOnClickListener(this);
        resumeDateTimeView = findViewById(R.id.tvResumeDateTime);
        resumeDateTimeView.setOnClickListener(this);
        resumeInfoView = findViewById(R.id.tvResumeInfo);

        startTimeView = findViewById(R.id.tvStartTime);
        startTimeView.setOnClickListener(this);
        stopInfoView = findViewById(R.id.tvStopInfo);
        stopTimeView = findViewById(R.id.tvStopTime);
        stopTimeView.setOnClickListener(this);

        trackingInfoView = findViewById(R.id.tracking_info_text);

        ViewGroup parent = findViewById(R.id.flScheduleDaysParent);

        alwaysOnContainer = findViewById(R.id.always_on_container);
        scheduleContainer = findViewById(R.id.schedule_container);
        autoRestartContainer = findViewById(R.id.auto_restart_container);

        weeklyScheduleRadio = findViewById(R.id.weekly_schedule_radio);
        alwaysOnRadio = findViewById(R.id.always_on_radio);

        dateFormat = new SimpleDateFormat("MMM. dd, yyyy", Locale.US);
        // "hh" is a 12-hour clock and "a" gives the AM/PM marker separately, so 14:05 shows as
        // "02:05" plus "PM".
        timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
        amPmFormat = new SimpleDateFormat("a", Locale.US);

        dayViews = new ArrayList<>();
        scheduleDayStates = TrackingScheduler.getDayEnabledMap();
        scheduleParentView = findViewById(R.id.vwScheduleParent);
        disabledButton = findViewById(R.id.btnDisabled);

        disabledButton.setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Holders are added in WEEK_DAYS order, so dayViews index i always matches WEEK_DAYS index
        // i; the response loop and onDayToggled both rely on this pairing.
        for(int index : TrackingScheduler.WEEK_DAYS) {
            dayViews.add(new DayViewHolder(this, inflater, parent, index, scheduleDayStates.get(index), this));
        }

    }

    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void initPreferences() {
        // Runs the whole mode and icon refresh from the device's current tracking flag; the menu
        // adapter is notified so the drawer reflects the new state too.
        updateCarIcon(DeviceUtils.isTrackingEnabled(this));
        menuAdapter.notifyDataSetChanged();
    }

    private void updateCarIcon(boolean isTrackingEnabled) {
        // updateModeAndCarIcon also tints the icon, but this method's tint is applied afterwards,
        // so a disabled state ends up GRAY rather than LTGRAY.
        updateModeAndCarIcon(isTrackingEnabled, TrackingScheduler.getMode());
        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other users of the same drawable.
        Drawable carIcon = carIconView.getDrawable().mutate();
        int carIconColor;
        if (isTrackingEnabled) {
            carIconColor = ContextCompat.getColor(TrackingSettingsActivity.this, R.color.green_car_color);
        } else {
            carIconColor = Color.GRAY;
        }
        carIcon.setColorFilter(carIconColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onResume() {
        super.onResume();
        setSelectedMenuItem(DrawerItem.TRACKING_STATE);

        // A new receiver is registered on every resume and unregistered in onPause, so the two
        // calls must stay paired. Once the schedule has loaded, any "com.obromex.tracking.state"
        // broadcast refreshes the mode and icon.
        trackingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (trackingSchedule != null) initPreferences();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.obromex.tracking.state");
        registerReceiver(trackingStateReceiver, intentFilter);
        // The schedule is re-fetched on every resume, so the screen is rebuilt from server and
        // stored values each time it returns to the foreground.
        buildMenuItems();
    }

    private void buildMenuItems() {
        showProgress(true);
        // With a valid id the fetch runs and the progress view stays up until either callback
        // hides it; otherwise a toast is shown and the activity finishes.
        if(driverId > 0) {
            spiceManager.execute(new ServiceRequest(driverId), new RequestListener<TrackingSchedulerResponse>() {
                @Override
                public void onRequestSuccess(TrackingSchedulerResponse response) {
                    handleResponse(response);
                }
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    showProgress(false);
                    NetworkErrorHandler.handleSpiceException(spiceException, TrackingSettingsActivity.this, "");
                }
                void handleResponse(TrackingSchedulerResponse response) {
                    showProgress(false);
                    // An empty error message marks success; a non-empty one is shown as a toast
                    // and leaves the previous schedule and views unchanged.
                    if(TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                        trackingSchedule = response.getTrackingScheduler();
                        TrackingScheduler.setScheduler(trackingSchedule);
                        // the server's week is shown (always_on keeps none: the phone's last week stays)
                        for (int i = 0; i < dayViews.size() && !trackingSchedule.getWeekdays().isEmpty(); i++) {
                            // Server weekday names are compared in lower case with each holder's
                            // name, and the resulting selection is copied into the day map under
                            // the matching WEEK_DAYS key.
                            dayViews.get(i).setSelected(trackingSchedule.getWeekdays().contains(dayViews.get(i).getWeekdayName().toLowerCase()));
                            scheduleDayStates.put(TrackingScheduler.WEEK_DAYS.get(i), dayViews.get(i).isSelected());
                        }
                        sendBackgroundBroadcast();
                        // The calendars are loaded before initPreferences, because setTrackingMode
                        // formats start, stop and resume times from them.
                        initPreferences();
                    } else {
                        Toast.makeText(TrackingSettingsActivity.this, response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.driver_id_not_info), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Despite the name, nothing is broadcast: the three calendars are reloaded from
     * TrackingScheduler and moved to the device's default time zone, so hour, minute and date
     * fields read by the pickers and formatters are local values.
     */
    private void sendBackgroundBroadcast() {
        resumeCalendar = TrackingScheduler.getResumeTime();
        startCalendar = TrackingScheduler.getStartTime();
        stopCalendar = TrackingScheduler.getStopTime();

        TimeZone timeZone = TimeZone.getDefault();
        resumeCalendar.setTimeZone(timeZone);
        startCalendar.setTimeZone(timeZone);
        stopCalendar.setTimeZone(timeZone);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(trackingStateReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(TrackingSettingsActivity.driverIdKey, driverId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void navigateUp() {
        // Up navigation just closes this screen instead of moving to a parent activity.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDisabled:
                // Leaving the restart mode returns to whichever radio is still checked, since the
                // restart case in setTrackingMode never changes the radio buttons.
                if(alwaysOnRadio.isChecked()) {
                    setTrackingMode("always_on");
                } else {
                    setTrackingMode("schedule");
                }
                break;
            case R.id.tvResumeDate:
                // Date and time for the resume moment edit the same calendar, so picking a date
                // keeps the chosen time of day and the reverse.
                showDatePicker(resumeCalendar);
                break;
            case R.id.tvResumeDateTime:
                showTimePicker(resumeCalendar);
                break;
            case R.id.tvStartTime:
                showTimePicker(startCalendar);
                break;
            case R.id.tvStopTime:
                showTimePicker(stopCalendar);
                break;
        }
    }

    private void showTimePicker(Calendar calendar) {
        // Before the first schedule load the calendars are null, and a tap then does nothing.
        if (calendar == null) return;
        DateTimeListener listener = new DateTimeListener(calendar);
        // The dialog opens on the calendar's current hour and minute; false asks for a 12-hour
        // picker, which matches the "hh:mm a" display.
        TimePickerDialog startTimePicker = new TimePickerDialog(this, listener,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        startTimePicker.setOnDismissListener(listener);
        startTimePicker.show();
    }

    private void showDatePicker(Calendar calendar) {
        if (calendar == null) return;
        DateTimeListener listener = new DateTimeListener(calendar);
        DatePickerDialog datePicker = new DatePickerDialog(this, listener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The minimum is set one second before now, so past days cannot be picked while today
        // stays selectable.
        datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePicker.setOnDismissListener(listener);
        datePicker.show();
    }


    /**
     * Applies the mode to all views, then tints the car icon green when tracking is enabled and
     * light gray otherwise.
     */
    private void updateModeAndCarIcon(boolean isTrackingEnabled, String mode) {
        int carIconColor;
        setTrackingMode(mode);
        Drawable carIcon = carIconView.getDrawable().mutate();
        if (isTrackingEnabled) {
            carIconColor = ContextCompat.getColor(TrackingSettingsActivity.this, R.color.green_car_color);
        } else {
            carIconColor = Color.LTGRAY;
        }
        carIcon.setColorFilter(carIconColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void setTrackingMode(String mode) {
        updateStatusText(mode);

        // Fresh listeners are built on each call; each case attaches them to the other choices and
        // clears them on the current one, so tapping the active choice does nothing.
        View.OnClickListener alwaysOnCallback = view -> setTrackingMode("always_on");
        View.OnClickListener scheduleCallback = view -> setTrackingMode("schedule");
        View.OnClickListener restartCallback = view -> setTrackingMode("restart");

        trackingMode = mode;
        switch (mode){
            case "restart":
                updateBanners();
                // In restart mode the whole schedule area is dimmed and disabled and the
                // disabledButton is shown as the way back to a regular mode.
                scheduleParentView.setEnabled(false);
                disabledButton.setVisibility(View.VISIBLE);
                setViewEnabled(scheduleParentView, false);

                autoRestartContainer.setOnClickListener(null);
                break;
            case "schedule":
                disabledButton.setVisibility(View.GONE);
                scheduleParentView.setEnabled(true);
                setViewEnabled(scheduleParentView, true);
                updateSettingsBanner();
                setViewEnabled(alwaysOnContainer, false);
                setViewEnabled(scheduleContainer, true);

                alwaysOnRadio.setChecked(false);
                weeklyScheduleRadio.setChecked(true);
                // The container itself is re-enabled after its subtree was dimmed, so the click
                // listener set on it below still fires while its children look inactive.
                alwaysOnContainer.setEnabled(true);
                scheduleContainer.setSelected(true);

                scheduleContainer.setOnClickListener(null);
                weeklyScheduleRadio.setOnClickListener(null);

                alwaysOnContainer.setOnClickListener(alwaysOnCallback);
                alwaysOnRadio.setOnClickListener(alwaysOnCallback);
                autoRestartContainer.setOnClickListener(restartCallback);

                trackingInfoView.setText(R.string.TrackingSettings_autostart_not_setup);
                resumeDateView.setText("");
                resumeDateTimeView.setText("");
                break;
            case "always_on":
                disabledButton.setVisibility(View.GONE);
                scheduleParentView.setEnabled(true);
                setViewEnabled(scheduleParentView, true);
                setViewEnabled(scheduleContainer, false);
                setViewEnabled(alwaysOnContainer, true);

                alwaysOnContainer.setSelected(true);
                alwaysOnRadio.setChecked(true);
                // As in the schedule case, the dimmed container stays enabled so tapping it can
                // switch modes.
                scheduleContainer.setEnabled(true);
                weeklyScheduleRadio.setChecked(false);

                scheduleContainer.setOnClickListener(scheduleCallback);
                weeklyScheduleRadio.setOnClickListener(scheduleCallback);
                autoRestartContainer.setOnClickListener(restartCallback);

                alwaysOnRadio.setOnClickListener(null);
                alwaysOnContainer.setOnClickListener(null);

                // Both regular modes clear the resume date and time text, which only updateBanners
                // fills for restart mode.
                trackingInfoView.setText(R.string.TrackingSettings_autostart_not_setup);
                resumeDateView.setText("");
                resumeDateTimeView.setText("");
                break;
        }
        // Only push to the server when the mode differs from the stored schedule
        if (!trackingSchedule.getScheduleType().equals(mode)) {
            setupToolbar();
        }
    }


    /**
     * Despite the name, this writes the current mode's settings into trackingSchedule and sends it
     * to the server. The progress view stays up until the reply arrives.
     */
    private void setupToolbar() {
        showProgress(true);
        switch (trackingMode){
            case "restart":
                // Restart mode only changes the auto-restart moment; the weekly fields keep their
                // previous values.
                trackingSchedule.setAutoRestartAt(resumeCalendar.getTime());
                break;
            case "schedule":
                trackingSchedule.setActive(true);
                trackingSchedule.setTimeTo(stopCalendar.getTime());
                trackingSchedule.setTimeFrom(startCalendar.getTime());
                // The weekday list is rebuilt from the holders' selection as lower-case names, the
                // same form the fetch compares against.
                trackingSchedule.setWeekdays(refreshBanners());
                break;
            case "always_on":
                // Always-on clears every schedule field and sends an empty weekday list, so the
                // server keeps no week for this mode.
                trackingSchedule.setActive(false);
                trackingSchedule.setAutoRestartAt("");
                trackingSchedule.setTimeTo("");
                trackingSchedule.setTimeFrom("");
                trackingSchedule.setWeekdays(new ArrayList<>());
                break;
        }
        spiceManager.execute(new UpdateTrackingScheduleRequest(trackingSchedule), new RequestListener<TrackingSchedulerResponse>() {
            @Override
            public void onRequestSuccess(TrackingSchedulerResponse response) {
                handleResponse(response);
            }
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showProgress(false);
                NetworkErrorHandler.handleSpiceException(spiceException, TrackingSettingsActivity.this, "");
            }
            void handleResponse(TrackingSchedulerResponse response) {
                if(TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    TrackingSchedule updatedSchedule = response.getTrackingScheduler();
                    // Only a non-null returned schedule replaces the local one and is persisted;
                    // on failure the local object keeps the values written above.
                    if (updatedSchedule != null) {
                        trackingSchedule = updatedSchedule;
                        TrackingScheduler.setScheduler(trackingSchedule);
                        // Local storage and device tracking are refreshed only after the server
                        // accepted the change.
                        updateStopTripBanner();
                    }
                } else {
                    Toast.makeText(TrackingSettingsActivity.this, response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }
                showProgress(false);
            }
        });

    }

    /**
     * Despite the name, this returns the lower-case weekday names of the currently selected
     * holders, in dayViews order, or an empty list when none is selected.
     */
    private ArrayList<String> refreshBanners() {
        ArrayList<String> weekdays = new ArrayList<>();
        for(DayViewHolder holder : dayViews) {
            if(holder.isSelected()) {
                weekdays.add(holder.getWeekdayName().toLowerCase());
            }
        }
        return weekdays;
    }

    /**
     * Applies the enabled flag and the matching alpha (1 when enabled, 0.6 when disabled) to the
     * view and, recursively, to every descendant.
     */
    private void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        v.setAlpha(enabled ? 1f : 0.6f);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                setViewEnabled(vg.getChildAt(i), enabled);
        }
    }

    private void updateStatusText(String mode) {
        // An unknown mode leaves the state word empty and its color 0, so only the surrounding
        // label and period show.
        int color = 0;
        String text = "";
        switch (mode){
            case "restart":
                text = "RESTART";
                color = ContextCompat.getColor(TrackingSettingsActivity.this, R.color.green);
                break;
            case "schedule":
                text = "SCHEDULED";
                color = ContextCompat.getColor(TrackingSettingsActivity.this, R.color.green);
                break;
            case "always_on":
                text = "ALWAYS ON";
                color = ContextCompat.getColor(TrackingSettingsActivity.this, R.color.green);
        }
        // The three string parts are drawn at the same size, with the state word colored and the
        // label and period in black.
        CharSequence styledText = UbiTextUtils.buildColoredTextWithSpacing(new String[] {
                        getString(R.string.TrackingSettings_tracking_is) + " ", text, "."},
                new float[] {1f, 1f, 1f},
                new Integer[] {ContextCompat.getColor(TrackingSettingsActivity.this, R.color.black), color, ContextCompat.getColor(TrackingSettingsActivity.this, R.color.black)}, false);
        trackingStateView.setText(styledText);
    }


    private void updateBanners() {

        // A resume time in the past is moved two minutes ahead of now
        if (resumeCalendar.before(Calendar.getInstance())) {
            resumeCalendar = Calendar.getInstance();
            // Because resumeCalendar is replaced with a new object here, a DateTimeListener that
            // holds the old instance no longer edits the field.
            resumeCalendar.set(Calendar.MINUTE, resumeCalendar.get(Calendar.MINUTE) + 2);
            resumeCalendar.set(Calendar.SECOND, 0);
            TrackingScheduler.setResumeTime(resumeCalendar);
        }

        trackingInfoView.setText(R.string.TrackingSettings_autostart_will_on);
        resumeDateView.setText(dateFormat.format(resumeCalendar.getTime()));
        showTimeText(resumeDateTimeView, resumeCalendar);
    }

    private void updateSettingsBanner() {
        showTimeText(startTimeView, startCalendar);
        showInfoText(resumeInfoView, R.string.TrackingSettings_will_resume, false);

        showTimeText(stopTimeView, stopCalendar);
        // The stop label gets the next-day flag when compareTimeOfDay(start, stop) is zero or
        // more; both labels are worked out from the start time and the day map.
        showInfoText(stopInfoView, R.string.TrackingSettings_will_stop, TrackingScheduler.compareTimeOfDay(startCalendar, stopCalendar) >= 0);

    }

    private void showTimeText(TextView textView, Calendar calendar) {
        Date date = calendar.getTime();
        // The AM/PM part is drawn at 0.9 size in gray beside the black time.
        String[] rawTitle = new String[] {timeFormat.format(date), amPmFormat.format(date)};
        textView.setText(UbiTextUtils.buildColoredTextWithSpacing(rawTitle,
                new float[]{1.0f, 0.9f},
                new Integer[] {ContextCompat.getColor(TrackingSettingsActivity.this, R.color.black), ContextCompat.getColor(TrackingSettingsActivity.this, R.color.gray)}, true));
    }

    private void showInfoText(TextView textView, int labelRes, boolean nextDay) {
        // The second part is a day label from TrackingScheduler, worked out from the day map, the
        // start time and the nextDay flag.
        textView.setText(UbiTextUtils.buildColoredTextWithSpacing(
                new String[] {getString(labelRes), TrackingScheduler.getNextDayLabel(this, scheduleDayStates, startCalendar, nextDay)},
                new float[] {1.0f, 1.0f},
                new Integer[] {ContextCompat.getColor(TrackingSettingsActivity.this, R.color.gray), ContextCompat.getColor(TrackingSettingsActivity.this, R.color.black)}, true));
    }


    /**
     * Despite the name, this persists the mode, resume, start and stop times and the day map into
     * TrackingScheduler. All of them are written before updateSchedule and the tracking refresh
     * run, so those calls see every new value.
     */
    private void updateStopTripBanner() {
        TrackingScheduler.setMode(trackingMode);
        TrackingScheduler.setResumeTime(resumeCalendar);
        TrackingScheduler.saveDayEnabledMap(scheduleDayStates);
        TrackingScheduler.setStartTime(startCalendar);
        TrackingScheduler.setStopTime(stopCalendar);
        TrackingScheduler.updateSchedule(this);
        DeviceUtils.refreshTrackingState(this);
    }


    @Override
    public void onDayToggled(boolean success, int day) {
        // The map entry for the tapped day is flipped here, while the empty check below reads the
        // holders' own selection state.
        boolean enabled = !scheduleDayStates.get(day);
        scheduleDayStates.put(day, enabled);

        List<String> weekdays = refreshBanners();
        // Example: with only Monday on, turning Monday off gives an empty list, so the map entry
        // is flipped back, the holder is reselected and nothing is sent.
        if(weekdays.size() == 0) {
            // At least one day must stay selected, so the toggle is undone
            Toast.makeText(this, getString(R.string.tracking_settings_empty_schedule_popup), Toast.LENGTH_LONG).show();
            scheduleDayStates.put(day, !scheduleDayStates.get(day));
            // WEEK_DAYS.indexOf maps the day value back to its holder, which relies on dayViews
            // following WEEK_DAYS order.
            dayViews.get(TrackingScheduler.WEEK_DAYS.indexOf(day)).setSelected(true);
        } else {
            setupToolbar();
        }
    }

    /**
     * Edits the calendar object passed in, which is one of the activity's fields, so changes show
     * up in the field directly. Every confirmed pick refreshes the visible times and sends the
     * schedule to the server.
     */
    private class DateTimeListener implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener {
        private Calendar calendar;
        DateTimeListener(Calendar calendar) {
            this.calendar = calendar;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds are set to zero so the stored time is a whole minute.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            // Restart mode reformats the resume date and time; the other modes reformat start and
            // stop and their labels.
            if(trackingMode.equals("restart")) {
                updateBanners();
            } else {
                updateSettingsBanner();
            }
            setupToolbar();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // This overload leaves the time of day as it was; the DatePicker's zero-based month
            // matches Calendar's month numbering.
            calendar.set(year, monthOfYear, dayOfMonth);
            if(trackingMode.equals("restart")) {
                updateBanners();
            } else {
                updateSettingsBanner();
            }
            setupToolbar();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    }

}
