/*
 * Gives UI feedback for sharing an invite (what-code 2): vibration and sending sound at start, a
 * refreshed active-zone notification on success. Reason 22 produces the same not-allowed toast
 * whether it arrives as a precondition failure or as a request error. Both switches must change
 * together to keep that message consistent.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.util.MediaUtils;

public class ZzShareInviteUiHandler extends ZzUiHandler {
	@Override
	public int getWhat() {
		return 2;
	}

	@Override
	protected void handleStart(Message msg) {
		NotificationsHandler.getInstance().vibrate(300L);
		NotificationsHandler.getInstance().playSendingSound();
	}

	@Override
	protected void handleOk(Message msg) {
		//Update Zap Zone Active notification
		updateZzActiveNotification();
	}

	@Override
	protected void handleError(Message msg) {
		// Common errors are consumed by the base class first; only the rest reach the switch
		// below.
		if (handleCommonError(msg))
			return;

		switch (msg.arg2) {
		case 22:
			NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_invite_sharing_not_allowed),
					MediaUtils.getErrorToastIconId(), true, true);
			break;

		default:
			NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_invite_sharing),
					MediaUtils.getErrorToastIconId(), true, true);
			break;
		}
	}

	@Override
	protected void handlePreconditionError(Message msg) {
		switch (msg.arg2) {
		case 22:
			NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_invite_sharing_not_allowed),
					MediaUtils.getErrorToastIconId(), true, true);
			break;

		default:
			super.handlePreconditionError(msg);
			break;
		}
	}
}
