package com.motorola.zap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.motorola.zap.BlastConstants;
import com.motorola.zap.BlastLocationProvider;
import com.motorola.zap.R;
import com.motorola.zap.ui.BlastSettings;
import com.motorola.zap.ui.DroidBlastSettingsActivity;
import com.motorola.zap.util.ConnectivityUtils;

/**
 * Tells the user what stops a share, receive or Zap Zone request and offers the fix (location,
 * Wi-Fi or Zap settings); once fixed, the original intent is sent again. For slow transfers it
 * offers to stop them (the original intent is then the cancel intent) or to continue.
 */
public class DialogUserActionRequired extends Activity {

    private static final String TAG = "MOTGS-DialogUserAction";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private static final String ACTION_FINISH = "com.motorola.gs.ACTION_FINISH_USER_ACTION_DIALOG_ACTIVITY";

    /**
     * Order matters: isTransferAction treats every value from LONG_ESTIMATE_SEND on as a transfer
     * prompt, so new setting problems go before it and new transfer prompts after.
     */
    public static enum ActionType {
        ENABLE_LOCATION,
        CONNECT_NETWORK,
        CHANGE_WIFI_ONLY,
        FIX_LOCATION_SETTINGS,
        LONG_ESTIMATE_SEND,
        LONG_ESTIMATE_RECEIVE,
        NOT_READY_TAKING_LONG,
        SEND_TAKING_TOO_LONG,
        RECEIVE_TAKING_TOO_LONG
    }

    private ActionType mActionType;
    private Intent mOriginalIntent;
    /**
     * Minutes of the estimated or elapsed transfer, shown in the slow-transfer messages; 0 when
     * the extra is absent.
     */
    private int mMinutes;
    private Dialog mDialog;

    private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DBG) Log.d(TAG, "Finish dialog intent");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; any sender of ACTION_FINISH closes the
        // activity. Moving either call breaks the pairing, and unregistering a receiver that was
        // never registered throws.
        registerReceiver(mFinishReceiver, new IntentFilter(ACTION_FINISH));
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new request replaces the type, the original intent and the minutes, and showDialog
        // drops the dialog already on screen.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the user may come back from settings with the problem fixed
        if (mActionType != null && isProblemFixed()) {
            if (DBG) Log.d(TAG, mActionType + " fixed, sending original intent again");
            sendOriginalIntent();
            finish();
        } else if (mActionType != null && !mDialog.isShowing()) {
            // back from settings without the fix: the button had closed the dialog
            showDialog();
        }
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        unregisterReceiver(mFinishReceiver);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        mActionType = (ActionType) intent.getSerializableExtra("com.motorola.gs.EXTRA_DIALOG_USER_ACTION_TYPE");
        mOriginalIntent = intent.getParcelableExtra("com.motorola.gs.EXTRA_ORIGINAL_INTENT");
        mMinutes = intent.getIntExtra("com.motorola.gs.EXTRA_ESTIMATE_TRANSF_DURATION", 0);
        // Without a known type there is nothing to show, so the activity closes at once.
        if (mActionType == null) {
            finish();
            return;
        }
        showDialog();
    }

    private void showDialog() {
        // A second intent replaces the dialog instead of stacking another one on top.
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (mActionType) {
            case ENABLE_LOCATION:
                builder.setTitle(R.string.dialog_title_no_location)
                        .setMessage(R.string.dialog_msg_location_disabled)
                        .setPositiveButton(R.string.dialog_launch_location_button,
                                settingsLauncher(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case CONNECT_NETWORK:
                builder.setTitle(R.string.dialog_title_no_connection)
                        .setMessage(R.string.dialog_msg_network_error)
                        .setPositiveButton(R.string.dialog_launch_wifi_button,
                                settingsLauncher(Settings.ACTION_WIFI_SETTINGS))
                        .setNeutralButton(R.string.dialog_launch_device_settings_button,
                                settingsLauncher(Settings.ACTION_WIRELESS_SETTINGS));
                break;
            case CHANGE_WIFI_ONLY:
                builder.setTitle(R.string.dialog_title_no_wifi)
                        .setMessage(R.string.dialog_msg_wifi_only_not_connected)
                        .setPositiveButton(R.string.dialog_launch_wifi_button,
                                settingsLauncher(Settings.ACTION_WIFI_SETTINGS))
                        .setNeutralButton(R.string.dialog_launch_zap_settings_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(DialogUserActionRequired.this,
                                                DroidBlastSettingsActivity.class));
                                    }
                                });
                break;
            case FIX_LOCATION_SETTINGS:
                builder.setTitle(R.string.dialog_title_location_not_determined);
                setFixLocationMessageAndButtons(builder);
                break;
            case LONG_ESTIMATE_SEND:
                setStopOrContinue(builder, R.string.dialog_title_slow_connection,
                        getString(R.string.dialog_msg_slow_connection_confirm_send, mMinutes));
                break;
            case LONG_ESTIMATE_RECEIVE:
                setStopOrContinue(builder, R.string.dialog_title_slow_connection,
                        getString(R.string.dialog_msg_slow_connection_confirm_receive, mMinutes));
                break;
            case NOT_READY_TAKING_LONG:
                setStopOrContinue(builder, R.string.dialog_title_sender_not_ready,
                        getString(R.string.dialog_msg_not_ready_confirm));
                break;
            case SEND_TAKING_TOO_LONG:
                setStopOrContinue(builder, R.string.dialog_title_slow_connection,
                        getString(R.string.dialog_msg_slow_connection_send_not_done, mMinutes));
                break;
            case RECEIVE_TAKING_TOO_LONG:
                setStopOrContinue(builder, R.string.dialog_title_slow_connection,
                        getString(R.string.dialog_msg_slow_connection_receive_not_done, mMinutes));
                break;
        }
        // Transfer prompts already have Continue as their negative button, so they get no Cancel.
        if (!isTransferAction()) {
            builder.setNegativeButton(R.string.dialog_cancel_button, finisher());
        }
        // Back cancels the dialog, and the activity has nothing else to show, so it closes too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialog = builder.show();
        // Touches outside the dialog do not cancel it; only Back or a button closes it.
        mDialog.setCanceledOnTouchOutside(false);
    }

    // The message names the settings that are off: network location (the quickest fix) first,
    // then GPS; with both on, Wi-Fi alone helps indoors.
    private void setFixLocationMessageAndButtons(AlertDialog.Builder builder) {
        BlastLocationProvider loc = BlastLocationProvider.getInstance();
        boolean wifi = isWifiEnabled();
        int msg;
        if (!loc.isNetworkLocationEnabled()) {
            msg = wifi ? R.string.dialog_msg_enable_network_location : R.string.dialog_msg_enable_wifi_and_network;
        } else if (!loc.isGpsLocationEnabled()) {
            msg = wifi ? R.string.dialog_msg_enable_gps : R.string.dialog_msg_enable_wifi_and_gps;
        } else {
            msg = R.string.dialog_msg_enable_wifi_indoor;
        }
        builder.setMessage(msg);
        // With network location and GPS both on, only Wi-Fi can help, so the location button is
        // left out. Example: network on, GPS off, Wi-Fi off gives dialog_msg_enable_wifi_and_gps
        // with both the location and the Wi-Fi button.
        if (msg != R.string.dialog_msg_enable_wifi_indoor) {
            builder.setPositiveButton(R.string.dialog_launch_location_button,
                    settingsLauncher(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        if (!wifi) {
            builder.setNeutralButton(R.string.dialog_launch_wifi_button,
                    settingsLauncher(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    private void setStopOrContinue(AlertDialog.Builder builder, int title, String message) {
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_stop_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DBG) Log.d(TAG, "Stop transfer");
                        // For slow transfers the original intent is the cancel intent, so Stop
                        // sends it.
                        sendOriginalIntent();
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_continue_button, finisher());
    }

    private DialogInterface.OnClickListener settingsLauncher(final String settingsAction) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes on click but the activity stays; onResume checks the setting
                // again on return.
                startActivity(new Intent(settingsAction));
            }
        };
    }

    private DialogInterface.OnClickListener finisher() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
    }

    private boolean isTransferAction() {
        // Relies on the enum order: every transfer prompt is declared after LONG_ESTIMATE_SEND.
        return mActionType.ordinal() >= ActionType.LONG_ESTIMATE_SEND.ordinal();
    }

    /**
     * Transfer prompts fall to the default and never count as fixed, so onResume only shows them
     * again.
     */
    private boolean isProblemFixed() {
        switch (mActionType) {
            case ENABLE_LOCATION:
                return BlastLocationProvider.getInstance().isLocationEnabled();
            case CONNECT_NETWORK:
                // Any active network counts, whatever its type.
                return ConnectivityUtils.getActiveNetworkInfo(this) != null;
            case CHANGE_WIFI_ONLY:
                // Fixed once Wi-Fi only is switched off or Wi-Fi is connected.
                return !BlastSettings.getInstance().isWifiOnlyEnabled()
                        || ConnectivityUtils.isWifiConnected(this, null);
            case FIX_LOCATION_SETTINGS:
                return BlastLocationProvider.getInstance().areAllLocationSettingsEnabled();
            default:
                return false;
        }
    }

    private boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service reads as Wi-Fi off.
        return wifi != null && wifi.isWifiEnabled();
    }

    private void sendOriginalIntent() {
        // With no original intent, a fix or Stop just closes the dialog.
        if (mOriginalIntent == null) return;
        // Only the action and the extras are carried over; component, data, categories and flags
        // of the original are dropped. Only receivers that hold the trigger permission get the
        // broadcast.
        Intent i = new Intent(mOriginalIntent.getAction());
        i.putExtras(mOriginalIntent);
        sendBroadcast(i, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
