package com.obromex.ubi;

import static com.obromex.ubi.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selective.drive.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** The driver edits the week of the tracking schedule; it is kept on the server and the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackingSettingsTest {

    @After
    public void stopBackend() {
        Backend.stop();
    }

    private static TrackingSettingsActivity open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long driverId = PreferenceManager.getDefaultSharedPreferences(app).getLong("id", 0);
        TrackingSettingsActivity screen = SignedInPhone.open(TrackingSettingsActivity.class,
                new Intent(app, TrackingSettingsActivity.class).putExtra(TrackingSettingsActivity.driverIdKey, driverId));
        TextView state = screen.findViewById(R.id.tvTrackingState);
        waitFor(() -> state.getText().toString().equals("Tracking is SCHEDULED."));
        return screen;
    }

    @Test
    public void aDayTakenOffTheWeekIsKeptAcrossARestart() throws Exception {
        SignedInPhone.signIn("driver@tenant.example", "driver-pass-3");
        TrackingSettingsActivity screen = open();
        ViewGroup days = screen.findViewById(R.id.flScheduleDaysParent);
        assertEquals(7, days.getChildCount());

        days.getChildAt(0).performClick(); // Monday off
        waitFor(() -> screen.findViewById(R.id.vwProgress).getVisibility() == View.GONE
                && !Backend.store().find("tracking_schedulers", 1).optJSONArray("weekdays").toString().contains("monday"));
        JSONArray weekdays = Backend.store().find("tracking_schedulers", 1).getJSONArray("weekdays");
        assertEquals(6, weekdays.length());
        assertNotNull(shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        screen.finish();
        TrackingSettingsActivity again = open();
        ViewGroup daysAgain = again.findViewById(R.id.flScheduleDaysParent);
        assertFalse(((TextView) daysAgain.getChildAt(0).findViewById(R.id.tvDay)).getCurrentTextColor()
                == ((TextView) daysAgain.getChildAt(1).findViewById(R.id.tvDay)).getCurrentTextColor());
    }
}
