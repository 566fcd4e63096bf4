/*
 * Feeds hand-written JSON replies to the app's response and model parsers and checks the fields
 * they expose. These cover trip tags as a list or a single object, per-tag trip statistics,
 * recalls, VIN details and the terms of service. Tests run under Robolectric with a plain
 * Application, so android.graphics.Color is available for parsing colours while the app's own
 * start-up is left out. Each test builds its own objects and shares nothing.
 */
package com.obromex.dd.networking.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.CategoriesResponse;
import com.obromex.dd.networking.responses.SettingsResponse;
import com.obromex.dd.networking.responses.TripCategoriesResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the parsers that trip tags, trip logs, recalls, VIN info and the terms screen rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplyParsingTest {

    @Test
    public void tripCategoriesListOrSingleItem() throws Exception {
        TripCategoriesResponse list = new TripCategoriesResponse();
        // The second tag's colour is not a colour string, and the tag has no protected key.
        list.parse("{\"status\":\"success\",\"trip_categories\":[{\"id\":1,\"name\":\"Work\",\"color\":\"#FF0000\","
                + "\"protected\":true},{\"id\":2,\"name\":\"Gym\",\"color\":\"teal-ish\"}]}");
        assertEquals(2, list.getItems().size());
        // #FF0000 parses to the same int as Color.RED.
        assertEquals(Color.RED, (int) list.getItems().get(0).getColor());
        assertTrue(list.getItems().get(0).isProtected());
        // An unparsable colour becomes -1 instead of failing the whole parse.
        assertEquals(-1, (int) list.getItems().get(1).getColor());
        // A reply holding a list yields no single item, and getMessage returns its status text.
        assertNull(list.getSingleItem());
        assertEquals("success", list.getMessage());

        TripCategoriesResponse single = new TripCategoriesResponse();
        // A bare tag object, with no status and no list, is taken as the single item.
        single.parse("{\"id\":7,\"name\":\"Errand\",\"color\":\"#00FF00\"}");
        assertEquals(7, single.getSingleItem().getId());
        assertEquals("Errand", single.getSingleItem().getName());
    }

    @Test
    public void categoryStatsReadPerTag() throws Exception {
        CategoriesResponse response = new CategoriesResponse();
        response.parse("{\"categories_stats\":[{\"id\":3,\"name\":\"Work\",\"trips_count\":4,\"mileage\":12.6}]}");
        CategoriesStateSpec spec = response.getCategories().get(0);
        assertEquals(3, spec.getTagId());
        assertEquals(4, spec.getTripsCount());
        // Mileage 12.6 comes out as a whole distance of 13, so it is rounded, not truncated.
        assertEquals(13, spec.getDistance());
    }

    @Test
    public void recallsAreSplitIntoCurrentAndHistory() throws Exception {
        // Each recall's type comes from the array it sits in; component becomes the code and
        // summary the description. The history entry carries only its ids and still parses.
        RecallSpec spec = RecallSpec.parse("{\"recall_updates\":{\"current\":[{\"id\":5,\"recall_id\":\"19V-123\","
                + "\"component\":\"AIR BAGS\",\"summary\":\"Inflator may rupture\",\"recall_date\":\"2019-05-01T00:00:00.000Z\"}],"
                + "\"history\":[{\"id\":6,\"recall_id\":\"17V-001\"}]}}");
        assertEquals(1, spec.getCurrentRecalls().size());
        Recall current = spec.getCurrentRecalls().get(0);
        assertEquals("current", current.getType());
        assertEquals(5, current.getId());
        assertEquals("AIR BAGS", current.getCode());
        assertEquals("Inflator may rupture", current.getDescription());
        assertEquals("history", spec.getHistoryRecalls().get(0).getType());
    }

    @Test
    public void vinInfoSpecsAndPrices() throws Exception {
        VinInfo info = VinInfo.fromJson(new JsonPayload("{\"vin\":\"1HGCM82633A004352\",\"make\":{\"name\":\"Honda\"},"
                + "\"model\":{\"name\":\"Accord\"},\"years\":[{\"year\":2003,\"styles\":[{\"id\":7,\"name\":\"EX\"}]}],\"categories\":{\"market\":\"\"},"
                + "\"price\":{\"baseMSRP\":0,\"usedTradeIn\":2500}}"));
        // Make, model and a year with one style are enough for the required fields. The empty
        // market string and a base price of 0 don't make the info incomplete.
        assertTrue(info.hasRequiredFields());
        assertFalse(info.isIncomplete());
        assertNull(info.getYears().get(0).getStyles().get(0).getSubmodel()); // a style without a submodel

        // Empty make and model objects and an empty years list make the info incomplete, even with
        // a market set.
        VinInfo specs = VinInfo.fromJson(new JsonPayload("{\"make\":{},\"model\":{},\"years\":[],\"categories\":{\"market\":\"Crossover\"}}"));
        assertTrue(specs.isIncomplete());
        // With no price key, getPrice returns null.
        assertNull(specs.getPrice());
    }

    @Test
    public void termsNeedTheTosObject() throws Exception {
        SettingsResponse response = new SettingsResponse();
        response.parse("{\"status\":\"success\",\"tos\":{\"version\":\"3\",\"title\":\"March 2025\",\"body\":\"<p>Terms</p>\"}}");
        // The settings object exists only when the reply has a tos object.
        assertNotNull(response.getSettings());

        SettingsResponse none = new SettingsResponse();
        none.parse("{\"status\":\"success\"}");
        assertNull(none.getSettings());
    }
}
