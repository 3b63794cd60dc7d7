/*
 * Shows a two-button dialog whose positive button broadcasts an intent carried inside the
 * launching intent's extras, then closes the activity. Each incoming intent replaces the title,
 * message, stored intent and share id, and createDialog builds a fresh dialog from them without
 * showing it. onResume shows that dialog and onPause dismisses it, keeping the reference so it
 * reappears when the activity returns. A receiver closes the activity on the generic finish
 * broadcast, or on a cancel-download broadcast whose share id equals the one read from the stored
 * intent.
 */
package com.motorola.zap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.motorola.zap.R;

public class ICSCancelDialog extends Activity {

    private static final String TAG = "MOTGS-DialogMsgICSCancel";
    private static final boolean DBG = true;

    private Dialog mDialog = null;
    private String mTitle = null;
    private String mMessage = null;
    private Intent mCancelIntent = null;
    private String mShareId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Activity - onCreate --");

        mTitle = getIntent().getStringExtra("com.motorola.gs.EXTRA_DIALOG_TITLE");
        mMessage = getIntent().getStringExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE");
        // The share id comes from the nested intent, not from the launching intent's own extras.
        mCancelIntent = getIntent().getParcelableExtra("com.motorola.gs.EXTRA_ICS_CANCEL");
        mShareId = mCancelIntent.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID");

        // One receiver listens for both actions; onReceive tells them apart.
        IntentFilter filter = new IntentFilter("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY");
        filter.addAction("com.motorola.gs.ACTION_CANCEL_ICS_DOWNLOAD_DIALOG");
        registerReceiver(mDismissDialogReceiver, filter);

        createDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "Activity - onNewintent --");

        // All four fields are overwritten, so the buttons and the share-id check refer to the
        // newest request only.
        mTitle = intent.getStringExtra("com.motorola.gs.EXTRA_DIALOG_TITLE");
        mMessage = intent.getStringExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE");
        mCancelIntent = intent.getParcelableExtra("com.motorola.gs.EXTRA_ICS_CANCEL");
        mShareId = mCancelIntent.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID");

        IntentFilter filter = new IntentFilter("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY");
        filter.addAction("com.motorola.gs.ACTION_CANCEL_ICS_DOWNLOAD_DIALOG");
        registerReceiver(mDismissDialogReceiver, filter);

        // The rebuilt dialog is not shown here; onResume, which follows a new intent, shows it.
        createDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Activity - onResume");

        if (mDialog != null) {
            mDialog.show();
            // Outside touches are ignored, but the back key still cancels and finishes.
            mDialog.setCanceledOnTouchOutside(false);
        }

    }

    @Override
    public void onPause() {
        Log.d(TAG, "Activity - onPause");
        if (mDialog != null) {
            // The reference is kept so the next onResume can show the same dialog again.
            mDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Activity - onDestroy");
        unregisterReceiver(mDismissDialogReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mDismissDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY")) {
                Log.d(TAG, "Dismiss dialog intent");
                finish();
            }
            // The two actions are checked separately; a cancel broadcast for a different share id
            // leaves this dialog open.
            if (intent.getAction().equals("com.motorola.gs.ACTION_CANCEL_ICS_DOWNLOAD_DIALOG")) {
                String shareId = intent.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID");
                Log.d(TAG, "Received intent shareId: " + shareId);
                if (shareId.equals(mShareId)) {
                    Log.d(TAG, "Dismiss dialog intent");
                    Log.d(TAG, "Created Dialog shareId: " + mShareId);
                    finish();
                }
            }
        }
    };

    private void createDialog() {
        Log.d(TAG, "createDialog");
        // Any earlier dialog is dismissed if visible and dropped, so only the newest one can be
        // shown.
        if (mDialog != null) {
            if (mDialog.isShowing())
                mDialog.dismiss();
            mDialog = null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        if (mTitle != null)
            dialogBuilder.setTitle(mTitle);
        // The message is set even when null; the title is set only when present.
        dialogBuilder.setMessage(mMessage);

        dialogBuilder.setPositiveButton(getString(R.string.dialog_ok_button),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Dialog - onClick positive button. Invoking cancel intent.");
                // The stored intent is broadcast exactly as received, then the activity closes.
                sendBroadcast(mCancelIntent);
                finish();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.dialog_cancel_button),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Dialog - onClick negative button. Finishing the Dialog Activity!!");
                finish();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "Dialog - onCancel");
                finish();
            }
        });

        // create() rather than show(): onResume decides when it becomes visible.
        mDialog = dialogBuilder.create();
    }
}
