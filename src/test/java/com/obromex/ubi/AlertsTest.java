package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.model.Trip;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import stubs.backend.Backend;

/** Job 9: the alerts screen lists the vehicle's alerts from the backend and marks them read; which alerts it lists. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlertsTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void listsTheSeededAlertsAndMarksThemAllRead() throws Exception {
        PhoneHost phone = PhoneHost.signedIn("driver@tenant.example", "driver-pass-3");
        // the driver's panel: its alerts entry opens the Alerts tab
        phone.run(2000);
        phone.tap("llDrivingAlert");
        phone.run(3000);

        // vehicle 101 has two alerts: 501 with two events, 503 with one; each alert is a header row
        // followed by its event rows, newest alert first
        RecyclerView list = (RecyclerView) phone.view("rvAlerts");
        // on a busy machine the list may take longer to come
        for (int i = 0; i < 30 && list.getAdapter().getItemCount() == 0; i++) phone.run(500);
        // Two header rows plus three event rows (501's two, 503's one) = 5.
        assertEquals(5, list.getAdapter().getItemCount());
        // Type 0 is a header. Row 0 is 501's header and row 3 is 503's, which follows 501's two
        // events (1 + 2).
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(0, list.getAdapter().getItemViewType(3));
        assertEquals(View.GONE, phone.view("no_alert").getVisibility());

        // the driver's own vehicle offers "mark all read"
        assertEquals(View.VISIBLE, phone.view("btnTimePeriod").getVisibility());
        phone.tap("btnTimePeriod");
        phone.run(300);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        phone.run(3000);

        // Every alert of vehicle 101 must now be viewed on the backend; a failure prints the alert
        // that is not.
        for (JSONObject alert : Backend.store().where("alerts", "vehicle_id", 101L)) {
            assertTrue(alert.toString(), alert.getBoolean("viewed"));
        }
        // Marking the alerts read leaves all their rows in the list.
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void aRefreshBringsTheLastAlertWithAnEventMore() throws Exception {
        PhoneHost phone = PhoneHost.signedIn("driver@tenant.example", "driver-pass-3");
        phone.run(2000);
        phone.tap("llDrivingAlert");
        phone.run(3000);
        RecyclerView list = (RecyclerView) phone.view("rvAlerts");
        for (int i = 0; i < 30 && list.getAdapter().getItemCount() == 0; i++) phone.run(500);
        assertEquals(5, list.getAdapter().getItemCount());

        // the last alert, 503, gets a second event on the server; the pull to refresh brings it
        Backend.store().find("alerts", 503).getJSONArray("events").put(new JSONObject()
                .put("type", "speeding").put("timestamp", "2025-03-02T08:20:00.000Z").put("distance", 0.2).put("count", 1));
        ((BGARefreshLayout) phone.view("lRefresh")).beginRefreshing();
        // Waits at most 15 s for the count to move off 5.
        for (int i = 0; i < 30 && list.getAdapter().getItemCount() == 5; i++) phone.run(500);
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void ownerSeesTheEventsOfEachAlertAndComesBackFromOneToTheSameList() throws Exception {
        PhoneHost phone = PhoneHost.signedIn("owner@tenant.example", "owner-pass-1");
        phone.run(2000);
        phone.tapText("Drew Dalton");
        phone.runUntil("DriverActivity", 10000);
        phone.run(2000);
        phone.tap("llDrivingAlert");
        phone.runUntil("AlertsActivity", 10000);
        phone.run(3000);

        // 501's speeding of 0.4 km in miles; 503's arrival at the destination "Head office"
        String arrival = RuntimeEnvironment.getApplication().getString(R.string.destination_type_arrival);
        List<String> texts = phone.texts();
        // 0.4 km is about 0.249 miles (0.4 × 0.6214) and is shown with two decimals as "0.25".
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(R.string.total_speeding_dist, "0.25") + " miles"));
        // The arrival line must carry the destination's name and the arrival word, and no field
        // may be printed as "null".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Head office") && t.contains(arrival) && !t.contains("null")));

        // the first alert opens its trip; back on the list, the same alerts
        RecyclerView list = (RecyclerView) phone.view("rvAlerts");
        // Row 0 is 501's header. It is tapped with a down/up touch pair at (10, 10), 50 ms apart.
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        long now = SystemClock.uptimeMillis();
        header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        phone.runUntil("TripDetailActivity", 10000);
        phone.run(3000);
        phone.current().finish();
        phone.runUntil("AlertsActivity", 10000);
        phone.run(3000);
        // The same texts in the same order: the list came back unchanged from the trip.
        assertEquals(texts, phone.texts());
    }

    @Test
    public void alertsWithoutEventsAndEventsOfUnknownTypesAreLeftOut() throws Exception {
        // Alert 1 holds one speeding event and one event of the unknown type "teleport". Alert 2
        // has no events at all.
        String reply = "{\"alerts\":[{\"id\":1,\"trip_id\":5,\"start_time\":\"2025-03-03T16:05:00.000Z\","
                + "\"events\":[{\"type\":\"speeding\",\"distance\":0.4,\"count\":1},{\"type\":\"teleport\",\"count\":2}]},"
                + "{\"id\":2,\"trip_id\":6,\"start_time\":\"2025-03-02T10:00:00.000Z\"}]}";
        List<AlertsSpec> alerts = AlertsSpec.parseAlerts(reply, "GMT+00:00", RuntimeEnvironment.getApplication());
        // Alert 2 is dropped because it has no events.
        assertEquals(1, alerts.size());
        assertEquals(5, alerts.get(0).getTripId());
        // Only the speeding event is kept; the unknown type is left out.
        assertEquals(1, alerts.get(0).getEvents().size());
        assertEquals(Trip.EventType.SPEEDING, alerts.get(0).getEvents().get(0).getType());
    }
}
