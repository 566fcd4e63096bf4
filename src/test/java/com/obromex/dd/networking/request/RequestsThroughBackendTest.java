/*
 * Runs the app's request classes through a SpiceManager bound to NetworkingService against the
 * backend. setUp starts a backend with fresh state, points the url preference at it and starts the
 * manager; each request is then run to its end on the main looper by SpiceTestSupport.execute.
 * signIn runs the login request and stores its auth key, so the requests after it are sent as that
 * user. The tests cover a failed and a good sign-in, a limit read back after saving, writes and
 * deletes seen in the backend's store, and non-ASCII text kept intact.
 */
package com.obromex.dd.networking.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.obromex.dd.CodedNetworkException;
import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.DailyMileage;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.dd.networking.responses.LoginSpecResult;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The request classes, run by RoboSpice's NetworkingService against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RequestsThroughBackendTest {

    /**
     * One manager per test; tearDown stops it before the backend goes down.
     */
    private SpiceManager spiceManager;

    @Before
    public void setUp() throws Exception {
        // The backend must be up first, because startBackend also stores the url the requests are
        // sent to.
        SpiceTestSupport.startBackend();
        spiceManager = SpiceTestSupport.startSpiceManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        spiceManager.shouldStop();
        Backend.stop();
    }

    @SuppressWarnings("unchecked")
    private Object run(SpiceRequest request) throws Exception {
        return SpiceTestSupport.execute(spiceManager, request);
    }

    private void signIn(String login, String password) throws Exception {
        // The auth key comes from the login reply and is stored so that later requests carry it.
        LoginSpecResult result = (LoginSpecResult) run(new LoginRequest(login, password, "android", "test"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("auth_key", result.getLoginSpec().getAuthKey()).commit();
    }

    @Test
    public void signInChecksThePasswordAndItsKeyOpensTheDriversVehicles() throws Exception {
        try {
            run(new LoginRequest("driver@tenant.example", "not-the-password", "android", "test"));
            fail("a wrong password signed in");
        } catch (SpiceException e) {
            // the shape NetworkErrorHandler and SignInActivity read: the coded 401 two causes deep
            assertEquals(401, ((CodedNetworkException) e.getCause().getCause()).getCode());
        }
        signIn("driver@tenant.example", "driver-pass-3");
        VehiclesResponse vehicles = (VehiclesResponse) run(new ListRequest());
        // The driver's key opens only that driver's vehicle, id 101.
        assertEquals(1, vehicles.getVehicles().size());
        assertEquals(101, vehicles.getVehicles().get(0).getVehicleId());
        assertEquals("Drew's Camry", vehicles.getVehicles().get(0).getName());
    }

    @Test
    public void aSavedLimitIsReadBack() throws Exception {
        signIn("owner@tenant.example", "owner-pass-1");
        // Reads the current limits of vehicle 101, changes only the daily mileage and saves the
        // same object back.
        DailyMileage mileage = ((LimitResponse) run(new LocationRequest2(101, LocationRequest2.SyncType.ALL))).getLimits().getDailyMileage();
        mileage.setDailyMileage(99);
        run(new SaveLimitRequest(101, mileage));
        LimitResponse after = (LimitResponse) run(new LocationRequest2(101, LocationRequest2.SyncType.ALL));
        assertEquals(99, after.getLimits().getDailyMileage().getDailyMileage(), 0.001);
        // The saved value is checked in the backend's store as well, in limits row 2.
        assertEquals(99, Backend.store().find("limits", 2).getDouble("daily_mileage"), 0.001);
    }

    @Test
    public void everyKindOfWriteReachesTheBackend() throws Exception {
        // Lets the writes below use PATCH on the JVM's HttpURLConnection.
        SpiceTestSupport.allowPatch();
        signIn("owner@tenant.example", "owner-pass-1");
        run(new VehicleSaveRequest(101, "Fleet Camry", "Toyota", "Camry", 2019, 25000));
        assertEquals("Fleet Camry", Backend.store().find("vehicles", 101).getString("name"));
        run(new SubmitOdometerRequest(102, "", 100));
        // The 100 sent is stored as about 160.9, which is 100 times 1.609, so the stored value is
        // in kilometres; the tolerance is 0.1.
        assertEquals(160.9, Backend.store().find("vehicles", 102).getJSONObject("car").getDouble("odometer"), 0.1);
        // Takes vehicle 101's first boundary from a fresh read so the delete request gets the item
        // as the server sent it.
        BoundaryItem geofence = ((LimitResponse) run(new LocationRequest2(101, LocationRequest2.SyncType.ALL))).getLimits().getBoundaries().get(0);
        assertTrue((Boolean) run(new DeleteLimitRequest(101, geofence)));
        // Row 4 of limits is gone, so the deleted boundary was that row.
        assertNull(Backend.store().find("limits", 4));
        run(new DeleteLabelRequest(3));
        assertNull(Backend.store().find("trip_categories", 3));
    }

    @Test
    public void accentedTextReachesTheBackendIntact() throws Exception {
        run(new RegisterAccountRequest("jose@mail.example", "", "José", "Peña", "Straße-7"));
        List<JSONObject> accounts = Backend.store().all("accounts");
        // The latest account stores first and last name joined by one space, accents kept.
        assertEquals("José Peña", accounts.get(accounts.size() - 1).getString("name"));
        // Signing in with the password containing ß only works if it was stored as sent.
        signIn("jose@mail.example", "Straße-7");

        signIn("owner@tenant.example", "owner-pass-1");
        run(new AddNoteRequest(101, 1002, "Café stop, Zoë drove"));
        // The note is found through the trip's trip_note_id, so this also checks it was linked to
        // trip 1002.
        long noteId = Backend.store().find("trips", 1002).getLong("trip_note_id");
        assertEquals("Café stop, Zoë drove", Backend.store().find("trip_notes", noteId).getString("content"));
    }
}
