/*
 * Routes the app's broadcasts by comparing the action string against fixed names. When the feature
 * is off, it leaves any active zone and only turns shutdown and cancel actions into a service
 * shutdown. Otherwise it checks the last location on screen-on, hands media and UI actions to
 * MotoBlastService through startService, passes modality changes to ModalityHelper, drives
 * ZzHandler with a fresh UI handler per zone action, and cancels notifications on dismiss. Actions
 * matching none of these are ignored.
 */
package com.motorola.zap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.zap.util.LogUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ui.ZzCreateUiHandler;
import com.motorola.zap.zz.ui.ZzIgnoreUiHandler;
import com.motorola.zap.zz.ui.ZzJoinUiHandler;
import com.motorola.zap.zz.ui.ZzLeaveUiHandler;
import com.motorola.zap.zz.ui.ZzShareInviteUiHandler;
import com.motorola.zap.zz.ui.ZzSyncStateUiHandler;
import com.motorola.zap.zz.ui.ZzUpdateUiHandler;

public class MotoBlastActionsReceiver extends BroadcastReceiver {

    private static final String TAG = "MOTGS-BlastActionsRcvr";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (DBG) {
            Log.d(TAG, "Got " + action);
        }

        // With the feature disabled, every action ends in this block, so none of the branches
        // below run.
        if (!S.FEATURE_ENABLED.read()) {
            if (DBG) {
                Log.d(TAG, "Feature is disabled");
            }

            if (ZzHandler.getInstance().isZoneActive()) {
                ZzHandler.getInstance().leaveZone(new ZzLeaveUiHandler(), false);
            }

            // Cancel actions are not forwarded as themselves here; each becomes a plain
            // ACTION_SHUT_DOWN intent, which startService copies with no extras.
            if (action.equals("com.motorola.zap.ACTION_SHUT_DOWN") ||
                    action.equals("com.motorola.gs.ACTION_CANCEL_UPLOAD") ||
                    action.equals("com.motorola.gs.ACTION_CANCEL_DOWNLOAD")) {
                startService(context, new Intent("com.motorola.zap.ACTION_SHUT_DOWN"));
            }

            return;
        }

        if (action.equals("com.motorola.internal.intent.action.GS_SCREEN_ON")) {
            // request a location update on screen on if the last known fix is missing or inaccurate

            BlastLocationProvider.LocationResult lastLoc = BlastLocationProvider.getBestLastKnownLocation(context,
                    3 * 60 * 1000L);
            // The || stops before reading location when no fix satisfied the lookup. A fix with
            // accuracy 150 m counts as missing and triggers an update; 80 m does not.
            boolean noLocation = (!lastLoc.hasSatisfiedLocation() || lastLoc.location.getAccuracy() > 100F); // 100m
            if (noLocation) {
                // Request a new location update
                BlastLocationProvider.getInstance().requestUpdates(S.USE_GPS_ON_SCREEN_ON.read(), true);
            }
        } else if (action.equals("com.motorola.gs.ACTION_VIEW_MEDIA") ||
                action.equals("com.motorola.internal.intent.action.GS_SWIPE_UP") ||
                action.equals("com.motorola.internal.intent.action.GS_SWIPE_DOWN") ||
                action.equals("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED") ||
                action.equals("com.motorola.gs.ACTION_DELETE_MEDIA") ||
                action.equals("com.motorola.gs.ACTION_CANCEL_UPLOAD") ||
                action.equals("com.motorola.gs.ACTION_CANCEL_DOWNLOAD") ||
                action.equals("com.motorola.gs.ACTION_REPORT_ABUSE") ||
                action.equals("com.motorola.gs.ACTION_LAUNCH_MOTOCARE") ||
                action.equals("com.motorola.gs.ACTION_PIN_INPUT") ||
                action.equals("com.motorola.zap.ACTION_ZZ_DO_POLL")) {

            // The received intent is forwarded with its action and all of its extras.
            startService(context, intent);
        } else if (action.equals("com.motorola.internal.intent.action.GS_MODALITY_CHANGE")) {
            ModalityHelper.getInstance().handleModalityUpdate(intent);
        } else if (action.equals("com.motorola.zap.ACTION_ZZ_SYNC_STATE")) {
            ZzHandler.getInstance().syncZoneState(new ZzSyncStateUiHandler());
        } else if (action.equals("com.motorola.zap.ACTION_ZZ_UPDATE")) {
            ZzHandler.getInstance().updateZoneState(new ZzUpdateUiHandler());
        } else if (action.equals("com.motorola.zap.ACTION_ZZ_CREATE")) {
            String name = intent.getStringExtra("com.motorola.zap.EXTRA_ZZ_NAME");
            String pin = intent.getStringExtra("com.motorola.zap.EXTRA_ZZ_PIN");
            String imgPath = intent.getStringExtra("com.motorola.zap.EXTRA_ZZ_IMAGE_PATH");

            ZzHandler.getInstance().createZone(new ZzCreateUiHandler(), name, pin, imgPath);
        } else if (action.equals("com.motorola.zap.ACTION_ZZ_LEAVE")) {
            ZzHandler.getInstance().leaveZone(new ZzLeaveUiHandler(), false);
        } else if (action.equals("com.motorola.zap.ACTION_ZZ_SHARE_INVITE")) {
            ZzHandler.getInstance().shareZoneInvite(new ZzShareInviteUiHandler());
        } else if (action.equals("com.motorola.zap.ACTION_ZZ_JOIN")) {
            // A rejoin names the zone by owner and id; otherwise the invite uid, -1 when absent,
            // and the PIN are passed on.
            boolean rejoin = intent.getBooleanExtra("com.motorola.zap.EXTRA_ZZ_REJOIN", false);
            if (rejoin) {
                String owner = intent.getStringExtra("com.motorola.zap.EXTRA_ZZ_OWNER");
                String zzId = intent.getStringExtra("com.motorola.zap.EXTRA_ZZ_ID");

                ZzHandler.getInstance().rejoinZone(new ZzJoinUiHandler(), owner, zzId);
            } else {
                int uid = intent.getIntExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", -1);
                String pin = intent.getStringExtra("com.motorola.zap.EXTRA_ZZ_PIN");

                ZzHandler.getInstance().joinZone(new ZzJoinUiHandler(uid), uid, pin);
            }
        } else if (action.equals("com.motorola.zap.ACTION_ZZ_IGNORE_INVITE") ||
                action.equals("com.motorola.zap.ACTION_ZZ_CANCEL_INVITE")) {
            // Ignoring an invite and canceling one take the same path.
            int uid = intent.getIntExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", -1);

            ZzHandler.getInstance().ignoreZoneInvite(new ZzIgnoreUiHandler(uid), uid);
        } else if (action.equals("com.motorola.gs.ACTION_DISMISS_NOTIFICATION")) {
            // When the extra is missing, -1 is passed to cancelNotification.
            int notifId = intent.getIntExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", -1);

            NotificationsHandler.getInstance().cancelNotification(notifId);
        }
    }

    /**
     * Rebuilds the intent as an explicit one aimed at MotoBlastService, copying the action and
     * extras, so only that service receives it.
     */
    private void startService(Context context, Intent intent) {
        Intent intentService = new Intent(context, MotoBlastService.class);
        intentService.setAction(intent.getAction());
        intentService.putExtras(intent);

        context.startService(intentService);
    }
}
