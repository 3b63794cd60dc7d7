package com.motorola.zap.zz.request;

import com.motorola.zap.App;
import com.motorola.zap.zz.ui.ZzUiHandler;

/**
 * Drops a Zap Zone invite, ignored by the user or expired: its handler cancels the invite's
 * notification and alarm and forgets the invite.
 */
public class ZzIgnoreInviteRequest extends ZzRequest {

    public ZzIgnoreInviteRequest(ZzUiHandler uiHandler) {
        super(App.getContext(), uiHandler, false);
    }

    @Override
    public int getWhat() {
        return 6;
    }

    @Override
    public void run() {
        sendOk(null);
    }
}
