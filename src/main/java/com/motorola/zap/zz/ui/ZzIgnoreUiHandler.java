/*
 * When the ignore request (what-code 6) succeeds, removes the notification of the invite whose UID
 * was given at construction.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

public class ZzIgnoreUiHandler extends ZzUiHandler {
	private final int mZzInviteUid;

	public ZzIgnoreUiHandler(int zzInviteUid) {
		super();
		mZzInviteUid = zzInviteUid;
	}

	@Override
	public int getWhat() {
		return 6;
	}

	@Override
	protected void handleOk(Message msg) {
		//Cancel ZzInvite notification
		cancelZzInviteNotification(mZzInviteUid);
	}
}
