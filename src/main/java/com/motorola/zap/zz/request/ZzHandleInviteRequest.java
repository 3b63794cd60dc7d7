/*
 * Builds a join intent and an ignore intent keyed by the invite's uid, posts the notification,
 * then reports success with that uid in the extras. A locked invite opens PinInputActivity to get
 * the code, while an open one broadcasts the join action directly.
 */
package com.motorola.zap.zz.request;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.R;
import com.motorola.zap.dialogs.PinInputActivity;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.zz.ZzInvite;
import com.motorola.zap.zz.ui.ZzUiHandler;

/**
 * Offers a received Zap Zone invite to the user: a notification (tag "zz", id the invite's uid)
 * to join the zone, entering its code first when locked, or to ignore it.
 */
public class ZzHandleInviteRequest extends ZzRequest {
    private static final String TAG = "MOTGS-ZzHandleInviteReq";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    private final ZzInvite mInvite;

    public ZzHandleInviteRequest(ZzUiHandler uiHandler, ZzInvite invite) {
        super(App.getContext(), uiHandler, false);
        mInvite = invite;
    }

    @Override
    public int getWhat() {
        // Identifies this request's messages to its ZzUiHandler.
        return 5;
    }

    @Override
    public void run() {
        if (DBG) Log.d(TAG, "Zap Zone invite received - zzId: " + mInvite.zzId + " uid: " + mInvite.uid);

        Intent join;
        PendingIntent joinIntent;
        if (mInvite.locked) {
            join = new Intent(mContext, PinInputActivity.class);
            // Needed because the activity is started from a notification rather than from an
            // activity.
            join.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            join.putExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", mInvite.uid);
            // Using the uid as request code keeps one PendingIntent per invite. Intents that
            // differ only in extras would otherwise share one, and FLAG_UPDATE_CURRENT would point
            // an older notification at the newest invite.
            joinIntent = PendingIntent.getActivity(mContext, mInvite.uid, join, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            join = new Intent("com.motorola.zap.ACTION_ZZ_JOIN");
            join.putExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", mInvite.uid);
            joinIntent = PendingIntent.getBroadcast(mContext, mInvite.uid, join, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Intent ignore = new Intent("com.motorola.zap.ACTION_ZZ_IGNORE_INVITE");
        ignore.putExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", mInvite.uid);
        // Uses the same request code as the join broadcast, but its different action keeps the two
        // PendingIntents apart.
        PendingIntent ignoreIntent = PendingIntent.getBroadcast(mContext, mInvite.uid, ignore,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // base64ToBitmap gives null for an empty thumbnail, and an unnamed zone shows its owner
        // instead. Tapping the body joins, just like the Join button, and auto-cancel then
        // dismisses the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_zapzone)
                .setLargeIcon(MediaUtils.base64ToBitmap(mInvite.zzThumbnail))
                .setContentTitle(mContext.getString(R.string.zap_zone_found))
                .setTicker(mContext.getString(R.string.zap_zone_found))
                .setContentText(TextUtils.isEmpty(mInvite.zzName) ? mInvite.zzOwner : mInvite.zzName)
                .setContentIntent(joinIntent)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_zapzone, mContext.getString(R.string.zz_join), joinIntent)
                .addAction(R.drawable.content_remove, mContext.getString(R.string.notif_button_ignore_zz), ignoreIntent);
        if (mInvite.locked) {
            builder.setContentInfo(mContext.getString(R.string.notif_msg_zz_invite_locked_info));
        }

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag "zz" plus the uid is what cancelling this notification has to name.
        nm.notify("zz", mInvite.uid, builder.build());

        Bundle extras = new Bundle();
        extras.putInt("com.motorola.zap.EXTRA_ZZ_INVITE_UID", mInvite.uid);
        // The uid lets the handler refer to this invite later.
        sendOk(extras);
    }
}
