/*
 * Drives the boundary editor for vehicle 101 after the owner signs in. Before each test the screen
 * opens with one boundary already listed and the action button reading "add". The same button then
 * moves through add, finish and save as points are tapped on the map, and tapMap turns each point
 * into a down and an up touch event on the map view. boundaries() reads the backend's limits
 * table, keeping vehicle 101's rows of type boundary_item, so a saved shape can be counted and
 * inspected.
 */
package com.obromex.ubi;

import static com.obromex.ubi.SignedInPhone.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/** The owner draws a new boundary for Drew's Camry on the map and saves it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GeofenceActivityTest {
    private GeofenceActivity screen;
    /**
     * A single button whose text follows the drawing state. The tests find the current state by
     * reading that text.
     */
    private Button action;

    @Before
    public void openBoundaries() throws Exception {
        SignedInPhone.signIn("owner@tenant.example", "owner-pass-1");
        SelectedVehicleStore.setVehicleId(101); // the vehicle picked on the home screen
        screen = SignedInPhone.open(GeofenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GeofenceActivity.class).putExtra("_id", 101L));
        action = screen.findViewById(R.id.btnSave);
        ListView list = screen.findViewById(R.id.list);
        // Waits for both the one existing entry and the "add" label, so a test starts from an idle
        // editor.
        waitFor(() -> list.getCount() == 1 && action.getText().toString().equals(screen.getString(R.string.add)));
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /**
     * Sends a down event and then an up event at the same point 50 ms apart, as a tap. x and y are
     * pixels within the map view.
     */
    private void tapMap(float x, float y) {
        View map = screen.findViewById(R.id.mapview);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Destinations share the limits table, so rows are filtered by type as well as by vehicle.
     */
    private static List<JSONObject> boundaries() {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject limit : Backend.store().where("limits", "vehicle_id", 101)) {
            if ("boundary_item".equals(limit.optString("type"))) found.add(limit);
        }
        return found;
    }

    @Test
    public void aDrawnBoundaryIsSaved() throws Exception {
        action.performClick();
        // The four taps are the corners of a 140 by 140 square in order around it, so no two edges
        // cross.
        tapMap(60, 160);
        tapMap(200, 160);
        tapMap(200, 300);
        // After three points the shape can be closed, so the button offers finish.
        assertEquals(screen.getString(R.string.GeoFence_finish_button), action.getText().toString());
        assertEquals(View.VISIBLE, action.getVisibility());
        tapMap(60, 300);
        // Finishing closes the shape after the fourth point, and the button then offers save.
        action.performClick();
        assertEquals(screen.getString(R.string._save), action.getText().toString());

        action.performClick();
        SignedInPhone.settle();
        // Saving asks for confirmation, and the positive action sends the boundary.
        SignedInPhone.press(DialogAction.POSITIVE);
        waitFor(() -> boundaries().size() == 2);
        // The existing boundary comes first, so index 1 is the new one. Its region holds one entry
        // per tapped point, four here.
        JSONObject saved = boundaries().get(1);
        assertEquals("Boundary 2", saved.getString("name"));
        assertEquals(4, saved.getJSONArray("region").length());
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void aCrossingEdgeIsRefused() throws Exception {
        action.performClick();
        // The points go (60,160), (200,300), (200,160), (60,300). The last edge, from (200,160) to
        // (60,300), meets the first diagonal from (60,160) to (200,300) at (130,230).
        tapMap(60, 160);
        tapMap(200, 300);
        tapMap(200, 160);
        tapMap(60, 300); // crosses the first edge
        // The refusal shows up only as a toast, so the latest toast's text is checked.
        assertEquals(screen.getString(R.string.boundary_lines_warning), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
