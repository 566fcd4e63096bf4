/*
 * Checks the request URLs ApiUrls builds from the "url" and "auth_key" preferences: https to the
 * typed host and port under /api/v6/, the auth key added as a query parameter only while it is
 * non-empty, and optional filters appended only when given.
 */
package com.obromex.dd.networking;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The URL rules every request rests on: the typed server, the auth key and the optional filters. */
@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {

    /**
     * The URL every expected value begins with, built from the host and port stored in setUp.
     */
    private static final String BASE = "https://tenant.example:8443/api/v6/";
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes the values at once, so ApiUrls reads them in the same test.
        preferences.edit().putString("url", "tenant.example:8443").putString("auth_key", "k1").commit();
    }

    @Test
    public void urlsGoToTheTypedServerAndCarryTheKeyOnceSignedIn() {
        // The vehicle list always asks for page 1 with up to 1000 entries.
        assertEquals(BASE + "vehicles.json?auth_key=k1&page=1&per_page=1000", ApiUrls.vehiclesUrl());
        // The login URL carries no key even while one is stored.
        assertEquals(BASE + "login.json", ApiUrls.loginUrl());
        // infoUrl uses the host passed in rather than the stored one and still adds the key.
        assertEquals("https://other.example/api/v6/info.json?auth_key=k1", ApiUrls.infoUrl("other.example"));
        preferences.edit().putString("auth_key", "").commit();
        // Once the key is empty, no query string is added at all.
        assertEquals(BASE + "vehicles/7.json", ApiUrls.vehicleUrl(7));
    }

    @Test
    public void optionalFiltersAreAddedOnlyWhenSet() {
        // Zero page and size and null roles and flag leave only the key.
        assertEquals(BASE + "users.json?auth_key=k1", ApiUrls.filteredUsersUrl(0, 0, null, null));
        // Each role is followed by a comma, so the list ends with one; the false flag is still
        // written.
        assertEquals(BASE + "users.json?auth_key=k1&page=2&per_page=20&roles=driver,owner,&with_vehicle=false",
                ApiUrls.filteredUsersUrl(2, 20, new String[]{"driver", "owner"}, false));
        // A start date without an end date adds neither.
        assertEquals(BASE + "trip_categories/logs.json?auth_key=k1", ApiUrls.tripCategoryLogsUrl("2025-03-01", ""));
        assertEquals(BASE + "trip_categories/logs.json?auth_key=k1&start_date=2025-03-01&end_date=2025-03-31",
                ApiUrls.tripCategoryLogsUrl("2025-03-01", "2025-03-31"));
        preferences.edit().putString("speed_limit_type", "constant_max_speed").commit();
        // The stored speed limit type is added as a fourth types[] value after the three fixed
        // ones.
        assertEquals(BASE + "vehicles/3/limits.json?auth_key=k1&types[]=safe_driving&types[]=driving_time&types[]=daily_mileage"
                + "&types[]=constant_max_speed", ApiUrls.speedLimitsUrl(3));
    }

    @Test
    public void placeSearchTextIsEncoded() {
        // The search text is form-encoded: spaces become + and & becomes %26, so it cannot split
        // the query.
        assertEquals("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=Market+St+%26+5th&types=geocode"
                        + "&language=en&sensor=true&location=37.5,-122.25&radius=10000&key=YOUR_GOOGLE_MAPS_API_KEY",
                ApiUrls.placeAutocompleteUrl("Market St & 5th", 37.5, -122.25));
    }
}
