/*
 * Shows a progress dialog with the message extra from the launching intent and finishes as soon as
 * the activity leaves the foreground or a finish broadcast arrives. The dialog is created in
 * onResume and dismissed in onPause, while the receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.motorola.zap.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.motorola.zap.BlastConstants;

public class DialogProgressActivity extends Activity {

    private static final String TAG = "MOTGS-DialogProgActvt";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private ProgressDialog mProgressDialog = null;
    private String mMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DBG)
            Log.d(TAG, "Activity - onCreate");

        mMessage = getIntent().getStringExtra(
                "com.motorola.gs.EXTRA_DIALOG_MESSAGE");

        IntentFilter filter = new IntentFilter("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY");
        registerReceiver(mDismissDialogReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DBG)
            Log.d(TAG, "Activity - onResume");
        // Title is null; the message may also be null when the extra is missing.
        mProgressDialog = ProgressDialog.show(this, null, mMessage);
    }

    @Override
    public void onPause() {
        if (DBG)
            Log.d(TAG, "Activity - onPause");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // finish() is posted rather than called, so it runs after onPause has returned; any pause
        // therefore ends the activity.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (DBG)
            Log.d(TAG, "Activity - onDestroy");
        unregisterReceiver(mDismissDialogReceiver);
        super.onDestroy();
    }

    /**
     * Initialized at construction, so the receiver exists before onCreate registers it and
     * onDestroy unregisters the same instance.
     */
    private BroadcastReceiver mDismissDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY")) {
                if (DBG)
                    Log.d(TAG, "Dismiss dialog intent");
                finish();
            }
        }
    };
}
