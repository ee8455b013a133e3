/*
 * Stand-in for Google Analytics v2 (the analytics service is not part of this project): one
 * tracker per tracking id, and the default tracker that EasyTracker hands out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();
    private final Map<String, Tracker> trackers = new HashMap<>();
    private Tracker defaultTracker;

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    static GoogleAnalytics getInstance() {
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setDefaultTracker(Tracker tracker) {
        defaultTracker = tracker;
    }

    Tracker getDefaultTracker() {
        return defaultTracker;
    }
}
