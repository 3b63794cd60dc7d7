/*
 * Receives status messages for one operation code on the main thread and sends each one by arg1 to
 * a start, ok, error or precondition-error hook that subclasses override. Error helpers turn the
 * arg2 error code into a toast, a dialog or a fix-it dialog that carries a retry intent. Other
 * helpers manage notifications under one shared tag: invite notifications keyed by invite uid,
 * each with a cancel alarm, and one ongoing active notification. The active notification switches
 * between invite and plain text based on the shared-invite window, and an alarm refreshes it when
 * that window ends.
 */
package com.motorola.zap.zz.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.BlastLocationProvider;
import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ui.DroidBlastLauncher;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzInviteStore;
import com.motorola.zap.zz.ZzState;

abstract public class ZzUiHandler extends Handler {
      
    /**
     * All notifications here use this tag, and only the id tells them apart: ZZ_ACTIVE_NOTIF_ID is
     * the active one, and an invite uid is used for each invite.
     */
    protected static final String ZZ_NOTIF_TAG = "zz";
    
    private static final String TAG = "MOTGS-ZzUiHandler";

    private static final int ZZ_ACTIVE_NOTIF_ID = 0;
    /**
     * Delay on the elapsed-realtime clock before an invite's cancel broadcast fires: 2 * 60 * 1000
     * = 120000 ms.
     */
    private static final long ZZ_INVITE_NOTIF_TIMEOUT = 2 * 60 * 1000; // 2 minutes
    
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;
    
    public ZzUiHandler() {
        // The main looper makes every hook run on the UI thread, whatever thread posted the
        // message, so subclasses can touch notifications and dialogs directly.
        super(Looper.getMainLooper());
    }

    /**
     * Each subclass returns the one message code it accepts; handleMessage logs and drops every
     * other code.
     */
    abstract public int getWhat();
    
    @Override
    public final void handleMessage(Message msg) {
        if (msg.what != getWhat()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Invalid what. Got: " + msg.what + 
                    "; expected: " + getWhat());
            }
            return;
        }
        
        // arg1: 1 = precondition error, 2 = start, 3 = ok, 4 = error
        switch (msg.arg1) {
            case 2:
                handleStart(msg);
                break;
            case 3:
                handleOk(msg);
                break;
            case 4:
                handleError(msg);
                break;
            case 1:
                handlePreconditionError(msg);
                break;
            default:
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Invalid arg1: " + msg.arg1);
                }
        }
    }

    /**
     * A null handler drops the message without an error, so callers need no check. The message is
     * queued on the main looper, so the hooks run later, not during this call.
     */
    public static final void sendMessage(ZzUiHandler handler, int what, int arg1, 
            int arg2, Bundle bundle) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            if (bundle != null) {
                msg.setData(bundle);
            }
            msg.setTarget(handler);
            msg.sendToTarget();
        }            
    }

    /**
     * Returns null when there is no message or the bundle holds no retry intent; the error helpers
     * then show a plain message instead of a fix-it dialog.
     */
    protected static Intent getRetryIntent(Message msg) {
        Bundle data = msg != null ? msg.getData() : null;
        return data != null ? data.getParcelable("com.motorola.zap.zz.KEY_RETRY_INTENT") : null;
    }
    
    protected void handlePreconditionError(Message msg) {
        switch (msg.arg2) {
            case 1:
                // Network error
                handleNetworkError(getRetryIntent(msg), false);
                break;
            default:
                if (DBG) Log.d(TAG, "Unhandeled error arg2: " + msg.arg2);        
        }
    }

    protected void handleStart(Message msg) {
        // Do nothing (override when needed)
    }
    
    protected void handleOk(Message msg) {
        // Do nothing (override when needed)
    }

    protected void handleError(Message msg) {
        // Do nothing (override when needed)
    }
    
    /**
     * Meant for handleError overrides: returns true when arg2 is consumed, including codes 0 and
     * 2, which show nothing. It returns false for unknown codes, or for code 1 while a data
     * connection exists, so the caller can report the error itself.
     */
    protected boolean handleCommonError(Message msg) {
        boolean handled = true;
        
        switch (msg.arg2) {
            case 0:
            case 2:
                // No message for unknown and service failure error
                break;
            case 1:
                handled = handleNetworkError(getRetryIntent(msg), true);                
                break;
            case 3:
                handled = handleLocationError(getRetryIntent(msg));                
                break;
            case 4:
                NotificationsHandler.getInstance().showToastMessage(
                    getString(R.string.toast_error_app_disabled), 
                    MediaUtils.getErrorToastIconId(), 
                    true, true);
                break;
            case 25:
                NotificationsHandler.getInstance().showToastMessage(
                    getString(R.string.toast_error_zz_blocked),
                    MediaUtils.getErrorToastIconId(),
                    true, true);
                break;
            case 24:
                NotificationsHandler.getInstance().showToastMessage(
                    getString(R.string.toast_error_zz_disabled),
                    MediaUtils.getErrorToastIconId(),
                    true, true);
                break;
            default:
                // Other errors are not handled here
                handled = false;
        }
        
        return handled;
    }

    /**
     * With failOnConected true and a live data connection, the error can't be explained as missing
     * network and false is returned. In all other cases it returns true, with a connect dialog
     * when a retry intent exists and a plain error dialog when none does.
     */
    private boolean handleNetworkError(Intent retryIntent, boolean failOnConected) {
        boolean handled;
        
        if (failOnConected && ConnectivityUtils.hasDataConnection(App.getContext())) {
            // Unknown error (should not happen)            
            if (DBG) Log.d(TAG, "Unknown network error");
            handled = false;
        }
        else {
            if (retryIntent != null) {
                // Fix network connection error with user interaction
                if (DBG) Log.d(TAG, "No network connection, try to fix this");
                NotificationsHandler.getInstance().showConnectNetworkDialog(retryIntent);
            }
            else {
                // No network connection
                if (DBG) Log.d(TAG, "No network connection");
                NotificationsHandler.getInstance().showNetworkConnectionErrorDialog();
            }
            handled = true;
        }       

        return handled;        
    }

    private boolean handleLocationError(Intent retryIntent) {
        boolean handled;
        
        BlastLocationProvider blp = BlastLocationProvider.getInstance();
        // The fix-settings dialog is used only when there is a retry intent and some location
        // setting is off. If every setting is already on, the plain no-accurate-location message
        // is shown even when a retry intent exists.
        if (retryIntent != null && !blp.areAllLocationSettingsEnabled()) {
            // Fix location error with user interaction
            if (DBG) Log.d(TAG, "No accurate location, try to fix this");
            NotificationsHandler.getInstance().showFixLocationSettingsDialog(retryIntent);
        }
        else {
            // No location
            if (DBG) Log.d(TAG, "No accurate location");
            // TODO: Can provide a link to Google Settings > Location?
            NotificationsHandler.getInstance().showDialogMessage(null, 
                getString(R.string.dialog_msg_no_accurate_location), true);
        }
        // Location errors are always treated as handled.
        handled = true;
        
        return handled;        
    }

    protected static NotificationManager getNotificationManager() {
        return (NotificationManager) App.getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    } 

    public static void cancelNotification(int notifId) {
        getNotificationManager().cancel(ZZ_NOTIF_TAG, notifId);
    }
    
    protected static String getString(int resId) {
        return App.getContext().getString(resId);
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) App.getContext()
                .getSystemService(Context.ALARM_SERVICE);
    }

    protected PendingIntent getZzCancelInvitePendingIntent(int zzInviteUid) {
        Intent intent = new Intent("com.motorola.zap.ACTION_ZZ_CANCEL_INVITE");
        intent.putExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", zzInviteUid);
        // The invite uid is the request code, so each invite gets its own PendingIntent. Building
        // it again with the same uid matches the earlier one, which lets the cancel method find
        // the alarm set by the schedule method.
        return PendingIntent.getBroadcast(App.getContext(), zzInviteUid, intent, 0);
    }

    protected void scheduleZzInviteExpiration(int zzInviteUid) {
        long triggerAtMillis = SystemClock.elapsedRealtime() + ZZ_INVITE_NOTIF_TIMEOUT;
        PendingIntent pi = getZzCancelInvitePendingIntent(zzInviteUid);
        // ELAPSED_REALTIME does not wake the device, so the cancel broadcast may arrive after the
        // 2 minutes if the device is asleep. Setting it again for the same uid replaces the
        // earlier alarm.
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, pi);
    }
    
    protected void cancelZzInviteExpiration(int zzInviteUid) {
        PendingIntent pi = getZzCancelInvitePendingIntent(zzInviteUid);
        getAlarmManager().cancel(pi);
    }

    /**
     * Clears all three traces of an invite: its notification, its pending expiration alarm and its
     * stored entry.
     */
    protected void cancelZzInviteNotification(int zzInviteUid) {
        getNotificationManager().cancel(ZzUiHandler.ZZ_NOTIF_TAG, zzInviteUid);
        cancelZzInviteExpiration(zzInviteUid);
        ZzInviteStore.remove(zzInviteUid);
    }
    
    protected void showZzActiveNotification() {
        // A positive value means a shared invite is still open. Example: 30000 ms left shows the
        // invite text and sets an update alarm about 30100 ms from now, so the notification can
        // switch back to plain text.
        long expireInMs = getZzSharedInviteTimeToExpire();
        
        boolean invite = expireInMs > 0;
        
        if (invite) {
            scheduleZzStatusUpdate(expireInMs);
        }
        
        Notification n = buildZzActiveNotification(invite);
        
        getNotificationManager().notify(ZzUiHandler.ZZ_NOTIF_TAG,
                                        ZZ_ACTIVE_NOTIF_ID,
                                        n);
    }
    
    protected void updateZzActiveNotification() {
        // Shows or refreshes the notification while the zone is active, and otherwise removes it
        // along with any pending update alarm.
        if (ZzHandler.getInstance().isZoneActive()) {
            showZzActiveNotification();
        } else {
            cancelZzActiveNotification();
        }
    }
    
    protected void cancelZzActiveNotification() {
        getNotificationManager().cancel(ZzUiHandler.ZZ_NOTIF_TAG, ZZ_ACTIVE_NOTIF_ID);
        cancelZzStatusUpdate();
    }

    private Notification buildZzActiveNotification(boolean invite) {
        ZzState.ZzInfo state = ZzState.getInstance().getInfo();
       
        // The thumbnail is decoded from base64 on every build of the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext())
            .setSmallIcon(R.drawable.ic_zapzone)
            .setLargeIcon(MediaUtils.base64ToBitmap(state.getThumbnail()))
            .setContentTitle(getString(R.string.notif_msg_zz))
            .setOngoing(true)
            .setContentIntent(getShowAppPendingIntent());                    
        
        String name = state.getName();        
        
        String text;
        
        if (invite) {
            builder.setTicker(getString(R.string.notif_msg_zz_invite_available_ticker));
            if (TextUtils.isEmpty(name)) {
                text = getString(R.string.notif_msg_zz_invite_available_text_no_name);
            }
            else {
                text = String.format(
                    getString(R.string.notif_msg_zz_invite_available_text), name);
            }
            builder.setContentText(text);
            
            // The PIN is added to text only after setContentText, so it appears only in the
            // expanded big-text view on API 16+, not in the collapsed line.
            String pin = state.getPin();
            if (!TextUtils.isEmpty(pin)) {
                builder.setContentInfo(getString(R.string.notif_msg_zz_invite_locked_info));
                text += "\n" + String.format(getString(R.string.notif_msg_code), pin);
            }
        }
        else {
            if (TextUtils.isEmpty(name)) {
                text = getString(R.string.notif_msg_zz_active_text_no_name);
            }
            else {            
                text = String.format(getString(R.string.notif_msg_zz_active_text), name);
            }
            builder.setContentText(text);
        }
        
        Notification n;        
        // Below API 16 the notification has no priority, no leave button and no expanded text, so
        // the PIN line is not shown there.
        if (Build.VERSION.SDK_INT >= 16) {
            // Notification and BigTextStyle.bigText() requires Android 4.1+ (16)
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.addAction(R.drawable.content_remove, 
                    getString(R.string.notif_button_leave_zz), 
                    getZzLeavePendingIntent());
            n = new NotificationCompat.BigTextStyle(builder).bigText(text).build();
        }
        else {
            n = builder.build();
        }
        
        return n;
    }

    private void scheduleZzStatusUpdate(long expireInMs) {
        if (expireInMs > 0) {
            // The extra 100 ms makes the alarm fire after the invite window has ended, so the
            // refresh sees 0 ms left and builds the non-invite text.
            long triggerAtMillis = SystemClock.elapsedRealtime() + expireInMs + 100;
            PendingIntent pi = getZzUpdateStatusPendingIntent(false);
            getAlarmManager().set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, pi);
        }
    }
    
    private void cancelZzStatusUpdate() {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled. The match works because the action and request code 0 are the same
        // as in scheduleZzStatusUpdate.
        PendingIntent pi = getZzUpdateStatusPendingIntent(true);
        if (pi != null) {
            getAlarmManager().cancel(pi);
        }
    }

    private PendingIntent getZzUpdateStatusPendingIntent(boolean noCreate) {
        Intent intent = new Intent("com.motorola.zap.ACTION_ZZ_UPDATE");
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent, so scheduling again replaces the
        // earlier update alarm instead of adding a second one.
        return PendingIntent.getBroadcast(App.getContext(), 0, intent,
                                          noCreate ? 
                                                  PendingIntent.FLAG_NO_CREATE :
                                                      PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private PendingIntent getZzLeavePendingIntent() {
        Intent intent = new Intent("com.motorola.zap.ACTION_ZZ_LEAVE");
        return PendingIntent.getBroadcast(App.getContext(), 0, intent, 0);        
    }

    private PendingIntent getShowAppPendingIntent() {
        Intent i = new Intent(App.getContext(), DroidBlastLauncher.class);
        // These flags start the launcher in a new task or bring its existing task forward, and
        // clear any activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                   Intent.FLAG_ACTIVITY_CLEAR_TOP |
                   Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(App.getContext(), 0, i, 0);
    }


    /**
     * Uses wall-clock time because the last invite sent time is compared against it. Example:
     * invite sent at T with a 60000 ms timeout read from settings, and now is T+45000, gives
     * 15000.
     */
    public long getZzSharedInviteTimeToExpire() {
        long now = System.currentTimeMillis();
        
        long shared = ZzState.getInstance().getInfo().getLastInviteSentTime();
        
        long expires = shared + S.ZZ_SHARED_INVITE_TIMEOUT.read().longValue();

        // A sent time in the future, such as after the clock is set back, also counts as expired.
        if (now < shared || now > expires) {
            return 0;
        }
        
        return expires - now;
    }
}
