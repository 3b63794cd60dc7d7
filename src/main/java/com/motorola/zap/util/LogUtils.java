package com.motorola.zap.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.AppConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility for printing out logs in the Blast application.
 */
public class LogUtils {

    /**
     * Tag prefix for GS related logs, to help in filtering.
     */
    public static final String PREFIX = "MOTGS-";

    /** Log TAG used when no tag is provided. */
    private static final String TAG = PREFIX + "LogUtils";

    /**
     * Extra debug output is enabled for Moto accounts or Moto debug builds.
     */
    public static final boolean IS_DEBUGGABLE = AppConfig.hasMotoAccount()
            || AppConfig.isMotoDebugBuild();

    private static final String BORDER_THICK = "==================";
    private static final String BORDER_THIN = "------------------";

    /**
     * Values of these keys are masked in dumps. Matching is exact and case-sensitive.
     */
    private static final Set<String> sObfuscateList = new HashSet<String>(Arrays.asList(new String[] {
            "from", "imei", "zzOwner", "zoneOwner", "owner", "googleId", "email"
    }));

    /**
     * Null or empty input is returned unchanged. Strings of 1 to 4 characters become the mask
     * alone. Longer strings keep only their first and last characters, so "abcdef" gives
     * "a*****f". The mask length never varies, so the original length is hidden.
     */
    public static String obfuscate(String str) {
        int len = TextUtils.isEmpty(str) ? 0 : str.length();
        if (len != 0) {
            if (len < 5) {
                str = MASK;
            } else {
                str = str.charAt(0) + MASK + str.charAt(len - 1);
            }
        }
        return str;
    }

    private static final String MASK = "*****";

    /** Logs a JSONArray to ADB, by iterating and printing every JSONObject in the array */
    public static void dump(String tag, JSONArray jArray) {
        dump(tag, Log.DEBUG, jArray, null);
    }

    /**
     * With a filter, thick borders separate the objects. Without one, each object prints its own
     * thin borders. Only the first object (i == 0) prints a leading border, so neighbours share
     * one.
     */
    public static void dump(String tag, int level, JSONArray jArray, List<String> entriesToPrint) {
        if (jArray == null) {
            return;
        }
        // Any exception, such as an element that is not an object, silently ends the rest of the
        // dump.
        try {
            for (int i = 0; i < jArray.length(); i++) {
                if (entriesToPrint != null) {
                    log(tag, level, BORDER_THICK);
                }
                dump(tag, level, jArray.getJSONObject(i), entriesToPrint, i == 0);
            }
            if (entriesToPrint != null) {
                log(tag, level, BORDER_THICK);
            }
        } catch (Exception e) {
            // Failure on logging should not cause failure in non-logging functionality..
        }
    }

    /** Logs a JSON object as key: value list. */
    public static void dump(String tag, JSONObject jObject) {
        dump(tag, Log.DEBUG, jObject, null);
    }

    /**
     * Logs a JSON object, with only a subset of keys if entriesToPrint is provided.
     */
    public static void dump(String tag, int level, JSONObject jObject, List<String> entriesToPrint) {
        dump(tag, level, jObject, entriesToPrint, true);
    }

    public static void dump(String tag, int level, JSONObject jObject,
            List<String> entriesToPrint, boolean shouldPrintToken) {
        if (jObject == null) {
            return;
        }
        try {
            if (entriesToPrint == null && shouldPrintToken) {
                log(tag, level, BORDER_THIN);
            }
            Iterator<String> keys = jObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = jObject.getString(key);
                // Truncation happens before masking. A 70-character masked value is cut to 60
                // characters plus " ...", so it ends up as its first character + "*****" + ".".
                if (val.length() > 60) {
                    val = val.substring(0, 60) + " ...";
                }
                if (sObfuscateList.contains(key)) {
                    val = obfuscate(val);
                }
                // A null filter prints every key. Otherwise only the listed keys are printed.
                if (entriesToPrint == null || entriesToPrint != null && entriesToPrint.contains(key)) {
                    log(tag, level, "  - " + key + ": " + val);
                }
            }
            if (entriesToPrint == null) {
                log(tag, level, BORDER_THIN);
            }
        } catch (Exception e) {
            // Failure on logging should not cause failure in non-logging functionality..
        }
    }

    /** Logs an intent to ADB.
     *
     *  This is to be used for debugging purpose only.
     */
    public static void dump(String tag, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Nothing at all is logged for an intent without extras, not even the intent itself.
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            log(tag, Log.DEBUG, "" + intent);
            if (keys.size() > 0) {
                log(tag, Log.DEBUG, BORDER_THIN);
            }
            while (it.hasNext()) {
                String key = it.next();
                Log.e(tag, key + ": " + bundle.get(key));
            }
            if (keys.size() > 0) {
                log(tag, Log.DEBUG, BORDER_THIN);
            }
        }
    }

    /**
     * Private function which actually prints to logcat.
     */
    private static void log(String tag, int level, String msg) {
        // A null or empty tag falls back to this class's tag.
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }

        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            // Levels not listed here, such as Log.ASSERT, are logged at debug.
            case Log.DEBUG:
            default:
                Log.d(tag, msg);
                break;
        }
    }
}
