package com.motorola.zap.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Generic utility functions that are app independent
 */
public class PackageUtils {
    private static final String TAG = LogUtils.PREFIX + "PackageUtils";

    /**
     * Set or clear a manifest component as enabled.
     *
     * @param cn the component to set/clear
     * @param enabled if true, set as enabled; if false set as disabled
     * @return true if successful, else false
     */
    public static boolean setComponentEnabled(Context context, ComponentName cn, boolean enabled) {
        // Enabling stores ENABLED explicitly rather than DEFAULT, so isComponentEnabled reports
        // true afterwards. DONT_KILL_APP keeps the calling process alive when the component
        // belongs to its own package.
        int setting = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            context.getPackageManager().setComponentEnabledSetting(cn, setting, PackageManager.DONT_KILL_APP);
            return true;
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Got exception " + e);
            }
        }
        return false;
    }

    /**
     * Check if the given component is enabled.
     * @return true if the component is enabled
     */
    public static boolean isComponentEnabled(Context context, ComponentName cn) {
        try {
            PackageManager pm = context.getPackageManager();
            // Per PackageManager.getComponentEnabledSetting(), the result should not be
            // DEFAULT unless the caller has not explicitly "set" it. We can only treat ENABLED
            // as enabled.
            return pm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            // A failed lookup counts as not enabled.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Got exception " + e);
            }
            return false;
        }
    }
}
