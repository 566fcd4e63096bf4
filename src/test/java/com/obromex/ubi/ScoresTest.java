package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Polyline;
import com.obromex.model.Sample;
import com.obromex.ubi.widget.ValueLineChart;
import com.selective.drive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/** The score tab's screens, their full graph and maps, and naming a trending trip, on the stand-in backend's seeded data. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
    private final TripsHost host = new TripsHost();

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** The driver's score screen at a bottom-bar tab (0 score, 1 significant, 2 trending, 3 statistics). */
    private Fragment scoreTab(DriverActivity screen, int tab) throws Exception {
        Fragment score = screen.getSupportFragmentManager().findFragmentByTag("Score");
        ((ViewGroup) score.getView().findViewById(R.id.bottom_bar_layout)).getChildAt(tab).performClick();
        TripsHost.run(3000);
        return score.getChildFragmentManager().findFragmentById(R.id.content);
    }

    private static String shown(Fragment fragment) {
        return TripsHost.texts(fragment.getView()).toString();
    }

    private static List<Polyline> lines(Object screen, String mapField) throws Exception {
        List<Polyline> lines = new ArrayList<>();
        for (Object overlay : TripsHost.overlays(screen, mapField)) if (overlay instanceof Polyline) lines.add((Polyline) overlay);
        return lines;
    }

    @Test
    public void scoreTabsShowFiguresFromTheSeededDataWithTheirFullGraphAndMap() throws Exception {
        host.signIn("driver@tenant.example", "driver-pass-3");
        DriverActivity screen = host.vehicle(101, "Score");
        Fragment status = scoreTab(screen, 0);
        String text = shown(status);
        // Last week's 142.5 km in miles; impacts as percents, worst first; the rank among the account's 2 drivers.
        assertTrue(text, text.contains("You rank 1 of 2 drivers") && text.contains("1st, Speeding, -6%")
                && text.contains("Total speeding distance: 88.55 miles") && text.contains("2nd, Harsh braking, -4%"));

        status.getView().findViewById(R.id.linechart).performClick();
        GraphFullActivity graph = host.next(GraphFullActivity.class);
        List<Float> values = new ArrayList<>();
        for (Sample sample : ((ValueLineChart) graph.findViewById(R.id.linechart)).getDataSeries().get(0).getSamples()) values.add(sample.getValue());
        assertEquals("[82.0, 84.0, 85.0, 86.0]", values.toString());

        Fragment significant = scoreTab(screen, 1);
        text = shown(significant);
        assertTrue(text, text.contains("-4%, Score impact, High risk") && text.contains("Major, Urban, 1, Speeding, 1, Harsh braking"));
        ((RecyclerView) significant.getView().findViewById(R.id.trip_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        FullScreenMapSignificantActivity map = host.next(FullScreenMapSignificantActivity.class);
        Fragment mapScreen = map.getSupportFragmentManager().findFragmentByTag(SignificantTripMapFragment.TAG_KEY);
        assertEquals(3, lines(mapScreen, "googleMap").get(0).getPoints().size());
        assertEquals(4, TripsHost.overlays(mapScreen, "googleMap").size());

        text = shown(scoreTab(screen, 3));
        assertTrue(text, text.contains("90%, 4, AM, – 10, PM, Less risk") && text.contains("72%, City"));
    }

    @Test
    public void driverNamesATrendingTripAndSeesTheNamesAfterReopeningAndOnItsMap() throws Exception {
        host.signIn("driver@tenant.example", "driver-pass-3");
        Fragment trending = scoreTab(host.vehicle(101, "Score"), 2);
        RecyclerView list = trending.getView().findViewById(R.id.trip_list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.vwNamesPrent).performClick();
        TripsHost.run(1000);
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) trending.getFragmentManager().findFragmentByTag(trending.getTag())).getDialog();
        ((EditText) dialog.findViewById(R.id.etStartName)).setText("Depot");
        ((EditText) dialog.findViewById(R.id.etEndName)).setText("Client");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TripsHost.run(3000);
        assertEquals("Client", Backend.store().find("trip_trendings", 1).getString("end_name"));
        assertTrue(shown(trending).contains("1st, Depot — Client"));

        // Three minutes later (the app fetches trendings at most every two minutes), the screen is opened again.
        SharedPreferences perVehicle = host.app.getSharedPreferences("101", 0);
        perVehicle.edit().putLong("trip_trending_last_loaded", perVehicle.getLong("trip_trending_last_loaded", 0) - 180000).apply();
        trending = scoreTab(host.vehicle(101, "Score"), 2);
        assertTrue(shown(trending).contains("1st, Depot — Client"));
        ((RecyclerView) trending.getView().findViewById(R.id.trip_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        FullScreenMapActivity map = host.next(FullScreenMapActivity.class);
        Fragment mapScreen = map.getSupportFragmentManager().findFragmentByTag(FullScreenMapFragment.TAG);
        assertTrue(shown(mapScreen).contains("1st, Depot — Client"));
        // Its route (4 points) between the outlines of its start and stop parts, and the two approximate end circles.
        List<Polyline> lines = lines(mapScreen, "googleMap");
        assertEquals(4, lines.get(lines.size() - 1).getPoints().size());
        int circles = 0;
        for (Object overlay : TripsHost.overlays(mapScreen, "googleMap")) if (overlay instanceof Circle) circles++;
        assertEquals(2, circles);
    }
}
