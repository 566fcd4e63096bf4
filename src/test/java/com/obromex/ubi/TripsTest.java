package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.selective.drive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubs.backend.Backend;

/** The trip list, a trip's details with its tag, note and not-my-driving, and the trip log, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TripsTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    /** The view of that id name in the list row (or other group) that shows the text. */
    private static View inRow(PhoneHost phone, String text, String idName) {
        // Resolves the id name at run time against the app's package, since the tests name views
        // by string.
        int id = phone.current().getResources().getIdentifier(idName, "id", phone.current().getPackageName());
        List<View> views = new ArrayList<>();
        views.add(phone.current().getWindow().getDecorView());
        // Breadth-first walk: children are appended to the list as it is read, so the index loop
        // visits every view under the decor view.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) views.add(((ViewGroup) view).getChildAt(j));
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                // Climbs from the matching text through its parents and returns the view with that
                // id from the nearest ancestor holding one, so the control in the text's own row
                // is found before any in a neighbouring row.
                for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                    if (row.findViewById(id) != null) return row.findViewById(id);
                }
            }
        }
        // Reached when no text matches exactly or when no ancestor of a match holds the id.
        throw new AssertionError("no " + idName + " by \"" + text + "\"");
    }

    /** The view of that id name in the dialog on top. */
    private static View inDialog(String idName) {
        // Looks only in the latest dialog, so it must be called after that dialog has opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(idName, "id", dialog.getContext().getPackageName()));
    }

    private static PhoneHost tripsOf(String login, String password, String vehicleRow) throws Exception {
        PhoneHost phone = PhoneHost.signedIn(login, password);
        phone.run(3000);
        // A manager first opens the driver's screen by tapping the vehicle row with that text; a
        // driver goes straight on to their own trips.
        if (vehicleRow != null) {
            phone.tapText(vehicleRow);
            phone.runUntil("DriverActivity", 5000);
            phone.run(3000);
        }
        // The fixed waits let the backend requests finish before the caller reads the list.
        phone.tapText("Trips");
        phone.run(4000);
        return phone;
    }

    @Test
    public void driverOpensATripSeesRouteAndEventsAndTagsIt() throws Exception {
        PhoneHost phone = tripsOf("driver@tenant.example", "driver-pass-3", null);
        // Two days, each with its trip (6.4 and 4.1 km in miles); the declined trip 1003 is left out.
        String text = phone.texts().toString();
        assertTrue(text, text.contains("Mon, Mar 03, 3.98 miles , 0 h 33 min , 08:05 AM , 08:38 AM , 3.98, miles, 0.08, gallons, 1, Business, "
                + "Sun, Mar 02, 2.55 miles , 0 h 21 min , 12:10 AM , 12:31 AM , 2.55, miles, 0.05, gallons, Personal") && text.contains("Drew Dalton (you)"));

        // The list shows times with a trailing space, so the text to tap keeps it.
        phone.tapText("08:05 AM ");
        phone.runUntil("TripDetailActivity", 5000);
        phone.run(3000);
        List<Polyline> lines = new ArrayList<>();
        int markers = 0;
        // Splits the map's overlays into polylines and a count of markers.
        for (Object overlay : ScoresTest.mapOverlays(phone, "mapview")) {
            if (overlay instanceof Polyline) lines.add((Polyline) overlay);
            if (overlay instanceof Marker) markers++;
        }
        // trip 1001's route (5 points) and its speeding part (2), its start, speeding, harsh braking and stop
        assertEquals(5, lines.get(lines.size() - 2).getPoints().size());
        // The last two polylines drawn are the route and then its speeding part.
        assertEquals(2, lines.get(lines.size() - 1).getPoints().size());
        assertTrue(markers >= 4);
        // the details panel slides up over the map
        phone.tap("buttonFloat");
        phone.run(1500);
        text = ScoresTest.scrolledTexts(phone);
        assertTrue(text, text.contains("Harsh braking: 1") && text.contains("1 Several hard stops on this trip: look further ahead."));

        phone.tap("btnTagTrip");
        phone.run(3000);
        ViewGroup tags = (ViewGroup) inDialog("tagit_listview");
        // Scans the tag list's rows for the one titled "Personal"; clicking its text selects it
        // before the save.
        for (int i = 0; i < tags.getChildCount(); i++) {
            TextView tag = tags.getChildAt(i).findViewById(R.id.trip_tag_text);
            if (tag != null && "Personal".contentEquals(tag.getText())) tag.performClick();
        }
        inDialog("tagit_save_btn").performClick();
        phone.run(3000);
        // Personal is stored as trip category 2 on trip 1001, and the button then shows the new
        // tag.
        assertEquals(2, Backend.store().find("trips", 1001).getLong("trip_category_id"));
        assertEquals("Personal", ((TextView) phone.view("btnTagTrip").findViewById(R.id.tvTripButtonTitle)).getText().toString());
    }

    @Test
    public void driverMarksATripNotMine() throws Exception {
        PhoneHost phone = tripsOf("casey@tenant.example", "casey-pass-4", null);
        phone.tapText("06:20 AM ");
        phone.runUntil("TripDetailActivity", 5000);
        phone.run(3000);
        phone.tap("buttonFloat");
        phone.run(1500);
        phone.tap("btnNotMyDriving");
        phone.run(1000);
        // Confirms the not-my-driving dialog with its positive button.
        inDialog("md_buttonDefaultPositive").performClick();
        phone.run(3000);
        assertTrue(Backend.store().find("trips", 2001).getBoolean("declined"));
        phone.tap("main_menu_button");
        phone.run(1000);
        phone.tapText("Not my trips");
        phone.runUntil("TripsNotMineActivity", 5000);
        phone.run(4000);
        // The declined trip now appears under Not my trips.
        assertTrue(phone.texts().toString(), phone.texts().contains("06:20 AM "));
    }

    @Test
    public void managerWritesTheFirstNoteOfATripAndFindsItAgain() throws Exception {
        PhoneHost phone = tripsOf("owner@tenant.example", "owner-pass-1", "Drew Dalton");
        // The first trip already has a note, which the dialog loads into its editor.
        inRow(phone, "08:05 AM ", "note_container").performClick();
        phone.run(3000);
        assertEquals("Picked up the spare parts at the Market St depot.", ((TextView) inDialog("editComment")).getText().toString());
        inDialog("closeBtn").performClick();
        phone.run(1000);

        // trip 1002 has no note yet
        inRow(phone, "12:10 AM ", "note_container").performClick();
        phone.run(3000);
        ((TextView) inDialog("editComment")).setText("Dropped the spare parts at the depot.");
        inDialog("tagit_save_btn").performClick();
        phone.run(4000);
        // Saving creates a note record and links it to the trip through trip_note_id.
        long noteId = Backend.store().find("trips", 1002).getLong("trip_note_id");
        assertEquals("Dropped the spare parts at the depot.", Backend.store().find("trip_notes", noteId).getString("content"));
        // Reopening the note shows the saved text.
        inRow(phone, "12:10 AM ", "note_container").performClick();
        phone.run(3000);
        assertEquals("Dropped the spare parts at the depot.", ((TextView) inDialog("editComment")).getText().toString());
    }

    @Test
    public void aNoteThatCannotBeLoadedIsNotOfferedEmptyForSaving() throws Exception {
        PhoneHost phone = tripsOf("owner@tenant.example", "owner-pass-1", "Drew Dalton");
        // The connection drops; an empty editor kept open would turn the next save into a delete.
        Backend.stop();
        inRow(phone, "08:05 AM ", "note_container").performClick();
        // Twenty seconds leave room for the request's retries to fail before the dialog is
        // checked.
        phone.run(20000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void driverExportsTheTripLog() throws Exception {
        PhoneHost phone = PhoneHost.signedIn("driver@tenant.example", "driver-pass-3");
        phone.run(3000);
        phone.tap("main_menu_button");
        phone.run(1000);
        phone.tapText("Trip logs");
        phone.runUntil("TripLogActivity", 5000);
        phone.run(3000);
        String text = phone.texts().toString();
        assertTrue(text, text.contains("Business, 1, Trip, 4, miles, Personal, 1"));
        phone.tap("trip_log_export_button");
        phone.run(2000);
        // The export must show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The app the user picks to send it reads the file the chooser hands on.
        Intent chooser = shadowOf(phone.current()).getNextStartedActivityForResult().intent;
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM holds
        // the exported file's Uri.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The "\\A" delimiter makes Scanner return the whole stream as one token.
        String html = new Scanner(phone.current().getContentResolver().openInputStream(file), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("Business") && html.contains("Personal"));
    }
}
