/*
 * Ends the current zone locally after expiry. run() calls onZoneStopped and reports success with
 * no network call.
 */
package com.motorola.zap.zz.request;

import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzUiHandler;

public class ZzExpiredRequest extends ZzRequest {

    private static final String TAG = "MOTGS-ZzExpiredRequest";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    public ZzExpiredRequest(ZzUiHandler uiHandler) {
        super(App.getContext(), uiHandler, false);
    }

    @Override
    public int getWhat() {
        return 7;
    }

    @Override
    public void run() {
        if (DBG) {
            Log.d(TAG, "Running Zap Zone expired Request");
        }

        String zzId = null;
        // The id is read before onZoneStopped only for the debug log; in release builds it stays
        // null.
        if (DBG) {
            ZzState.ZzInfo info = mZzState.getInfo();
            zzId = info.getId();
        }

        onZoneStopped();
        if (DBG) {
            Log.d(TAG, "Zap Zone expired - zzId: " + zzId);
        }
        sendOk(null);
    }
}
