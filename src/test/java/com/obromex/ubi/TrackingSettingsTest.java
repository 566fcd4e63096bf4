package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** The driver edits the week of the tracking schedule; it is kept on the server and the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackingSettingsTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    /** Opens Trip tracking from the drawer; returns the days shown on, Monday first ("1111100"). */
    private static String openDays(PhoneHost phone) throws Exception {
        phone.tap("main_menu_button");
        phone.run(1000);
        // The drawer entry's text begins with "Trip tracking" and may carry more after it, so the
        // first text with that prefix is tapped.
        phone.tapText(phone.texts().stream().filter(t -> t.startsWith("Trip tracking")).findFirst().get());
        phone.runUntil("TrackingSettingsActivity", 10000);
        // Polls up to 100 times, 100 ms apart, until the schedule has loaded, so the colors below
        // are read only after that.
        for (int i = 0; i < 100 && !phone.texts().contains("Tracking is SCHEDULED."); i++) phone.run(100);
        StringBuilder on = new StringBuilder();
        ViewGroup days = (ViewGroup) phone.view("flScheduleDaysParent");
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView day = days.getChildAt(i).findViewById(com.selective.drive.R.id.tvDay);
            // White text marks a day that is on, so a Monday-to-Friday week reads "1111100".
            on.append(day.getCurrentTextColor() == Color.WHITE ? 1 : 0);
        }
        return on.toString();
    }

    @Test
    public void theServersWeekIsShownAndADayTakenOffIsSavedAndKept() throws Exception {
        PhoneHost phone = PhoneHost.signedIn("driver@tenant.example", "driver-pass-3");
        assertEquals("1111100", openDays(phone));

        ((ViewGroup) phone.view("flScheduleDaysParent")).getChildAt(0).performClick(); // Monday off
        // Waits up to about 10 s for the progress view to be gone and for the server's weekdays to
        // lose "monday", so the asserts below see the saved week.
        for (int i = 0; i < 100 && (phone.view("vwProgress").getVisibility() != View.GONE
                || Backend.store().find("tracking_schedulers", 1).optJSONArray("weekdays").toString().contains("monday")); i++) {
            phone.run(100);
        }
        assertEquals("[\"tuesday\",\"wednesday\",\"thursday\",\"friday\"]",
                Backend.store().find("tracking_schedulers", 1).getJSONArray("weekdays").toString());
        // After the save, an alarm is scheduled on the phone.
        assertNotNull(shadowOf((AlarmManager) phone.current().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        phone.current().finish();
        phone.run(500);
        // On reopening, Monday still shows as off.
        assertEquals("0111100", openDays(phone));
    }
}
