/*
 * Reaches an optional settings provider class through reflection. The one shared instance is
 * created lazily from the application context, and it resolves and caches the provider's static
 * getInt, putInt and getUriFor methods once. Each public method invokes its cached handle. When
 * the handle is null or the call throws, it returns unavailable, the caller's default, false or
 * null instead of propagating the error.
 */
package com.motorola.zap;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

public class MotorolaSettings {

    private static final String TAG = "MOTGS-MotoSettings";
    private final static boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private static final String MOTO_SETTINGS_PROVIDER_CLASS_NAME =
            "com.motorola.android.provider.MotorolaSettings";

    static final int SETTING_UNKNOWN = -1;
    static final int SETTING_UNAVAILABLE = 0;
    static final int SETTING_AVAILABLE = 1;

    private static MotorolaSettings sInstance = null;

    private final Context mContext;
    /**
     * Cached reflective handles; each stays null when its own lookup, or any lookup before it,
     * fails.
     */
    private Method mGetInt;
    private Method mPutInt;
    private Method mGetIntNoDefault;
    private Method mGetUriFor;

    /**
     * Synchronized so concurrent first calls create only one instance, and the reflective lookup
     * in the constructor runs once.
     */
    public static synchronized MotorolaSettings getInstance() {
        if(sInstance == null) {
            sInstance = new MotorolaSettings(App.getContext());
        }
        return sInstance;
    }

    private MotorolaSettings(Context context) {
        mContext = context;

        // try to get all available MotorolaSettings' methods
        try {
            // Any failure in this block ends the lookup, so later handles stay null too; e.g. if
            // putInt is missing, the no-default getInt and getUriFor are never resolved although
            // getInt already was.
            Class<?> settingsClazz = Class.forName(MOTO_SETTINGS_PROVIDER_CLASS_NAME);

            mGetInt = settingsClazz.getMethod("getInt",
                    ContentResolver.class, String.class, int.class);
            mPutInt = settingsClazz.getMethod("putInt",
                    ContentResolver.class, String.class, int.class);
            mGetIntNoDefault = settingsClazz.getMethod("getInt",
                    ContentResolver.class, String.class);
            mGetUriFor = settingsClazz.getMethod("getUriFor", String.class);

        } catch(Throwable t) {
            if(Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "MotorolaSettings class error: ", t);
            }
        }
    }

    public int isIntSettingAvailable(String name) {
        if(mGetIntNoDefault != null) {
            try {
                // The returned value is discarded because the call is only a probe: an exception
                // from it, wrapped by reflection, means the setting cannot be read and is reported
                // as unavailable.
                mGetIntNoDefault.invoke(null, mContext.getContentResolver(), name);
                return SETTING_AVAILABLE;
            } catch(Throwable t) {
                if(DBG) Log.d(TAG, "MotorolaSettings - Setting not available for: " + name);
            }
        }
        return SETTING_UNAVAILABLE;
    }

    public int getInt(String name, int def) {
        try {
            if(mGetInt != null) {
                // def doubles as the result, so if the handle is unresolved or the call throws,
                // the caller's default comes back unchanged.
                def = ((Integer) mGetInt.invoke(null, mContext.getContentResolver(),
                        name, def)).intValue();
            }
        } catch(Throwable t) {
            if(Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "MotorolaSettings - getInt error: ", t);
            }
        }
        return def;
    }

    public boolean putInt(String name, int value) {
        try {
            // Returns the provider's own success flag; false also covers an unresolved handle or a
            // thrown error.
            if(mPutInt != null)
                return ((Boolean) mPutInt.invoke(null, mContext.getContentResolver(),
                        name, value)).booleanValue();
        } catch(Throwable t) {
            if(Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "MotorolaSettings - putInt error: ", t);
            }
        }
        return false;
    }

    public Uri getUriFor(String name) {
        try {
            if(mGetUriFor != null)
                return ((Uri) mGetUriFor.invoke(null, name));
        } catch(Throwable t) {
            if(Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "MotorolaSettings - getUriFor error: ", t);
            }
        }
        return null;
    }
}
