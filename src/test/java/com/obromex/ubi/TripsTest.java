package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.selective.drive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/** The trip list, a trip's details with its tag, note and not-my-driving, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    private final TripsHost host = new TripsHost();

    @After
    public void stopBackend() {
        Backend.stop();
    }

    private View tripRow(DriverActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rvTrips);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void driverOpensATripSeesRouteAndEventsAndTagsIt() throws Exception {
        host.signIn("driver@tenant.example", "driver-pass-3");
        DriverActivity trips = host.vehicle(101, "Trips");
        // Two days, each with its header; the declined trip 1003 is left out.
        assertEquals(4, ((RecyclerView) trips.findViewById(R.id.rvTrips)).getAdapter().getItemCount());
        List<String> texts = TripsHost.texts(trips.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Business") && texts.contains("Personal") && texts.contains("3.98") && texts.contains("Drew Dalton (you)"));

        tripRow(trips, 1).findViewById(R.id.rlParent).performClick();
        TripDetailActivity detail = host.next(TripDetailActivity.class);
        List<Polyline> lines = new ArrayList<>();
        int markers = 0;
        for (Object overlay : TripsHost.overlays(detail, "map")) {
            if (overlay instanceof Polyline) lines.add((Polyline) overlay);
            if (overlay instanceof Marker) markers++;
        }
        assertEquals(5, lines.get(lines.size() - 2).getPoints().size());
        assertEquals(2, lines.get(lines.size() - 1).getPoints().size());
        assertTrue(markers >= 4);
        assertTrue(TripsHost.texts(detail.findViewById(R.id.events_container)).toString().contains("Harsh braking: 1"));
        List<String> shown = TripsHost.texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("1 Several hard stops on this trip: look further ahead."));

        detail.findViewById(R.id.btnTagTrip).performClick();
        TripsHost.run(3000);
        View tags = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("TripTagsDialog")).getView();
        ListView list = tags.findViewById(R.id.tagit_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tag = list.getChildAt(i).findViewById(R.id.trip_tag_text);
            if (tag != null && "Personal".contentEquals(tag.getText())) tag.performClick();
        }
        tags.findViewById(R.id.tagit_save_btn).performClick();
        TripsHost.run(3000);
        assertEquals(2, Backend.store().find("trips", 1001).getLong("trip_category_id"));
        assertTrue(TripsHost.texts(detail.findViewById(R.id.btnTagTrip)).contains("Personal"));
    }

    @Test
    public void driverMarksATripNotMine() throws Exception {
        host.signIn("casey@tenant.example", "casey-pass-4");
        DriverActivity trips = host.vehicle(102, "Trips");
        tripRow(trips, 1).findViewById(R.id.rlParent).performClick();
        TripDetailActivity detail = host.next(TripDetailActivity.class);
        detail.findViewById(R.id.btnNotMyDriving).performClick();
        TripsHost.run(1000);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TripsHost.run(3000);
        assertTrue(Backend.store().find("trips", 2001).getBoolean("declined"));
    }

    @Test
    public void managerWritesATripNoteAndFindsItAgain() throws Exception {
        host.signIn("owner@tenant.example", "owner-pass-1");
        DriverActivity trips = host.vehicle(101, "Trips");
        tripRow(trips, 1).findViewById(R.id.note_container).performClick();
        TripsHost.run(3000);
        View note = ((DialogFragment) trips.getSupportFragmentManager().findFragmentByTag("Note")).getView();
        EditText text = note.findViewById(R.id.editComment);
        assertEquals("Picked up the spare parts at the Market St depot.", text.getText().toString());
        text.setText("Dropped the spare parts at the depot.");
        note.findViewById(R.id.tagit_save_btn).performClick();
        TripsHost.run(4000);
        assertEquals("Dropped the spare parts at the depot.", Backend.store().find("trip_notes", 1).getString("content"));

        tripRow(trips, 1).findViewById(R.id.note_container).performClick();
        TripsHost.run(3000);
        note = ((DialogFragment) trips.getSupportFragmentManager().findFragmentByTag("Note")).getView();
        assertEquals("Dropped the spare parts at the depot.", ((EditText) note.findViewById(R.id.editComment)).getText().toString());
    }
}
