/*
 * Stand-in for Google Analytics v2's tracker: each hit is logged under the tag "GAV2" with its
 * tracking id.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    static final String TAG = "GAV2";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, trackingId + " event: " + category + ", " + action + ", " + label + ", " + value);
    }

    public void trackException(String description, boolean fatal) {
        Log.i(TAG, trackingId + " exception: " + description + ", fatal=" + fatal);
    }
}
