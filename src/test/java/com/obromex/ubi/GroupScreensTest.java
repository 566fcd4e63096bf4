/*
 * Drives the vehicle-group screen under Robolectric against the stub backend, signed in as the
 * owner. Each test clicks views on GroupManagementActivity, then polls with waitFor until the
 * stored vehicles_groups records and the screen both show the change. setUp waits for the list to
 * load before any test clicks.
 */
package com.obromex.ubi;

import static com.obromex.ubi.FleetTestSupport.viewWithText;
import static com.obromex.ubi.FleetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.selective.drive.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** Vehicle groups: create one, add and take out vehicles, rename it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GroupScreensTest {

    private GroupManagementActivity activity;

    @Before
    public void setUp() throws Exception {
        FleetTestSupport.signIn("owner@tenant.example", "owner-pass-1");
        activity = Robolectric.buildActivity(GroupManagementActivity.class).setup().get();
        // "Downtown" (vehicles 101, 102) is shown with the vehicle that is in no group below it
        waitFor(() -> viewWithText(activity, "Spare Civic") != null);
    }

    @After
    public void tearDown() {
        FleetTestSupport.tearDown();
    }

    /**
     * Returns the stored group record itself, matched by exact name, or null when none matches.
     * Later checks read this same object rather than looking the group up again.
     */
    private static JSONObject backendGroup(String name) {
        for (JSONObject g : Backend.store().all("vehicles_groups")) if (name.equals(g.optString("name"))) return g;
        return null;
    }

    /**
     * Returns false when the record has no vehicle_ids array. Ids are compared as longs through
     * optLong, so a stored number matches either way.
     */
    private static boolean holds(JSONObject group, long vehicleId) {
        JSONArray ids = group.optJSONArray("vehicle_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optLong(i) == vehicleId) return true;
        return false;
    }

    /**
     * Climbs from the text view to the ancestor whose parent is the RecyclerView, which is the
     * list item, and clicks that item. An absent text or no RecyclerView above it ends in an
     * exception.
     */
    private void clickRow(String vehicleName) {
        View row = viewWithText(activity, vehicleName);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
    }

    @Test
    public void ownerCreatesAGroup() throws Exception {
        activity.findViewById(R.id.add_group).performClick();
        waitFor(() -> activity.findViewById(R.id.et_group_name) != null);
        // Saving with the name still empty is expected to be refused with this toast, and no group
        // is created.
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(activity.getString(R.string.enter_a_group_for_color), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_group_name)).setText("Night shift");
        activity.findViewById(R.id.save_btn).performClick();
        waitFor(() -> backendGroup("Night shift") != null);
        // After the save, the screen is expected back on the group list, with the ungrouped
        // vehicle listed again.
        waitFor(() -> activity.findViewById(R.id.rvVehicleGroup) != null && viewWithText(activity, "Spare Civic") != null);
    }

    @Test
    public void ownerAddsAndTakesOutVehiclesAndRenamesTheGroup() throws Exception {
        JSONObject downtown = backendGroup("Downtown");
        clickRow("Spare Civic");
        waitFor(() -> holds(downtown, 103));
        // Clicking a vehicle that is already in the group takes it out: 101 leaves and 102 stays.
        clickRow("Drew's Camry");
        waitFor(() -> !holds(downtown, 101));
        assertEquals(true, holds(downtown, 102));

        activity.findViewById(R.id.lSwipe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textEdit).performClick();
        waitFor(() -> activity.findViewById(R.id.et_group_name) != null
                && "Downtown".equals(((EditText) activity.findViewById(R.id.et_group_name)).getText().toString()));
        ((EditText) activity.findViewById(R.id.et_group_name)).setText("Downtown east");
        activity.findViewById(R.id.save_btn).performClick();
        waitFor(() -> "Downtown east".equals(downtown.optString("name")));
        waitFor(() -> viewWithText(activity, "Downtown east") != null);
    }
}
