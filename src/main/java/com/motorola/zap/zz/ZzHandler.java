/*
 * Turns each public call into a ZzRequest and passes it through execute(). A request whose
 * checkPreconditions() returns non-zero is answered at once on its handler and never queued.
 * Otherwise onEnqueue() runs on the caller's thread and the request goes onto mQueue. State
 * queries and stats go straight to ZzState without queuing, and retry() puts a request back on the
 * same queue, skipping both the check and onEnqueue().
 */
package com.motorola.zap.zz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.zap.util.LogUtils;
import com.motorola.zap.zz.request.ZzCreateRequest;
import com.motorola.zap.zz.request.ZzExpiredRequest;
import com.motorola.zap.zz.request.ZzHandleInviteRequest;
import com.motorola.zap.zz.request.ZzIgnoreInviteRequest;
import com.motorola.zap.zz.request.ZzJoinRequest;
import com.motorola.zap.zz.request.ZzLeaveRequest;
import com.motorola.zap.zz.request.ZzRequest;
import com.motorola.zap.zz.request.ZzShareInviteRequest;
import com.motorola.zap.zz.request.ZzSyncStateRequest;
import com.motorola.zap.zz.request.ZzUpdateRequest;
import com.motorola.zap.zz.ui.ZzUiHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of every Zap Zone operation. Requests are checked, then run one at a time,
 * in the order they were queued, on a background thread; their results reach their
 * ZzUiHandler on the main thread.
 */
public class ZzHandler {
    private static final String TAG = "MOTGS-ZzHandler";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    private static ZzHandler sInstance = null;

    /**
     * One worker thread, so a request never starts before the one queued ahead of it has finished.
     */
    private final ExecutorService mQueue = Executors.newSingleThreadExecutor();

    private ZzHandler() {
    }

    /**
     * Created on first use; every caller shares the same queue.
     */
    public static synchronized ZzHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ZzHandler();
        }
        return sInstance;
    }

    public boolean isZoneActive() {
        return ZzState.getInstance().isActive();
    }

    public boolean isLeavingZone() {
        return ZzState.getInstance().isLeaving();
    }

    public ZzState.ZzInfo getZoneInfo() {
        return ZzState.getInstance().getInfo();
    }

    public void incrementStatsCount(ZzState.ZzStats stat, int cnt, String zzOwner, String zzId) {
        ZzState.getInstance().incrementStatsCount(stat, cnt, zzOwner, zzId);
    }

    public void updateZoneState(ZzUiHandler handler) {
        execute(new ZzUpdateRequest(handler));
    }

    public void syncZoneState(ZzUiHandler handler) {
        execute(new ZzSyncStateRequest(handler));
    }

    public void createZone(ZzUiHandler handler, String name, String pin, String imagePath) {
        execute(new ZzCreateRequest(handler, name, pin, imagePath));
    }

    public void shareZoneInvite(ZzUiHandler handler) {
        execute(new ZzShareInviteRequest(handler));
    }

    /**
     * Joins by invite uid, the id that the invite notification's intents carry.
     */
    public void joinZone(ZzUiHandler handler, int zzInviteUid, String pin) {
        execute(new ZzJoinRequest(handler, zzInviteUid, pin));
    }

    /**
     * Joins by owner and zone id instead of by invite uid.
     */
    public void rejoinZone(ZzUiHandler handler, String zzOwner, String zzId) {
        execute(new ZzJoinRequest(handler, zzOwner, zzId));
    }

    /**
     * ZzLeaveTracker calls this with onlyIfPending true when the data connection comes back.
     */
    public void leaveZone(ZzUiHandler handler, boolean onlyIfPending) {
        execute(new ZzLeaveRequest(handler, onlyIfPending));
    }

    public void leaveZone(ZzUiHandler handler, String zzOwner, String zzId) {
        execute(new ZzLeaveRequest(handler, zzOwner, zzId));
    }

    public void handleZoneExpired(ZzUiHandler handler) {
        execute(new ZzExpiredRequest(handler));
    }

    public void handleZoneInvite(ZzUiHandler handler, String from, String zzId, String zzName,
            String thumbnail, boolean locked) {
        ZzInvite invite = new ZzInvite(from, zzId, zzName, thumbnail, locked);
        // Stored at once, so that the next replies from the server see it as pending
        ZzInviteStore.add(invite);
        execute(new ZzHandleInviteRequest(handler, invite));
    }

    public void ignoreZoneInvite(ZzUiHandler handler, int zzInviteUid) {
        execute(new ZzIgnoreInviteRequest(handler));
    }

    /** Queues a request again, behind the ones already queued, without its start message. */
    public void retry(ZzRequest request) {
        if (DBG) Log.d(TAG, "Retrying request " + request.getWhat());
        // Goes straight to the queue, so a precondition that no longer holds is not checked again.
        mQueue.execute(request);
    }

    private void execute(ZzRequest request) {
        // Zero means the request may run; any other value is the error code passed to the handler.
        int error = request.checkPreconditions();
        if (error != 0) {
            if (DBG) Log.d(TAG, "Precondition failed for request " + request.getWhat() + ": " + error);
            Bundle extras = new Bundle();
            Intent retryIntent = request.getRetryIntent();
            // The retry intent is added only when the request supplies one.
            if (retryIntent != null) {
                extras.putParcelable("com.motorola.zap.zz.KEY_RETRY_INTENT", retryIntent);
            }
            // The failure is posted with the request's what code and the error, and the request
            // never reaches the queue.
            ZzUiHandler.sendMessage(request.getHandler(), request.getWhat(), 1, error, extras);
            return;
        }
        // Runs on the caller's thread before queueing, so it happens in call order even while
        // earlier requests are still running.
        request.onEnqueue();
        mQueue.execute(request);
    }
}
