package com.motorola.zap;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.zap.util.LogUtils;

/**
 * Keeps the Circles widget in step with Zap: its state comes from the
 * "com.motorola.blast.BLAST_STATE_CHANGED_ACTION" broadcast that TransferState sends.
 */
public class CircleNotifierReceiver {

    private static final String TAG = LogUtils.PREFIX + "CircleNotifier";

    /**
     * Tells the widget that Zap is idle again (e.g. after a crash, which loses the transfer
     * counts). Full-feature devices only. Never throws.
     */
    public static void resetCircleWidget(Context context) {
        try {
            // Other devices return without broadcasting anything.
            if (!AppConfig.supportsFullFeature()) return;
            Intent intent = new Intent("com.motorola.blast.BLAST_STATE_CHANGED_ACTION");
            intent.putExtra("blast_state", 0); // idle
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            // Any failure is only logged, and only when ERROR logging is on for the tag, so
            // callers need no guard of their own.
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Could not reset the Circles widget: " + t);
        }
    }
}
