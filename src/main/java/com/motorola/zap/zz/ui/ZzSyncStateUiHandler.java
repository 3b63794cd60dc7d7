/*
 * After a state sync (what-code 8), refreshes the active-zone notification and, only if ZzHandler
 * reports a zone active, shows the restored toast. Failures not handled as common errors end in
 * the generic zone-failure toast.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.zz.ZzHandler;

public class ZzSyncStateUiHandler extends ZzUiHandler {
	@Override
	public int getWhat() {
		return 8;
	}

	@Override
	protected void handleOk(Message msg) {
		//Update Zap Zone Active notification
		updateZzActiveNotification();

		// The notification refresh runs first and regardless; a sync that found no zone or stopped
		// one gets no toast.
		if (ZzHandler.getInstance().isZoneActive()) { //Zap Zone active?
			//Show restored toast message
			NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_msg_zz_restarted),
					MediaUtils.getZzToastIconId(), false, true);
		}
	}

	@Override
	protected void handleError(Message msg) {
		if (handleCommonError(msg))
			return;

		NotificationsHandler.getInstance().showToastMessage(getString(R.string.toast_error_zz_failed),
				MediaUtils.getErrorToastIconId(), true, true);
	}
}
