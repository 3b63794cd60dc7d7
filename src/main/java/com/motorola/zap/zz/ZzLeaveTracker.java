package com.motorola.zap.zz;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.S;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.PackageUtils;
import com.motorola.zap.zz.ui.ZzLeaveUiHandler;

/**
 * Keeps a failed Zap Zone leave pending: while the zone is still leaving, the leave is sent
 * again each time the data connection comes back. Enabled after a failed leave, disabled once
 * the zone is left.
 */
public class ZzLeaveTracker extends BroadcastReceiver {
    private static final String TAG = "MOTGS-ZzLeaveTracker";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    public static synchronized void setEnabled(boolean enabled) {
        Context context = App.getContext();
        ComponentName name = new ComponentName(context, ZzLeaveTracker.class);
        PackageUtils.setComponentEnabled(context, name, enabled);
        S.ZZ_LEAVE_TRACKER_ATTEMPTS.write(enabled ? S.ZZ_LEAVE_TRACKER_ATTEMPTS.read() + 1 : 0);
        if (DBG) Log.d(TAG, "Leave tracker " + (enabled ? "enabled, attempts: " + S.ZZ_LEAVE_TRACKER_ATTEMPTS.read() : "disabled"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                || !ConnectivityUtils.hasDataConnection(context)) {
            return;
        }

        if (ZzHandler.getInstance().isLeavingZone()) {
            if (DBG) Log.d(TAG, "Data connection is back, leaving Zap Zone again");
            ZzHandler.getInstance().leaveZone(new ZzLeaveUiHandler(), true);
        } else {
            setEnabled(false);
        }
    }
}
