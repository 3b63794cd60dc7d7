package com.motorola.zap;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * ZAP launcher receiver.
 * Determines whether ZAP launcher / Android launcher is used.
 */
public class DroidBlastLauncherReceiver extends BroadcastReceiver {
    private static final String TAG = "MOTGS-BlastLaunchRcvr";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private static final int ZAP_1591_VERSION = 50;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DBG) Log.d(TAG, "onReceive invoked for action : " + intent.getAction());

        PackageManager pm = context.getPackageManager();
        // Acts only on devices declaring this feature; elsewhere no component state changes.
        if (pm.hasSystemFeature("com.motorola.zap")) {
            // The launcher is enabled only when this package's versionCode is at least
            // ZAP_1591_VERSION and disabled otherwise.
            boolean zap1591 = needLauncher(context, pm);

            if (DBG) Log.d(TAG, (zap1591 ? "enable" : "disable") + " launcher and enable global settings");
            ComponentName launcher = new ComponentName(
                    "com.motorola.zap",
                    "com.motorola.zap.ui.DroidBlastLauncher");
            // DONT_KILL_APP keeps the running process alive while components are toggled.
            pm.setComponentEnabledSetting(launcher,
                    zap1591 ?
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            // Enable global settings
            ComponentName alias = new ComponentName(
                    "com.motorola.zap",
                    "com.motorola.zap.AliasDroidBlastSettingsActivity");
            // The settings alias is enabled unconditionally on feature devices.
            pm.setComponentEnabledSetting(alias,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * A failed lookup of this package counts as not needing the launcher.
     */
    private boolean needLauncher(Context context, PackageManager pm) {
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return (pi != null && pi.versionCode >= ZAP_1591_VERSION);
        } catch (PackageManager.NameNotFoundException e) {
            // shouldn't happen
        }
        return false;
    }
}
