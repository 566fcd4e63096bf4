package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Polyline;
import com.obromex.model.Sample;
import com.obromex.ubi.widget.ValueLineChart;
import com.selective.drive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/** The Score tab of Drew's Camry (vehicle 101), from the app's start, on the backend's seeded scores, statistics and trips. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScoresTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    /** The texts the user reads while scrolling the screen's scrolling part down to its end. */
    static String scrolledTexts(PhoneHost phone) throws Exception {
        List<String> texts = new ArrayList<>(phone.texts());
        for (View list = scrolling(phone.current().getWindow().getDecorView()); list != null; ) {
            List<String> before = phone.texts();
            list.scrollBy(0, list.getHeight() / 2);
            phone.run(300);
            if (phone.texts().equals(before)) break;
            texts.addAll(phone.texts());
        }
        return texts.toString();
    }

    /** The user signs in and opens the Score tab. */
    private static PhoneHost scoreTab(String user, String password) throws Exception {
        PhoneHost phone = PhoneHost.signedIn(user, password);
        phone.run(3000);
        phone.tapText("Score");
        phone.run(4000);
        return phone;
    }

    /** The user scrolls the screen's scrolling part down until the text shows. */
    private static void scrollTo(PhoneHost phone, String text) throws Exception {
        View list = scrolling(phone.current().getWindow().getDecorView());
        while (!phone.texts().contains(text) && list != null && list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight() / 4);
            phone.run(300);
        }
    }

    private static View scrolling(View view) {
        if (view instanceof ViewGroup && view.isShown() && view.canScrollVertically(1)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrolling(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** What the map on the screen holds (markers, lines, circles). */
    static List<?> mapOverlays(PhoneHost phone, String mapIdName) throws Exception {
        MapView view = (MapView) phone.view(mapIdName);
        java.lang.reflect.Field map = MapView.class.getDeclaredField("map");
        map.setAccessible(true);
        java.lang.reflect.Method overlays = map.getType().getDeclaredMethod("getOverlays");
        overlays.setAccessible(true);
        return (List<?>) overlays.invoke(map.get(view));
    }

    private static List<Polyline> lines(PhoneHost phone) throws Exception {
        List<Polyline> lines = new ArrayList<>();
        for (Object overlay : mapOverlays(phone, "map")) if (overlay instanceof Polyline) lines.add((Polyline) overlay);
        return lines;
    }

    /** The points of the graph on the screen, as it labels them: the rounded value (and the date). */
    private static List<String> points(PhoneHost phone, boolean dates) {
        List<String> points = new ArrayList<>();
        for (Sample sample : ((ValueLineChart) phone.view("linechart")).getDataSeries().get(0).getSamples())
            points.add(dates ? sample.getLabel() : String.valueOf(Math.round(sample.getValue())));
        return points;
    }

    @Test
    public void driverReadsTheScoreTabsOpensTheGraphAndMapsAndNamesATrendingTrip() throws Exception {
        PhoneHost phone = scoreTab("driver@tenant.example", "driver-pass-3");
        // The weekly scores (82..86 %) in full, as the tab's own graph shows them; last week's 142.5 km in miles; the impacts as percents, worst first.
        String small = points(phone, false).toString();
        phone.tap("linechart");
        phone.runUntil("GraphFullActivity", 5000);
        assertEquals("[82, 84, 85, 86] [82, 84, 85, 86]", small + " " + points(phone, false));
        phone.tap("btnClose");
        phone.runUntil("DriverActivity", 5000);
        String text = scrolledTexts(phone);
        assertTrue(text, text.contains("You rank 1 of 2 drivers") && text.contains("1st, Speeding, -6%")
                && text.contains("Total speeding distance: 88.55 miles") && text.contains("2nd, Harsh braking, -4%"));

        phone.tapText("Significant");
        phone.run(4000);
        text = phone.texts().toString();
        assertTrue(text, text.contains("1st, March 03, 2025, 2400 Mission St, San Francisco, CA 94110 – 901 Market St, San Francisco, CA 94103, -4%"));
        phone.tapText("March 03, 2025");
        phone.runUntil("FullScreenMapSignificantActivity", 5000);
        phone.run(2000);
        // trip 1001's route (3 points) and its start, harsh braking and stop
        assertEquals(3, lines(phone).get(0).getPoints().size());
        assertEquals(4, mapOverlays(phone, "map").size());
        phone.tap("close_full_map");
        phone.runUntil("DriverActivity", 5000);

        phone.tapText("Trip statistics");
        phone.run(4000);
        text = scrolledTexts(phone);
        assertTrue(text, text.contains("90%, 4, AM, – 10, PM, Less risk") && text.contains("72%, City"));

        phone.tapText("Trip trending");
        phone.run(4000);
        phone.tapText("Home — Office");
        phone.run(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etStartName)).setText("Depot");
        ((TextView) dialog.findViewById(R.id.etEndName)).setText("Client");
        dialog.findViewById(R.id.md_buttonDefaultPositive).performClick();
        phone.run(3000);
        assertEquals("Client", Backend.store().find("trip_trendings", 1).getString("end_name"));
        assertTrue(phone.texts().toString(), phone.texts().contains("Depot — Client"));
        // The user looks at another tab and comes back; the route's map has the names too.
        phone.tapText("Score");
        phone.run(1000);
        phone.tapText("Trip trending");
        phone.run(3000);
        assertTrue(phone.texts().toString(), phone.texts().contains("Depot — Client"));
        phone.tap("chevron");
        phone.runUntil("FullScreenMapActivity", 5000);
        phone.run(2000);
        assertTrue(phone.texts().toString(), phone.texts().contains("Depot — Client"));
        // the route (4 points) last, over the outlines of its start and stop parts, and the two approximate end circles
        List<Polyline> lines = lines(phone);
        assertEquals(4, lines.get(lines.size() - 1).getPoints().size());
        int circles = 0;
        for (Object overlay : mapOverlays(phone, "map")) if (overlay instanceof Circle) circles++;
        assertEquals(2, circles);
    }

    @Test
    public void aTrendingTripsMapLeftAndComeBackToDrawsItsRoutesOnce() throws Exception {
        PhoneHost phone = scoreTab("driver@tenant.example", "driver-pass-3");
        phone.tapText("Trip trending");
        phone.run(4000);
        phone.tap("chevron");
        phone.runUntil("FullScreenMapActivity", 5000);
        phone.run(2000);
        int drawn = lines(phone).size();
        // the user leaves the app and comes back to the map, which loads and draws the trip again
        phone.leaveAndComeBack();
        phone.run(2000);
        assertEquals(drawn, lines(phone).size());
    }

    @Test
    public void aSignificantTripShowsEachEventCountUnderItsOwnName() throws Exception {
        PhoneHost phone = scoreTab("driver@tenant.example", "driver-pass-3");
        phone.tapText("Significant");
        phone.run(4000);
        // trip 1001: one harsh braking and one speeding, no harsh acceleration and no phone call
        String text = scrolledTexts(phone);
        assertTrue(text, text.contains("1, Harsh braking") && text.contains("1, Speeding")
                && !text.contains("Harsh acceleration") && !text.contains("Phone call"));
    }

    @Test
    public void twoWeeksOfScoresArePaddedWithTheWeeksAfterThem() throws Exception {
        PhoneHost phone = scoreTab("casey@tenant.example", "casey-pass-4");
        assertEquals("[Feb 23, Mar 02, Mar 09, Mar 16]", points(phone, true).toString());
    }

    @Test
    public void driverTapsAScoreFactorAndReadsItsEducation() throws Exception {
        PhoneHost phone = scoreTab("driver@tenant.example", "driver-pass-3");
        scrollTo(phone, "Speeding");
        phone.tapText("Speeding");
        phone.runUntil("EducationActivity", 5000);
        phone.run(2000);
        String text = phone.texts().toString();
        assertTrue(text, text.contains("Driver education") && text.contains("Stay within the posted limit; the score counts every mile above it."));
        phone.current().onBackPressed();
        phone.runUntil("DriverActivity", 5000);
        scrollTo(phone, "Harsh braking");
        phone.tapText("Harsh braking");
        phone.runUntil("EducationActivity", 5000);
        phone.run(2000);
        assertTrue(phone.texts().toString(), phone.texts().contains("Keep a safe distance so you can slow down gradually."));
    }
}
