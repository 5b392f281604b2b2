/*
 * STAND-IN, not the real library: Google Play services analytics can't be had here. This class
 * only has what the app calls (getInstance, reportActivityStart, reportActivityStop) and reports
 * nothing: it writes a log line.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * Ignores the context, which the library's getInstance uses.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void reportActivityStart(Activity activity) {
        Log.d(TAG, "Stand-in: activity start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d(TAG, "Stand-in: activity stop " + activity.getClass().getName());
    }
}
