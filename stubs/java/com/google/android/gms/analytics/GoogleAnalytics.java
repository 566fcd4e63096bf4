// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics):
// one instance per process; keeps the hits it would dispatch unless the app opted out.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    /**
     * Hits stay in this list and are never sent, unlike Google Analytics, which dispatches them to
     * its servers.
     */
    private final List<Map<String, String>> hits = new ArrayList<>();
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        if (optOut) {
            hits.clear();
        }
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    synchronized void queue(Map<String, String> hit) {
        if (!appOptOut) {
            hits.add(hit);
        }
    }

    public synchronized List<Map<String, String>> getQueuedHits() {
        return new ArrayList<>(hits);
    }
}
