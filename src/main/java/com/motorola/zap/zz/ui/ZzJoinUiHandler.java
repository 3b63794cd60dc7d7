/*
 * Gives UI feedback for joining a zone (what-code 3), either from a stored invite or as a rejoin
 * without one. The constructor chosen fixes mZzRejoin. That flag decides whether the invite
 * notification is cancelled and the data warning shown, and which toast explains error 21. Start
 * brings vibration and the receiving sound, and success always refreshes the active-zone
 * notification.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;

public class ZzJoinUiHandler extends ZzUiHandler {
	private final int mZzInviteUid;
	private final boolean mZzRejoin;

	public ZzJoinUiHandler(int zzInviteUid) { //Join ZzInvite from ZzInviteStore
		super();
		mZzRejoin = false;
		mZzInviteUid = zzInviteUid;
	}

	public ZzJoinUiHandler() { //Rejoin, no invite involved
		super();
		mZzRejoin = true;
		// -1 marks "no invite"; every use of mZzInviteUid sits in a branch reached only when
		// mZzRejoin is false.
		mZzInviteUid = -1;
	}

	@Override
	public int getWhat() {
		return 3;
	}

	@Override
	protected void handleStart(Message msg) {
		NotificationsHandler.getInstance().vibrate(300L);
		NotificationsHandler.getInstance().playReceivingSound();
	}

	@Override
	protected void handleOk(Message msg) {
		if (!mZzRejoin) { //Joining a new Zap Zone?
			//Cancel ZzInvite notification from notification area
			cancelZzInviteNotification(mZzInviteUid);

			//Show data warning message if required
			ZapUtils.showDataWarningDialog();
		}

		//Show Zap Zone Active notification
		updateZzActiveNotification();
	}

	@Override
	protected void handleError(Message msg) {
		if (handleCommonError(msg))
			return;

		// The request's error reason arrives in msg.arg2; 23 gets the wrong-code toast in either
		// mode, and any unlisted code gets the generic joining toast.
		switch (msg.arg2) {
		case 21:
			// For error 21 a rejoin only shows the zone-ended toast, while an invite join also
			// cancels that invite's notification and shows the expired-invite toast.
			if (mZzRejoin) {
				NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_msg_zz_ended),
						MediaUtils.getErrorToastIconId(), true, true);
			} else {
				//Cancel invite notification
				cancelZzInviteNotification(mZzInviteUid);

				NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_joining_expired),
						MediaUtils.getErrorToastIconId(), true, true);
			}
			break;

		case 23:
			NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_joining_wrong_code),
					MediaUtils.getErrorToastIconId(), true, true);
			break;

		default:
			NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_joining),
					MediaUtils.getErrorToastIconId(), true, true);
			break;
		}
	}
}
