/*
 * Stand-in for Google Analytics v2's EasyTracker: activity starts and stops are logged as hits
 * under the tag "GAV2", and getTracker() is the default tracker of GoogleAnalytics.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();
    private Context context;

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return GoogleAnalytics.getInstance().getDefaultTracker();
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void activityStart(Activity activity) {
        Log.i(Tracker.TAG, "activityStart: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(Tracker.TAG, "activityStop: " + activity.getClass().getName());
    }
}
