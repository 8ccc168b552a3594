package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracking service: each call is logged, nothing is sent.
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Only logs here, whereas the real tracker starts dispatching collected hits every
     * dispatchPeriod seconds.
     */
    public void start(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "start " + accountId + " every " + dispatchPeriod + "s");
    }

    public void trackPageView(String page) {
        Log.i(TAG, "page view " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
    }
}
