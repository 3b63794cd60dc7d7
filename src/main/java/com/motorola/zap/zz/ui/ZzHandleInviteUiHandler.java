/*
 * Once an invite has been handled (what-code 5), schedules that invite's expiry timer, using the
 * invite UID carried in the message bundle.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

import com.motorola.zap.zz.ZzInvite;
import com.motorola.zap.zz.ZzInviteStore;

public class ZzHandleInviteUiHandler extends ZzUiHandler {
	@Override
	public int getWhat() {
		return 5;
	}

	@Override
	protected void handleOk(Message msg) {
		//Get ZzInvite UID
		int zzInviteUid = msg.getData().getInt("com.motorola.zap.EXTRA_ZZ_INVITE_UID");

		//If invite still valid
		ZzInvite invite = ZzInviteStore.get(zzInviteUid);
		// A missing key gives getInt's default of 0; a null from the store means the invite is
		// gone, so no timer is set.
		if (invite != null) {
			//Schedule expiration timer
			scheduleZzInviteExpiration(zzInviteUid);
		}
	}
}
