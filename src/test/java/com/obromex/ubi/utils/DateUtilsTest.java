/*
 * Checks DateUtils parsing and formatting. Server time stamps in several forms are expected to
 * normalize to one layout that getDateFormat parses into the same instant. The preferred_language
 * preference is expected to translate a formatted date.
 */
package com.obromex.ubi.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The server's time stamps in every form it sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest {

    @Test
    public void serverTimeStampsNormalizeToOneFormThatParses() throws Exception {
        // "Z" becomes "+0000" and the missing milliseconds are padded to ".000".
        assertEquals("2025-03-03T16:05:00.000+0000", DateUtils.normalize("2025-03-03T16:05:00Z"));
        // ".12" becomes ".120" and the offset "-08:00" loses its colon.
        assertEquals("2025-03-03T16:05:00.120-0800", DateUtils.normalizeDate("2025-03-03T16:05:00.12-08:00"));
        assertEquals("", DateUtils.normalize("null"));
        long utc = DateUtils.getDateFormat().parse("2025-03-03T16:05:00.000Z").getTime();
        // 08:05 at -08:00 is the same instant as 16:05 UTC, so both parse to equal epoch
        // milliseconds.
        assertEquals(utc, DateUtils.getDateFormat().parse("2025-03-03T08:05:00-08:00").getTime());
        assertEquals(1741017900000L, utc);
    }

    @Test
    public void datesAreShownInThePreferredLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferred_language", "es").commit();
        // With "es" stored, the month name is translated while the day and year keep their places.
        assertEquals("marzo 03, 2025", DateUtils.localizeDate("March 03, 2025", app));
    }
}
