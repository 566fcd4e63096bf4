package com.obromex.ubi;

import static com.obromex.ubi.FleetTestSupport.viewWithText;
import static com.obromex.ubi.FleetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Drivers: inviting the driver of a vehicle from the setup list, and from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class DriverScreensTest {

    /**
     * Each test signs in anew; tearDown stops the backend and clears the spinner property that
     * sign-in sets.
     */
    @Before
    public void setUp() throws Exception {
        FleetTestSupport.signIn("owner@tenant.example", "owner-pass-1");
    }

    @After
    public void tearDown() {
        FleetTestSupport.tearDown();
    }

    /**
     * Scans the users table by exact email and returns null until the backend has created that
     * user, which the tests poll with waitFor.
     */
    private static JSONObject backendUser(String email) {
        for (JSONObject u : Backend.store().all("users")) if (email.equals(u.optString("email"))) return u;
        return null;
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void ownerInvitesTheDriverOfAVehicleToSetUp() throws Exception {
        SetupDriversActivity setup = Robolectric.buildActivity(SetupDriversActivity.class).setup().get();
        // vehicle 103 (beacon, not installed yet) still needs its driver
        waitFor(() -> viewWithText(setup, setup.getString(R.string.beacon)) != null);
        // viewWithText matches text by substring. The loop below climbs to the ancestor with id
        // title, and the clickable row is three parents above that view's parent, so it depends on
        // the list row's layout depth.
        View row = viewWithText(setup, setup.getString(R.string.beacon));
        while (row.getId() != R.id.title || !(row.getParent() instanceof View)) row = (View) row.getParent();
        ((View) row.getParent().getParent().getParent()).performClick();
        // The click's start is only recorded, and this takes that intent without launching a
        // screen.
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals("ibeacon", next.getStringExtra("DEVICE_TYPE"));

        // Passing the recorded intent hands its extras, such as DEVICE_TYPE, to the new activity.
        Activity drivers = Robolectric.buildActivity(SetupDriverActivity.class, next).setup().get();
        waitFor(() -> drivers.findViewById(R.id.etFirstName) != null);
        // The fields are looked up through the first-name field's parent, so all of them come from
        // the same form.
        View form = (View) drivers.findViewById(R.id.etFirstName).getParent();
        type(form, R.id.etFirstName, "Sam");
        type(form, R.id.etLastName, "Soto");
        type(form, R.id.etEmail, "sam@tenant.example");
        form.findViewById(R.id.btnSend).performClick();

        waitFor(() -> backendUser("sam@tenant.example") != null);
        JSONObject sam = backendUser("sam@tenant.example");
        // The invite is expected to tie the user to vehicle 103 (the beacon vehicle that the setup
        // list showed) with the driver role.
        assertEquals(103, sam.getLong("vehicle_id"));
        assertEquals("driver", sam.getString("role"));
    }

    @Test
    public void driverIsAssignedToAVehicleFromAContact() throws Exception {
        // Granted before the screen opens so that the contact picker may query the contacts
        // provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Alex has an email but no mobile, so a phone query for Alex returns no row.
        ContactsProviderStandIn.install(new String[]{"7", "Jamie", "Jones", "jamie@tenant.example", "+14155550177"},
                new String[]{"8", "Alex", "Avery", "alex@tenant.example", ""});
        AssignVehicleDriverActivity activity = Robolectric.buildActivity(AssignVehicleDriverActivity.class).setup().get();
        waitFor(() -> viewWithText(activity, "Honda Civic") != null);
        // Climbs from the matched text up to the whole vehicle row, which is the view that takes
        // the click.
        View row = viewWithText(activity, "Honda Civic");
        while (row.getId() != R.id.vehicle_view) row = (View) row.getParent();
        row.performClick();
        // Picking the vehicle brings in the invite form. The test waits until both the form and
        // its add button exist.
        waitFor(() -> activity.findViewById(R.id.invite_driver_content) != null
                && activity.findViewById(R.id.invite_driver_content).findViewById(R.id.btnAdd) != null);

        activity.findViewById(R.id.invite_driver_content).findViewById(R.id.btnAdd).performClick();
        waitFor(() -> viewWithText(activity, "Jamie Jones") != null);
        // the contacts' data rows (name, email, phone) are listed once per contact
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.contact_list)).getAdapter().getItemCount());
        ((View) viewWithText(activity, "Jamie Jones").getParent()).performClick();
        View form = activity.findViewById(R.id.invite_driver_content);
        // The form is filled after the tap is processed, so the first name is polled instead of
        // read at once.
        waitFor(() -> "Jamie".equals(((EditText) form.findViewById(R.id.etFirstName)).getText().toString()));
        assertEquals("jamie@tenant.example", ((EditText) form.findViewById(R.id.etEmail)).getText().toString());
        form.findViewById(R.id.btnSend).performClick();

        waitFor(() -> backendUser("jamie@tenant.example") != null);
        JSONObject jamie = backendUser("jamie@tenant.example");
        assertEquals(103, jamie.getLong("vehicle_id"));
        // The stored phone is the contact's mobile exactly as the provider gave it.
        assertEquals("+14155550177", jamie.getString("phone_number"));
    }
}
