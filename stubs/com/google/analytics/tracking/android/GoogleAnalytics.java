/*
 * Stand-in for Google Analytics v3 (libGoogleAnalyticsServices), which is not served by any
 * registry: only the members that Zap calls. Hits are logged, nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();
    boolean mOptOut;
    boolean mDryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public Logger getLogger() {
        return mLogger;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public void setAppOptOut(boolean optOut) {
        mOptOut = optOut;
    }
}
