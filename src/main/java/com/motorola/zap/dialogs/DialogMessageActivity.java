/*
 * Shows a one-button alert built from the title and message extras of the launching intent, and
 * closes the activity when the user confirms, cancels, or a finish broadcast arrives. onCreate
 * registers the dismiss receiver and then handles the intent, and onNewIntent runs the same
 * handling, so a later intent replaces the dialog already on screen. Five known failure messages
 * also send a receive-failed broadcast, and two device-limitation messages get a custom layout
 * with an extra string appended. mDialog holds one dialog at a time: each show method dismisses
 * the previous one first, and onDestroy dismisses it and unregisters the receiver.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.zap.BlastConstants;
import com.motorola.zap.R;

public class DialogMessageActivity extends Activity {

    private static final String TAG = "MOTGS-DialogMsgActvt";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private Dialog mDialog = null;
    private String mTitle = null;
    private String mMessage = null;
    private DismissReceiver mDismissReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DBG)
            Log.d(TAG, "onCreate");
        // Registering before handleIntent means the field is already set if handleIntent calls
        // finish(), so onDestroy still unregisters the receiver.
        registerDismissReceiver();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DBG)
            Log.d(TAG, "onNewIntent");
        handleIntent(intent);
    }

    public void onDestroy() {
        if (DBG)
            Log.d(TAG, "onDestroy");
        // Dismissing here keeps the dialog window from outliving the activity that owns it.
        dismissDialog();
        unregisterDismissReceiver();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // With no intent there is nothing to show, so the activity closes at once.
        if (intent == null) {
            finish();
        } else {
            mTitle = intent.getStringExtra("com.motorola.gs.EXTRA_DIALOG_TITLE");
            mMessage = intent.getStringExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE");
            // isEmpty covers both a missing extra (null) and an empty string, so neither produces
            // a blank dialog; a null title is allowed and just leaves the title unset.
            if (TextUtils.isEmpty(mMessage)) {
                if (DBG)
                    Log.d(TAG, "Empty message is not allowed");
                finish();
            } else {
                // Matching is exact equality against the current localized resource text. A match
                // only adds the broadcast, which is limited to receivers holding the permission;
                // the dialog is still shown below.
                if (mMessage.equals(getString(R.string.dialog_msg_no_accurate_location))
                        || mMessage.equals(getString(R.string.dialog_msg_google_auth_error))
                        || mMessage.equals(getString(R.string.dialog_msg_google_auth_error_server))
                        || mMessage.equals(getString(R.string.dialog_msg_server_error))
                        || mMessage.equals(getString(R.string.dialog_msg_network_error))) {

                    Intent info = new Intent("com.motorola.gs.ACTION_SWYPE_RECEIVE_FAILED");
                    sendBroadcast(info, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
                }
                // These two messages use the limitation layout; every other non-empty message
                // falls through to the plain alert.
                if (mMessage.equals(getString(R.string.toast_error_cannot_send_from_this_device))) {
                    showDeviceLimitationDialog(R.string.toast_error_cannot_send_from_this_device);
                } else if (mMessage.equals(getString(R
                        .string.toast_error_cannot_create_zone_from_this_device))) {
                    showDeviceLimitationDialog(R.string.
                            toast_error_cannot_create_zone_from_this_device);
                } else {
                    showDialog();
                }
            }
        }
    }

    private void registerDismissReceiver() {
        IntentFilter filter = new IntentFilter("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY");
        mDismissReceiver = new DismissReceiver();
        registerReceiver(mDismissReceiver, filter);
    }

    /**
     * The null check lets this run even if registration never happened, and clearing the field
     * stops a second call from unregistering twice.
     */
    private void unregisterDismissReceiver() {
        if (mDismissReceiver != null) {
            unregisterReceiver(mDismissReceiver);
            mDismissReceiver = null;
        }
    }

    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter admits only this one.
            if ("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY".equals(intent.getAction())) {
                if (DBG)
                    Log.d(TAG, "Dismiss dialog intent");
                finish();
            }
        }
    }

    private void showDialog() {
        dismissDialog();
        // The OK button and the cancel listener both call finish(), so every way of closing the
        // dialog also closes the activity.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(getString(R.string.dialog_ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DBG)
                                    Log.d(TAG, "onClick");
                                finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (DBG)
                            Log.d(TAG, "onCancel");
                        finish();
                    }
                })
                .show();
        // Set after show(): touches outside are ignored, but the back key still cancels and
        // reaches onCancel.
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * msg is a string resource id; the shown text is that string with the droid_link string
     * appended directly, with no separator, placed in the layout's message TextView instead of the
     * dialog's own message area.
     */
    private void showDeviceLimitationDialog(int msg) {
        dismissDialog();
        View msgView = getLayoutInflater().inflate(R.layout.limitation_message, null);
        TextView tv = (TextView) msgView.findViewById(R.id.message);
        String message = getResources().getString(msg) + getResources()
                .getString(R.string.droid_link);
        tv.setText(message);

        mDialog = new AlertDialog.Builder(this)
                .setTitle(mTitle)
                .setView(msgView)
                .setPositiveButton(getString(R.string.dialog_ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DBG)
                                    Log.d(TAG, "onClick");
                                finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (DBG)
                            Log.d(TAG, "onCancel");
                        finish();
                    }
                })
                .show();
        mDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
