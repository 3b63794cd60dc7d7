package com.motorola.zap.zz.ui;

import android.os.Message;

public class ZzLeaveUiHandler extends ZzUiHandler {
	@Override
	public int getWhat() {
		return 4;
	}

	@Override
	protected void handleStart(Message msg) {
		//Cancel Zap Zone Active notification immediately
		cancelZzActiveNotification();
	}

	@Override
	protected void handleError(Message msg) {
		// Only arg2 == -1 brings the notification back; any other error leaves it cancelled.
		if (msg.arg2 == -1) {
			//Re-show Zap Zone Active notification
			updateZzActiveNotification();
		}
	}
}
