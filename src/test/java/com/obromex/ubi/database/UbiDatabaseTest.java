/*
 * Each test writes through one UbiDatabase method and checks the effect through another: trips and
 * their events, destinations, VIN years with their styles, and tracking points held back until
 * their trip is settled. The database comes from UbiDatabase.getInstance with the Robolectric
 * application before each test.
 */
package com.obromex.ubi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.DestinationItem;
import com.obromex.dd.networking.model.Style;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.model.TripEvent;
import com.obromex.dd.networking.model.VinInfo;
import com.obromex.dd.networking.model.Year;
import com.obromex.ubi.DrivingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The app's database: the storage DAOs it serves, and the tracking points' rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UbiDatabaseTest {
    private UbiDatabase db;

    @Before
    public void open() {
        db = UbiDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSignificantTripIsStoredAndReadBackThroughTheDaos() {
        Trip2 trip = new Trip2();
        trip.setId(77);
        trip.setStartTime(new Date(1700000000000L));
        trip.setEndTime(new Date(1700000900000L));
        trip.setName("Commute");
        trip.setLastModified(new Date(1700000950000L));
        // Stored under vehicle 102; the start and end times are 900000 ms apart, a 15 minute trip,
        // and it was last modified 50 s after it ended.
        db.saveTripTag(102, trip);
        db.saveTripTagFilter(77, "2400 Mission St");
        Trip2 read = db.getTrip(77);
        assertEquals(77, read.getId());
        // The single trip saved for 102 is what makes this count one.
        assertEquals(1, db.getVehicleAlertSpecs(102).size());
        db.deleteVehiclesNotIn(102, Collections.singletonList(5));
        // Keeping only vehicle 5 removes what was stored under 102, so the trip saved for it is
        // gone too.
        assertNull(db.getTrip(77));
    }

    @Test
    public void aStoredDestinationKeepsItsIdAndSwitch() {
        DestinationItem destination = new DestinationItem(100, 37.79, -122.39, "1 Ferry Building");
        destination.setId("5");
        destination.setActive(true);
        // Saved under vehicle 101; the string id and the active flag must both survive the round
        // trip.
        db.saveDestinationItems(101, Collections.singletonList(destination));
        DestinationItem read = db.<DestinationItem>getDestinationItems(101).get(0);
        assertEquals("5", read.getId());
        assertTrue(read.isActive());
    }

    @Test
    public void aSignificantTripSyncedAgainKeepsItsEventsOnce() {
        Trip2 trip = new Trip2();
        trip.setId(78);
        trip.setStartTime(new Date(1700000000000L));
        trip.setEndTime(new Date(1700000900000L));
        trip.setLastModified(new Date(1700000950000L));
        TripEvent event = new TripEvent();
        event.setStart(new Coords(37.1, -122.1));
        event.setEnd(new Coords(37.2, -122.2));
        event.setTags(new ArrayList<>());
        event.setType("harsh_braking");
        event.setTime(new Date(1700000300000L));
        trip.setEvents(new ArrayList<>(Collections.singletonList(event)));
        db.saveTripTag(102, trip);
        // Saving the same trip twice must replace its events, not append them: a second copy would
        // make the count two.
        db.saveTripTag(102, trip);
        assertEquals(1, db.getTrip(78).getEvents().size());
    }

    @Test
    public void heldPointsAreKeptForTheTripOrDroppedAndNeverUploadedWhileHeld() {
        db.saveTrackingPoint(new DrivingEvent("start"), 4);
        // The trailing true holds this point, so only the "start" point is visible to the read
        // below.
        db.saveTrackingPoint(new DrivingEvent("", 37.1, -122.1), 4, true);
        assertEquals(1, db.getTrackingPoints(10).size());
        // Flushing with true keeps the held point, making both visible; the point held next is
        // flushed with false and dropped, so the count stays at two.
        db.flushTempTracking(4, true);
        assertEquals(2, db.getTrackingPoints(10).size());
        db.saveTrackingPoint(new DrivingEvent("", 37.2, -122.2), 4, true);
        db.flushTempTracking(4, false);
        db.clearTracking(true);
        List<UbiDatabase.TrackingPoint> points = db.getTrackingPoints(10);
        assertEquals(2, points.size());
        db.deleteTrackingPoints(Collections.singletonList(points.get(0).rowId));
        // After the first row is deleted, the remaining point is the one held and then kept; its
        // latitude argument reads back from the event's distance field.
        assertEquals(37.1, db.getTrackingPoints(10).get(0).event.distance, 0.0);
    }

    @Test
    public void eachYearOfAStoredVinInfoKeepsOnlyItsOwnStyles() {
        VinInfo vinInfo = new VinInfo();
        // Two years with one style each: 2019 with "LX" and 2020 with "EX".
        vinInfo.setYears(new ArrayList<>(List.of(
                new Year(2019, 2019, new ArrayList<>(List.of(new Style(1, "LX", null, "Base")))),
                new Year(2020, 2020, new ArrayList<>(List.of(new Style(2, "EX", null, "Sport")))))));
        db.saveVinInfo(103, vinInfo);
        List<Year> years = db.getVinInfo(103).getYears();
        assertEquals(2, years.size());
        for (Year year : years) {
            assertEquals(1, year.getStyles().size());
            // A year holding the other year's style, or both styles, fails either this name check
            // or the size check above it.
            assertEquals(year.getYear() == 2019 ? "LX" : "EX", year.getStyles().get(0).getName());
        }
    }
}
