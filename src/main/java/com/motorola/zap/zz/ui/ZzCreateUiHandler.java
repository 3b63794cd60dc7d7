/*
 * Gives UI feedback for zone creation (what-code 1). Start brings vibration and the sending sound.
 * Success shows the active-zone notification and, if needed, the data warning. Failures end in
 * toasts, with precondition reason 22 getting its own not-allowed message and other reasons left
 * to the base class.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;

public class ZzCreateUiHandler extends ZzUiHandler {
	@Override
	public int getWhat() {
		return 1;
	}

	@Override
	protected void handleStart(Message msg) {
		NotificationsHandler.getInstance().vibrate(300L);
		NotificationsHandler.getInstance().playSendingSound();
	}

	@Override
	protected void handleOk(Message msg) {
		//Show Zap Zone Active notification
		showZzActiveNotification();

		//Show data warning message if required
		ZapUtils.showDataWarningDialog();
	}

	@Override
	protected void handleError(Message msg) {
		// When handleCommonError returns true the base class has already reacted, so the generic
		// creation toast is not shown on top of it.
		if (handleCommonError(msg))
			return;

		NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_creating),
				MediaUtils.getErrorToastIconId(), true, true);
	}

	@Override
	protected void handlePreconditionError(Message msg) {
		// The precondition reason arrives in msg.arg2.
		switch (msg.arg2) {
		case 22:
			NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_creating_not_allowed),
					MediaUtils.getErrorToastIconId(), true, true);
			break;

		default:
			super.handlePreconditionError(msg);
			break;
		}
	}
}
