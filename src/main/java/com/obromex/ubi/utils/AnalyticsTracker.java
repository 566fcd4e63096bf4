/*
 * Sends Google Analytics hits, either a screen view or a UI-action event. Each call builds its
 * tracker from the tracking ID stored under "ga_trackingId" in the default shared preferences.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    /**
     * Builds a new tracker on every call, so a changed tracking ID in preferences takes effect on
     * the next hit. When no ID is stored, getString's default is passed through unchanged.
     */
    public static void trackScreenView(Context context, String screenName) {
        // Get tracker.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultPreferences != null) {
            Tracker t = GoogleAnalytics.getInstance(context).newTracker(defaultPreferences.getString("ga_trackingId", ""));

            // Set screen name.
            t.setScreenName(screenName);

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Every event goes out with the fixed category "UI action" and eventName as its action, so
     * events are told apart only by that name.
     */
    public static void trackEvent(Context context, String eventName) {
        // Get tracker.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultPreferences != null) {
            Tracker t = GoogleAnalytics.getInstance(context).newTracker(defaultPreferences.getString("ga_trackingId", ""));

            // Send an event.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("UI action")
                    .setAction(eventName)
                    .build());
        }
    }
}
