package com.obromex.ubi;

import static com.obromex.ubi.FleetTestSupport.viewWithText;
import static com.obromex.ubi.FleetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obromex.ubi.customviews.MMYSpinners;
import com.selective.drive.R;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** Vehicle management: setting a new vehicle up from the catalog lists, and its VIN information. */
@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {

    private AssignVehicleDriverActivity activity;

    /** The owner signed in on the vehicle list (the cases that open the screens directly). */
    private void openVehicleList() throws Exception {
        FleetTestSupport.signIn("owner@tenant.example", "owner-pass-1");
        // vehicle 103 as a device order leaves it: no make, model or year yet
        Backend.store().find("vehicles", 103).getJSONObject("car").put("make", "").put("model", "").put("year", "");
        activity = Robolectric.buildActivity(AssignVehicleDriverActivity.class).setup().get();
        waitFor(() -> viewWithText(activity, "Spare Civic") != null);
    }

    @After
    public void tearDown() {
        FleetTestSupport.tearDown();
    }

    private MMYSpinners openVehicle(String name) throws Exception {
        View row = viewWithText(activity, name);
        while (row.getId() != R.id.vehicle_view) row = (View) row.getParent();
        row.performClick();
        waitFor(() -> activity.findViewById(R.id.mmy_spinners) != null
                && ((Spinner) ((MMYSpinners) activity.findViewById(R.id.mmy_spinners)).getChildAt(0)).getCount() > 1);
        // the vehicle has a VIN: the form starts with it and offers make, model and year instead
        activity.findViewById(R.id.ll_wish_to_customize).performClick();
        return activity.findViewById(R.id.mmy_spinners);
    }

    /**
     * From the app's start: the owner opens Vehicle management from the drawer, then the vehicle,
     * and chooses to set its make, model and year (the form whose Update saves every field).
     */
    private static PhoneHost editVehicle(String name) throws Exception {
        PhoneHost phone = PhoneHost.signedIn("owner@tenant.example", "owner-pass-1");
        phone.run(2000);
        DriverPhone.openFromMenu(phone, MainActivity.DrawerItem.VEHICLE_MANAGEMENT, "AssignVehicleDriverActivity");
        phone.run(3000);
        phone.tapText(name);
        phone.run(3000);
        phone.tap("ll_wish_to_customize");
        return phone;
    }

    private static void choose(MMYSpinners mmy, int spinner, String item) throws Exception {
        Spinner s = (Spinner) mmy.getChildAt(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                waitFor(() -> item.equals(s.getSelectedItem()));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    @Test
    public void newVehicleIsSetUpWithMakeModelAndYearFromTheLists() throws Exception {
        openVehicleList();
        MMYSpinners mmy = openVehicle("Spare Civic");
        choose(mmy, 0, "Honda");
        choose(mmy, 1, "Civic");
        choose(mmy, 2, "2021");
        ((EditText) activity.findViewById(R.id.et_odometer)).setText("12500");
        activity.findViewById(R.id.btn_update1).performClick();

        JSONObject car = Backend.store().find("vehicles", 103).getJSONObject("car");
        waitFor(() -> "Civic".equals(car.optString("model")));
        assertEquals("Honda", car.getString("make"));
        assertEquals("2021", car.get("year").toString());
        // back in the list, which shows the vehicle under its new name
        waitFor(() -> viewWithText(activity, "2021 Honda Civic") != null);
    }

    @Test
    public void vehicleWithoutModelIsRefused() throws Exception {
        openVehicleList();
        assertNotNull(viewWithText(activity, "Driver 1"));
        MMYSpinners mmy = openVehicle("Spare Civic");
        choose(mmy, 0, "Honda");
        ((EditText) activity.findViewById(R.id.et_odometer)).setText("12500");
        activity.findViewById(R.id.btn_update1).performClick();

        assertEquals(activity.getString(R.string.check_odometer_mmy), ShadowToast.getTextOfLatestToast());
        assertEquals("", Backend.store().find("vehicles", 103).getJSONObject("car").getString("model"));
    }

    @Test
    public void vehicleInformationShowsTheVinDetails() throws Exception {
        openVehicleList();
        VehicleInformationActivity info = Robolectric.buildActivity(VehicleInformationActivity.class,
                new Intent().putExtra("_id", 101L)).setup().get();
        waitFor(() -> ((TextView) info.findViewById(R.id.tv_model)) != null
                && "Camry".equals(((TextView) info.findViewById(R.id.tv_model)).getText().toString()));
        assertEquals("4T1B11HK6KU200101", ((TextView) info.findViewById(R.id.tv_vin)).getText().toString());
        assertNotNull(viewWithText(info, "$24,095"));
    }

    @Test
    public void vehicleInformationFallsBackToTheStoredDetailsWhenTheServerIsDown() throws Exception {
        openVehicleList();
        VehicleInformationActivity online = Robolectric.buildActivity(VehicleInformationActivity.class,
                new Intent().putExtra("_id", 101L)).setup().get();
        waitFor(() -> online.findViewById(R.id.vw_progress) != null && online.findViewById(R.id.vw_progress).getVisibility() == View.GONE);
        Backend.stop(); // the server can't be reached

        VehicleInformationActivity stored = Robolectric.buildActivity(VehicleInformationActivity.class,
                new Intent().putExtra("_id", 101L)).setup().get();
        waitFor(() -> stored.findViewById(R.id.vw_progress) != null && stored.findViewById(R.id.vw_progress).getVisibility() == View.GONE);
        assertEquals("4T1B11HK6KU200101", ((TextView) stored.findViewById(R.id.tv_vin)).getText().toString());
        assertEquals("VIN", ((TextView) stored.findViewById(R.id.tv_matching_type)).getText().toString());

        // nothing stored for the F-150: the screen stops loading
        VehicleInformationActivity none = Robolectric.buildActivity(VehicleInformationActivity.class,
                new Intent().putExtra("_id", 102L)).setup().get();
        waitFor(() -> none.findViewById(R.id.vw_progress) != null && none.findViewById(R.id.vw_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, none.findViewById(R.id.vw_main_content).getVisibility());
    }

    @Test
    public void anEngineTemperatureTypedInFahrenheitIsSavedInCelsius() throws Exception {
        PhoneHost phone = editVehicle("2020 Honda Civic");
        phone.type("et_engine", "221");
        phone.tap("btn_update1");
        phone.run(3000);
        // 221 °F is 105 °C
        assertEquals(105, Backend.store().find("vehicles", 103).getJSONObject("car").optInt("engine_temp_threshold"));
    }

    /** A phone set to German (Germany), whose numbers have a decimal comma. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void aTankSizeTypedWithADecimalCommaOnAGermanPhoneIsSavedAsTyped() throws Exception {
        PhoneHost phone = editVehicle("2020 Honda Civic");
        phone.type("et_fuel_size", "45,5");
        phone.tap("btn_update1");
        phone.run(3000);
        // the tenant's units are US ones: 45.5 gallons, saved as 172.24 litres
        assertEquals(172.24, Backend.store().find("vehicles", 103).getJSONObject("car").optDouble("fuel_tank_size"), 0.01);
    }

    @Test
    public void vehicleInformationLeftAndComeBackToHoldsOneInformationFragment() throws Exception {
        PhoneHost phone = PhoneHost.signedIn("driver@tenant.example", "driver-pass-3");
        // no row of the vehicle health list leads to it yet: opened as that list's row would open it
        VehicleInformationActivity info = (VehicleInformationActivity) DriverPhone.open(phone, VehicleInformationActivity.class);
        phone.run(3000);
        // the user leaves the app and comes back to the screen, which loads the vehicle again
        phone.leaveAndComeBack();
        phone.run(3000);
        long shown = info.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "VEHICLE_INFORMATION".equals(f.getTag())).count();
        assertEquals(1, shown);
    }
}
