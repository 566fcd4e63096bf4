/*
 * Drives the driving limits screen for vehicle 101 as the signed-in owner and checks both what the
 * rows show and what the stub backend stores. Most tests open the screen directly through
 * SignedInPhone, with the vehicle taken from the app's database. They wait until the three limit
 * rows are built and loading has ended, then work the value dialogs. One test instead launches the
 * whole app through PhoneHost and reaches the screen by tapping. The backend is stopped after each
 * test.
 */
package com.obromex.ubi;

import static com.obromex.ubi.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.obromex.dd.UBIApplication;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** The owner edits the driving limits of Drew's Camry (vehicle 101) and the backend keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DrivingLimitsTest {
    /**
     * The screen opened by openLimits; the helpers below read its rows.
     */
    private DrivingLimitsActivity screen;
    private LinearLayout rows;

    /**
     * Sign-in must come first, because it fills the database that supplies vehicle 101 for the
     * intent.
     */
    private void openLimits() throws Exception {
        SignedInPhone.signIn("owner@tenant.example", "owner-pass-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrivingLimitsActivity.class)
                .putExtra("vehicle", UBIApplication.getDatabase().getVehicle(101))
                .putExtra("speed_monitor", true);
        screen = SignedInPhone.open(DrivingLimitsActivity.class, intent);
        rows = screen.findViewById(R.id.llContent);
        // The rows are only read once all three exist and the progress view is gone.
        waitFor(() -> rows.getChildCount() == 3 && screen.findViewById(R.id.llProgress).getVisibility() == View.GONE);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /**
     * The stored limit record as the backend holds it. In these tests, id 1 carries max_speed and
     * id 2 daily_mileage.
     */
    private static JSONObject limit(long id) {
        return Backend.store().find("limits", id);
    }

    /** The value label of a row's child item (speed, curfew, mileage in that order). */
    private TextView value(int row) {
        return rows.getChildAt(row).findViewById(R.id.tvValue);
    }

    private String shown(int row) {
        // Trimmed, so the checks compare the label without surrounding spaces.
        return value(row).getText().toString().trim();
    }

    @Test
    public void speedAndMileageLimitsAreSavedAndShown() throws Exception {
        openLimits();
        // the server keeps km/h and km; the tenant shows miles
        assertEquals("43 mph", shown(0));
        assertEquals("Daily mileage", ((TextView) rows.getChildAt(2).findViewById(R.id.tvTitle)).getText().toString());

        value(0).performClick();
        // Lets the dialog appear before its list is read.
        SignedInPhone.settle();
        SignedInPhone.dialog().getRecyclerView().findViewHolderForAdapterPosition(3).itemView.performClick(); // 25, 30, 35, 40
        // 40 mph times 1.609344 is 64.37 km/h, the value the backend must receive.
        waitFor(() -> Math.abs(limit(1).optDouble("max_speed") - 64.37) < 0.01);
        // The row must then show the chosen value in miles again.
        waitFor(() -> shown(0).equals("40 mph"));

        value(2).performClick();
        SignedInPhone.settle();
        ((TextView) SignedInPhone.dialog().getCustomView().findViewById(R.id.editValue)).setText("220");
        SignedInPhone.press(DialogAction.POSITIVE);
        // 220 miles times 1.609344 gives 354.06 km.
        waitFor(() -> Math.abs(limit(2).optDouble("daily_mileage") - 354.06) < 0.01);
        waitFor(() -> shown(2).equals("220 miles"));
    }

    @Test
    public void aMileageOfZeroIsRefused() throws Exception {
        openLimits();
        value(2).performClick();
        SignedInPhone.settle();
        ((TextView) SignedInPhone.dialog().getCustomView().findViewById(R.id.editValue)).setText("0");
        SignedInPhone.press(DialogAction.POSITIVE);
        SignedInPhone.settle();
        // Zero is refused on the phone. A toast explains why, and the dialog stays open for
        // another value.
        assertEquals(screen.getString(R.string.Limits_greater_than_zero), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(SignedInPhone.dialog().isShowing());
        // The stored mileage keeps its seeded 150, so nothing reached the backend.
        assertEquals(150, limit(2).optInt("daily_mileage"));
    }

    @Test
    public void aMileageThatCannotBeSavedLeavesTheLimitOnWithTheOldValue() throws Exception {
        openLimits();
        // Captured before the edit, to compare with the row after the failed save.
        String before = shown(2);
        value(2).performClick();
        SignedInPhone.settle();
        ((TextView) SignedInPhone.dialog().getCustomView().findViewById(R.id.editValue)).setText("220");
        Backend.stop(); // the server can't be reached
        SignedInPhone.press(DialogAction.POSITIVE);
        Switch toggle = rows.getChildAt(2).findViewById(R.id.btnToggle);
        // The toggle captured above is replaced by a new view when the rows are rebuilt, so a
        // different instance marks the redraw.
        waitFor(() -> rows.getChildAt(2).findViewById(R.id.btnToggle) != toggle); // the rows are redrawn
        // After the failed save, the mileage limit is still on and shows its old value.
        assertTrue(((Switch) rows.getChildAt(2).findViewById(R.id.btnToggle)).isChecked());
        assertEquals(before, shown(2));
    }

    /** From the app's start: a saved speed limit shows at once when the screen is opened again. */
    @Test
    public void theSavedLimitShowsAtOnceWhenTheScreenIsReopened() throws Exception {
        // Starts from the app's launch and reaches the screen by taps, with fixed run times for
        // each screen to load.
        PhoneHost phone = PhoneHost.signedIn("owner@tenant.example", "owner-pass-1");
        phone.run(2000);
        phone.tapText("Drew Dalton");
        phone.runUntil("DriverActivity", 10000);
        phone.run(2000);
        phone.tapText("Limits");
        phone.run(1000);
        phone.tap("llDrivingLimits");
        phone.runUntil("DrivingLimitsActivity", 10000);
        phone.run(3000);
        phone.tap("tvValue");
        phone.run(500);
        SignedInPhone.dialog().getRecyclerView().findViewHolderForAdapterPosition(3).itemView.performClick(); // 25, 30, 35, 40
        phone.run(3000);
        // The visible texts are passed as the failure message, so a miss shows what was on screen.
        assertTrue(phone.texts().toString(), phone.texts().stream().anyMatch(t -> t.trim().equals("40 mph")));

        // Leaving the screen and opening it again from the driver screen must show the saved 40
        // mph within 1.5 s of running.
        phone.current().onBackPressed();
        phone.runUntil("DriverActivity", 5000);
        phone.tap("llDrivingLimits");
        phone.runUntil("DrivingLimitsActivity", 5000);
        phone.run(1500);
        assertTrue(phone.texts().toString(), phone.texts().stream().anyMatch(t -> t.trim().equals("40 mph")));
    }
}
