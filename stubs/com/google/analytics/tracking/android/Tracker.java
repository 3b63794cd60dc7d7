/*
 * Stand-in for the Google Analytics v3 tracker: hits are logged, nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAV3";

    private final GoogleAnalytics mGa;
    private final String mTrackingId;
    private final Map<String, String> mParams = new HashMap<String, String>();

    Tracker(GoogleAnalytics ga, String trackingId) {
        mGa = ga;
        mTrackingId = trackingId;
    }

    public void set(String key, String value) {
        mParams.put(key, value);
    }

    public void send(Map<String, String> params) {
        if (mGa.mOptOut) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(mParams);
        hit.putAll(params);
        Log.i(TAG, (mGa.mDryRun ? "dry run " : "") + mTrackingId + " hit " + hit);
    }
}
