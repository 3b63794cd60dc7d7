/*
 * Refreshes or removes the active notification when a code-9 message reports success.
 */
package com.motorola.zap.zz.ui;

import android.os.Message;

public class ZzUpdateUiHandler extends ZzUiHandler {
  
    @Override
    public int getWhat() {
        return 9;
    }

    @Override
    protected void handleOk(Message msg) {
        updateZzActiveNotification();
    }
}
