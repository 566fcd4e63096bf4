/*
 * Each test signs in as the owner, builds UserActivity through Robolectric and waits until the
 * seeded row "Dana Diaz" is drawn, then drives the screen's views and checks the result in the
 * Backend "users" store and in the list. The controller from setUp is shared with tearDown, which
 * must run the screen down before FleetTestSupport.tearDown. Tests that find rows by text depend
 * on the wait at the end of setUp having seen the list load.
 */
package com.obromex.ubi;

import static com.obromex.ubi.FleetTestSupport.viewWithText;
import static com.obromex.ubi.FleetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** System users: an owner invites a dispatcher and edits one. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * Kept, not just the activity, so tearDown can move the same screen through pause, stop and
     * destroy.
     */
    private org.robolectric.android.controller.ActivityController<UserActivity> screen;
    private UserActivity activity;

    @Before
    public void setUp() throws Exception {
        FleetTestSupport.signIn("owner@tenant.example", "owner-pass-1");
        screen = Robolectric.buildActivity(UserActivity.class).setup();
        activity = screen.get();
        // Polls until the list has answered; without it the row lookups in the tests can return
        // null.
        waitFor(() -> viewWithText(activity, "Dana Diaz") != null);
    }

    @After
    public void tearDown() {
        // the screen is left, so a request still running answers no list after the test
        screen.pause().stop().destroy();
        // Runs after the screen is destroyed, so the screen's own teardown happens first.
        FleetTestSupport.tearDown();
    }

    /**
     * Scans every stored user and returns the first whose email matches exactly, or null when none
     * does; the waits poll it until a save has reached the store.
     */
    private JSONObject backendUser(String email) {
        for (JSONObject u : Backend.store().all("users")) if (email.equals(u.optString("email"))) return u;
        return null;
    }

    /**
     * Sets the text directly with no key events; the id must name an EditText on the screen's
     * current layout.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void ownerInvitesADispatcher() throws Exception {
        activity.findViewById(R.id.btnAdd).performClick();
        // the vehicles the dispatcher will manage load first (all of them are chosen)
        waitFor(() -> activity.findViewById(R.id.et_first_name) != null
                && activity.findViewById(R.id.llMainInfo).getVisibility() == View.VISIBLE);
        type(R.id.et_first_name, "Rae");
        type(R.id.et_last_name, "Rivera");
        type(R.id.et_email, "rae@tenant.example");
        activity.findViewById(R.id.btn_update).performClick();

        waitFor(() -> backendUser("rae@tenant.example") != null);
        JSONObject rae = backendUser("rae@tenant.example");
        // The form never sets a role here, so "dispatch" is what the screen itself sends for a new
        // user.
        assertEquals("dispatch", rae.getString("role"));
        assertEquals("Rivera", rae.getString("last_name"));
        // Three ids, the vehicles the form had chosen when it loaded.
        assertEquals(3, rae.getJSONArray("assigned_vehicles_ids").length());
        waitFor(() -> activity.getString(R.string.user_sent_invitation).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ownerEditsADispatcher() throws Exception {
        View row = viewWithText(activity, "Dana Diaz");
        while (row.getId() != R.id.content) row = (View) row.getParent();
        row.performClick();
        waitFor(() -> activity.findViewById(R.id.et_last_name) != null
                && "Diaz".equals(((EditText) activity.findViewById(R.id.et_last_name)).getText().toString())
                && activity.findViewById(R.id.llMainInfo).getVisibility() == View.VISIBLE);
        type(R.id.et_last_name, "Duarte");
        activity.findViewById(R.id.btn_update).performClick();

        // Store record 2 is the user shown as Dana Diaz; the wait ends once the update has reached
        // the backend.
        waitFor(() -> "Duarte".equals(Backend.store().find("users", 2).optString("last_name")));
        waitFor(() -> viewWithText(activity, "Dana Duarte") != null);
        // The edit must not clear the user's vehicle assignments.
        assertTrue(Backend.store().find("users", 2).getJSONArray("assigned_vehicles_ids").length() > 0);
    }

    @Test
    public void aUserWhoseDeleteFailsStaysListed() throws Exception {
        View row = viewWithText(activity, "Dana Diaz");
        while (row.getId() != R.id.lSwipe) row = (View) row.getParent();
        Backend.stop(); // the server can't be reached
        row.findViewById(R.id.btnDelete).performClick();
        // The two waits run in order: the row leaves the list as the delete starts, then returns
        // once the unreachable server fails the request.
        waitFor(() -> viewWithText(activity, "Dana Diaz") == null);
        waitFor(() -> viewWithText(activity, "Dana Diaz") != null);
    }
}
