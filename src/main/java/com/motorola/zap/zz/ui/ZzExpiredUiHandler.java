/*
 * On a successful expired-zone message (what-code 7), shows the zone-ended toast and removes the
 * active-zone notification.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.util.MediaUtils;

public class ZzExpiredUiHandler extends ZzUiHandler {
	@Override
	public int getWhat() {
		return 7;
	}

	@Override
	protected void handleOk(Message msg) {
		NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_msg_zz_ended),
				MediaUtils.getZzToastIconId(), true, true);

		//Cancel Zap Zone Active notification
		cancelZzActiveNotification();
	}
}
