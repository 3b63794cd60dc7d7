/*
 * Stand-in for Motorola's check-in framework class (part of Motorola's system image, not to be
 * had here): only the members that Zap calls. Events are written to the log.
 */
package com.motorola.blur.util;

import android.content.ContentResolver;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CheckinEventWrapper {

    private static final String TAG = "Checkin";

    private final String mGroup;
    private final String mName;
    private final String mVersion;
    private final long mTimestamp;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public static boolean isInitialized() {
        return true;
    }

    public CheckinEventWrapper(String group, String name, String version, long timestamp) {
        mGroup = group;
        mName = name;
        mVersion = version;
        mTimestamp = timestamp;
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    public void setValue(String key, double value) {
        mValues.put(key, String.valueOf(value));
    }

    public void setValue(String key, long value) {
        mValues.put(key, String.valueOf(value));
    }

    public void setValue(String key, int value) {
        mValues.put(key, String.valueOf(value));
    }

    public void publish(ContentResolver resolver) {
        Log.i(TAG, mGroup + "/" + mName + " v" + mVersion + " @" + mTimestamp + " " + mValues);
    }
}
