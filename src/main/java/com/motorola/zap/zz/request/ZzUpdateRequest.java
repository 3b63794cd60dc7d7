/*
 * Applies a local zone update through onZoneUpdate and then always sends OK under what-code 9,
 * without contacting the server.
 */
package com.motorola.zap.zz.request;

import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzUiHandler;

public class ZzUpdateRequest extends ZzRequest {
	private static final String TAG = "MOTGS-ZzUpdateRequest";
	private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

	public ZzUpdateRequest(ZzUiHandler uiHandler) {
		super(App.getContext(), uiHandler, false);
	}

	@Override
	public int getWhat() {
		return 9;
	}

	@Override
	public void run() {
		if (DBG) Log.d(TAG, "Running Update Zap Zone Request");

		ZzState.ZzInfo zzInfo = null;
		// The info is read only when DBG is set, the same condition that guards the log below
		// which dereferences it.
		if (DBG) zzInfo = mZzState.getInfo();

		onZoneUpdate();

		if (DBG) Log.d(TAG, "Zap Zone is " + (zzInfo.isActive() ? "active - zzId: " + zzInfo.getId() : "not active"));
		sendOk(null);
	}
}
