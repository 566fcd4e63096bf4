/*
 * Robolectric tests drive the vehicle care screens against the stub Backend and check both the
 * screens and the records the Backend store holds. Each case signs in, opens an activity, and
 * advances the main looper with phone.run or runUntil so that requests and UI updates finish
 * before anything is read. The maintenance cases complete a service with a date from the picker
 * and a mechanic chosen on the map screen. Other cases cover the mechanic finder, recalls, health
 * alerts, the vehicle health tab and the odometer setup. The Backend is stopped after every case.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.ubi.dialogs.DatePickerFragment;
import com.obromex.ubi.dialogs.MaintenanceCompleteDialog;
import com.obromex.dd.networking.SpiceTestSupport;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Job 10: vehicle health, maintenance, mechanics near the phone, recalls and health alerts of the driver's vehicle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleCareTest {

    @After
    public void stopBackend() {
        // JUnit runs this after every test, whether it passed or failed, so the stub backend is
        // stopped before the next case begins.
        Backend.stop();
    }

    @Test
    public void completingTheNextServiceMovesItToThePast() throws Exception {
        PhoneHost phone = DriverPhone.signIn();
        MaintenanceActivity screen = (MaintenanceActivity) DriverPhone.open(phone, MaintenanceActivity.class);
        // The pause lets the maintenance lists load before the past-services adapter is counted.
        phone.run(3000);
        RecyclerView past = screen.findViewById(R.id.rvPastServices);
        // one completed service (20,000): its section row and its detail row
        assertEquals(2, past.getAdapter().getItemCount());

        // next service 25,000: select its open repair actions and log them
        phone.tap("tvSelectAll");
        phone.tap("vwCompleteChecked");
        phone.run(300);
        MaintenanceCompleteDialog dialog = (MaintenanceCompleteDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("NextMaintenanceFragment");
        // The MaterialDialog holds the form fields, and this reference is used to read them again
        // after the map screen has come and gone.
        MaterialDialog view = (MaterialDialog) dialog.getDialog();

        // the date picker sets the completion date
        view.findViewById(R.id.etCompletedOn).performClick();
        phone.run(300);
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("DatePickerFragment")).getDialog();
        // DatePickerDialog months are zero-based, so month 0 is January, and the field is then
        // expected to read "Jan 15, 2025".
        picker.updateDate(2025, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        phone.run(200);
        assertEquals("Jan 15, 2025", ((EditText) view.findViewById(R.id.etCompletedOn)).getText().toString());

        // the service location is a mechanic near the phone, chosen on the map screen
        view.findViewById(R.id.etServiceLocation).performClick();
        // Tapping the location field starts the map screen; runUntil waits up to 5000 ms for it to
        // become the current activity.
        Activity choose = phone.runUntil("ChooseMaintenancePlaceNameActivity", 5000);
        phone.run(300);
        // The fix is simulated only after the map screen is up and the looper has run, so a
        // location listener it registers can receive it.
        putPhoneAt(37.7749, -122.4194);
        phone.run(3000);
        RecyclerView mechanics = (RecyclerView) phone.view("rvMechanics");
        ((android.view.View) mechanics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvTitle).getParent()).performClick();
        String picked = ((TextView) mechanics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvTitle)).getText().toString();
        phone.tap("tvSelect");
        phone.runUntil("MaintenanceActivity", 5000);
        assertEquals(picked, ((EditText) view.findViewById(R.id.etServiceLocation)).getText().toString());

        // The positive button submits the form, and 4000 ms of looper time lets the request and
        // the list refresh complete.
        view.getActionButton(DialogAction.POSITIVE).performClick();
        phone.run(4000);

        // Record 2 in the stub store is checked for the completed flag, and its first action for
        // the picked place and a completion time beginning with the chosen date.
        JSONObject done = Backend.store().find("maintenances", 2);
        assertTrue(done.getBoolean("completed"));
        assertEquals(picked, done.getJSONArray("actions").getJSONObject(0).getString("completed_place_name"));
        assertTrue(done.getJSONArray("actions").getJSONObject(0).getString("completed_at").startsWith("2025-01-15"));
        // The count grows from 2 to 4 because the newly completed service adds its own section row
        // and detail row.
        assertEquals(4, past.getAdapter().getItemCount());
    }

    @Test
    public void selectBeforeTheMechanicsHaveComeLeavesTheMapOpen() throws Exception {
        PhoneHost phone = DriverPhone.signIn();
        MaintenanceActivity screen = (MaintenanceActivity) DriverPhone.open(phone, MaintenanceActivity.class);
        phone.run(3000);
        phone.tap("tvSelectAll");
        phone.tap("vwCompleteChecked");
        phone.run(300);
        MaterialDialog view = (MaterialDialog) ((MaintenanceCompleteDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("NextMaintenanceFragment")).getDialog();
        view.findViewById(R.id.etServiceLocation).performClick();
        phone.runUntil("ChooseMaintenancePlaceNameActivity", 5000);
        phone.run(300);
        // no location yet, so no mechanics: Select leaves the screen open
        phone.tap("tvSelect");
        phone.run(300);
        assertEquals("ChooseMaintenancePlaceNameActivity", phone.current().getClass().getSimpleName());
    }

    @Test
    public void completingOneOfTheNextServicesItemsLeavesTheOtherOpen() throws Exception {
        // This case reaches the maintenance screen by tapping visible texts from the signed-in
        // home screen instead of opening the activity directly.
        PhoneHost phone = PhoneHost.signedIn("driver@tenant.example", "driver-pass-3");
        phone.tapText("Vehicle health");
        phone.run(3000);
        phone.tapText("Vehicle maintenance");
        phone.runUntil("MaintenanceActivity", 5000);
        phone.run(3000);
        // the next service (25,000) has two items: one is ticked and completed
        phone.tapText("Rotate tires");
        phone.tap("vwCompleteChecked");
        phone.run(300);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        phone.run(4000);
        // The message argument prints every visible text, so a failure shows what was on screen;
        // the item left unticked must still be listed.
        assertTrue(phone.texts().toString(), phone.texts().contains("Replace engine oil and filter"));
    }

    private static void putPhoneAt(double latitude, double longitude) {
        // The fix is built with the given coordinates and the current time, then pushed through
        // Robolectric's shadow LocationManager to its listeners.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
    }

    @Test
    public void findsMechanicsNearThePhone() throws Exception {
        PhoneHost phone = DriverPhone.signIn();
        DriverPhone.open(phone, AlertsActivity.class);
        // The finder is opened from the drawer of the alerts screen, and the location is simulated
        // only after the 500 ms pause that follows.
        DriverPhone.openFromMenu(phone, MainActivity.DrawerItem.FINDAMECHANIC, "FindMechanicActivity");
        phone.run(500);
        putPhoneAt(37.7749, -122.4194);
        phone.run(3000);

        RecyclerView list = (RecyclerView) phone.view("rvMechanics");
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertTrue(phone.texts().contains("Mission Auto Care"));
    }

    @Test
    public void theRecallsListOpensARecall() throws Exception {
        PhoneHost phone = DriverPhone.signIn();
        DriverPhone.open(phone, RecallsListActivity.class);
        phone.run(3000);
        RecyclerView list = (RecyclerView) phone.view("rvRecalls");
        // "current" header + its recall, "history" header + its recall
        assertEquals(4, list.getAdapter().getItemCount());
        // Position 1 is the first recall under the "current" header, and clicking its lContent
        // opens RecallActivity.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lContent).performClick();
        Activity recall = phone.runUntil("RecallActivity", 5000);
        assertEquals("Recall ID: 19V-742", ((TextView) recall.findViewById(R.id.tvCode)).getText().toString());
        assertTrue(phone.texts().contains("Dealers will replace the fuel pump free of charge."));

        // back on the list, the open recall is hidden: the backend keeps it with the past ones
        recall.onBackPressed();
        phone.runUntil("RecallsListActivity", 5000);
        // The delete button sits on the same row position of the list, which is still the one held
        // from before the recall screen opened.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDelete).performClick();
        phone.run(3000);
        // Deleting sets recall 1's state to "history" in the store and drops one row from the
        // list, so the count goes from 4 to 3.
        assertEquals("history", Backend.store().find("recalls", 1).getString("state"));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void healthAlertsAreSplitIntoActiveAndHistoric() throws Exception {
        PhoneHost phone = DriverPhone.signIn();
        DriverPhone.open(phone, VehicleHealthAlertsActivity.class);
        phone.run(3000);
        RecyclerView list = (RecyclerView) phone.view("rvDTCs");
        // "active" header, the P0420 code alert, "inactive" header, the battery alert
        assertEquals(4, list.getAdapter().getItemCount());
        // Positions 1 and 3 are the rows after each header; tvCode holds the code for the first
        // alert and the description text for the battery alert.
        TextView code = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvCode);
        assertEquals("P0420", code.getText().toString());
        TextView battery = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tvCode);
        assertEquals("Low battery voltage while parked", battery.getText().toString());
    }

    @Test
    public void vehicleHealthShowsTheOverviewAndOpensTheRecalls() throws Exception {
        PhoneHost phone = DriverPhone.signIn();
        Activity home = DriverPhone.open(phone, DriverActivity.class);
        phone.run(2000);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(home.getString(R.string.NotificationsHeader_vehicle_health));
        phone.run(3000);

        RecyclerView list = (RecyclerView) phone.view("rvVehicleHealth");
        // the sensors header, then the health alerts, maintenance and recalls rows
        assertEquals(4, list.getAdapter().getItemCount());
        // "62%" comes from the sensors header and "1 open recall" from the recalls row at position
        // 3, whose click is expected to open the recalls list.
        assertTrue(phone.texts().contains("62%"));
        assertTrue(phone.texts().contains("1 open recall"));
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertNotNull(phone.runUntil("RecallsListActivity", 5000));
    }

    @Test
    public void theVehicleSetupSendsTheOdometer() throws Exception {
        // This is called before signing in, ahead of any request that the setup screen sends.
        SpiceTestSupport.allowPatch();
        PhoneHost phone = DriverPhone.signIn();
        DriverActivity home = (DriverActivity) DriverPhone.open(phone, DriverActivity.class);
        phone.run(2000);
        // as the vehicle health tab's "set up vehicle" button does
        home.showFragment(new VehicleHealthSetupFragment());
        phone.run(2000);
        phone.type("et_odometer", "16000");
        phone.tap("btn_update1");
        phone.run(4000);

        // the VIN checked, the odometer (miles on this tenant) is stored in km
        assertEquals(16000 * 1.609344, Backend.store().find("vehicles", 101).getJSONObject("car").getDouble("odometer"), 1);
        // The dialog's content is expected to confirm the vehicle found for the checked VIN.
        assertEquals("The vehicle is a Toyota Camry 2019.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
