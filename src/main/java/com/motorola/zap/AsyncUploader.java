/*
 * Runs one media share's upload in the background and reflects the result in notifications,
 * transfer state, broadcasts and check-in logging. start posts an AsyncTask to the main looper
 * once per instance. The task checks the account and the cancel flag, uploads through
 * ConnectivityUtils, and then removes the transaction from the shared photo or video in-progress
 * map. During the upload the transfer code calls back through the listener methods, which update
 * the shared BlastTransaction and raise the "estimate too long" and "taking too long" dialogs.
 * After a successful upload the server is told the upload is done, and its reply sets how long the
 * sent notification stays.
 */
package com.motorola.zap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;

import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single BlastTransaction and writes its results (status, error, progress,
 * transfer times) directly into that object.
 */
public class AsyncUploader implements ConnectivityUtils.MediaTransferProgressListener {

    private static final String TAG = "MOTGS-AsyncUploader";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * Passed unchanged to ConnectivityUtils.uploadMediaToServer as its progress-update interval.
     */
    private static final long UPDATE_PROGESS_INTERVAL = 500;

    private boolean mIsStarted = false;
    private Context mContext = null;
    private BlastTransaction mBlast = null;
    private NotificationsHandler mNotifHandler = null;
    /**
     * Set once the estimate dialog has been shown, and never cleared. onProgressUpdate checks it
     * before it shows the taking-too-long dialog.
     */
    boolean mTransferEstimateTooLongWarningDisplayed = false;
    /**
     * Wall-clock deadline in ms, set as the callback time plus the estimate. For example, an
     * estimate of 300000 ms received at 1000000 gives 1300000.
     */
    private long mShowTransferTakingTooLongDialogTime = 0;
    private boolean mTransferTakingTooLongWarningDisplayed = false;
    /**
     * Maps are owned by the caller and keyed by transaction uid. They are assigned in start and
     * changed from the task's background thread when an upload finishes.
     */
    private Map<Long, BlastTransaction> mVideoUploadsInProgress = null;
    private Map<Long, BlastTransaction> mPhotoUploadsInProgress = null;


    public AsyncUploader(Context context, BlastTransaction blast) {
        mContext = context;
        mBlast = blast;
        mNotifHandler = NotificationsHandler.getInstance();
    }

    public void start(Map<Long, BlastTransaction> photoUploadsInProgress,
            Map<Long, BlastTransaction> videoUploadsInProgress) {
        // The synchronized check-and-set lets only the first call to start proceed. Later calls
        // return before they touch the maps or post a task.
        synchronized (this) {
            if (mIsStarted) {
                return;
            }
            mIsStarted = true;
        }
        mPhotoUploadsInProgress = photoUploadsInProgress;
        mVideoUploadsInProgress = videoUploadsInProgress;
        // Posting to the main looper means the AsyncTask is created and executed on the UI thread,
        // as the platform requires, whatever thread calls start.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AsyncUploaderTask task = new AsyncUploaderTask();
                if (MediaUtils.isVideo(mBlast.mediaMimeType)) {
                    // allow multiple videos to upload at the same time
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Plain execute() uses AsyncTask's default serial executor, so photo uploads
                    // run one after another.
                    task.execute();
                }
            }
        });
    }

    /**
     * Called on the task's worker thread and blocks for the whole transfer. The cancel flag is
     * checked before the success result, so a transfer the user canceled is recorded as CANCELED
     * even if the upload call returned true.
     */
    private void uploadMediaToServer() {
        mBlast.xferStartTime = System.currentTimeMillis();
        // Passing this as the listener routes progress and estimate callbacks into the methods
        // below. The xferStartTime set just above is what onProgressUpdate uses to work out
        // elapsed minutes.
        boolean success = ConnectivityUtils.uploadMediaToServer(mBlast, mBlast.xferStartTime,
                true, mPhotoUploadsInProgress, UPDATE_PROGESS_INTERVAL, false, this, mContext, true);
        mBlast.xferStopTime = System.currentTimeMillis();

        if (mBlast.isCanceled) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Share was canceled by user");
            }
            mBlast.status = BlastConstants.TransferStatus.CANCELED;
            if (AppConfig.supportsFullFeature()) {
                TransferState.getInstance().removeSending(mContext, 0);
            }
        } else if (success) {
            mBlast.status = BlastConstants.TransferStatus.SUCCESS;
            mNotifHandler.showMediaSentNotification(mBlast);
            Bundle data = new Bundle();
            data.putString("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE", mBlast.mediaMimeType);
            data.putInt("com.motorola.gs.EXTRA_NOTIFICATION_ID", mBlast.notifId);
            InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_SEND_END, data);
            // A value of zero or less from the server (including the -1 failure value) falls back
            // to the media's own expiry. If that has also passed, 5000 ms is used. For example, an
            // expiry 10000 ms in the past gives -10000, which becomes 5000.
            long remainingTime = notifyUploadCompleted();
            if (remainingTime <= 0) {
                remainingTime = mBlast.mediaExpireTime - System.currentTimeMillis();
            }
            if (remainingTime < 0) {
                // just ensure this is a positive value
                remainingTime = 5000;
            }
            if (DBG) {
                Log.d(TAG, "Scheduling to cancel noitification in " + (remainingTime / 1000) + " secs");
            }
            // The notification and the full-feature sending state are both cleared after the same
            // delay.
            mNotifHandler.cancelNotification(mBlast.notifId, remainingTime);
            if (AppConfig.supportsFullFeature()) {
                TransferState.getInstance().removeSending(mContext, remainingTime);
            }
        } else {
            mBlast.status = BlastConstants.TransferStatus.FAIL;
            // The error is filled in only when the upload code left it UNKNOWN, so a more specific
            // error set during the transfer is kept.
            if (mBlast.errorType == BlastConstants.BlastErrorType.UNKNOWN) {
                // we don't know the error type
                mBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
                mBlast.error = BlastConstants.BlastError.UPLOAD_FAILED;
            }
            mNotifHandler.showErrorSendingMediaNotification(mBlast);
            // Cancel broadcast with userVisible false, unlike the dialog-driven cancels, which
            // pass true.
            mContext.sendBroadcast(getCancelUploadIntent(false));
            if (AppConfig.supportsFullFeature()) {
                TransferState.getInstance().removeSending(mContext, 0);
            }
        }
        // Reached on all three outcomes, so every upload attempt that gets this far is logged.
        CheckinManager.getInstance().logZapEvent(mBlast);
    }

    /**
     * Posts an upload-done request and returns the server's "time" value. It returns -1 when
     * building the JSON fails, the response is null or not valid JSON, status is not "OK", "time"
     * is missing, or the host is unknown or the connection fails.
     */
    private long notifyUploadCompleted() {
        if (DBG) {
            Log.d(TAG, "Notifying Server that Upload is Done ...");
        }

        long remainingTime = -1;
        String imei = ConnectivityUtils.getImei(mContext);
        JSONObject postData = new JSONObject();
        try {
            postData.put("from", mBlast.userAccount);
            postData.put("shareId", mBlast.shareId);
            // The version code is sent as a string, not a number.
            postData.put("version", "" + AppConfig.getVersionCode());
            postData.put(S.IMEI.name, imei);
            if (DBG) {
                Log.d(TAG, "Upload Done Request:");
                LogUtils.dump(TAG, postData);
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error notifying upload done to server. " + e.toString());
            }
            return remainingTime;
        }

        try {
            String response = ConnectivityUtils.sendPostRequest(UrlHelper.getNotifyUploadDone(),
                    postData.toString(), mBlast.userToken, mBlast.userId, true);
            if (response != null) {
                try {
                    JSONObject jsonResp = new JSONObject(response);
                    // dump json response content
                    if (DBG) {
                        Log.d(TAG, "Upload Done Response:");
                        LogUtils.dump(TAG, jsonResp);
                    }
                    if (jsonResp.has("status") && jsonResp.getString("status").equals("OK") &&
                            jsonResp.has("time")) {
                        // The caller uses this value as a delay in milliseconds for cancelling the
                        // notification.
                        remainingTime = Long.parseLong(jsonResp.getString("time"));
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Remaining avail time from server: " + remainingTime);
                        }
                    }
                } catch (JSONException e) {
                    // invalid json response from server
                }
            } else {
                // server returned null response
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Server response is null");
                }
            }
        } catch (UnknownHostException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - " + e.toString());
            }
        } catch (ConnectivityUtils.ConnectionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - " + e.toString() +
                        " - Status code: " + e.getStatusCode());
            }
        }

        return remainingTime;
    }

    @Override
    public void onProgressUpdate(int progressPct, long estimateRemainingTimeInMs, int bytesTransferred) {
        // Returning early while canceling stops a late progress callback from re-showing the
        // sending notification.
        if (mBlast.isCanceled) {
            // do not update progress, user is canceling
            return;
        }
        mBlast.progressPct = progressPct;
        mNotifHandler.showSendingMediaNotification(mBlast, true);
        long currentTime = System.currentTimeMillis();
        // Shows the dialog only when the estimate dialog has already appeared, this dialog has
        // not, the deadline has passed, and progress is below 90. For example, with a deadline of
        // 1300000, a call at 1400000 with 60% shows it once, but the same call with 95% does not.
        if (mTransferEstimateTooLongWarningDisplayed && !mTransferTakingTooLongWarningDisplayed
                && currentTime > mShowTransferTakingTooLongDialogTime && progressPct < 90) {
            // currentTime is later than estimated transfer end time and take too long warning has
            // not been displayed.
            // Note that we don't show taking too long if received progress is >= 90% since it is
            // deemed transfer will complete in short period
            int elapsedTransferTime = (int)((currentTime - mBlast.xferStartTime) / 60000);
            mNotifHandler.showSendTakingTooLongActionDialog(getCancelUploadIntent(true), elapsedTransferTime);
            mTransferTakingTooLongWarningDisplayed = true;
        }
        // Runs on every 100% update after the taking-too-long dialog was shown, so the dismiss may
        // be requested more than once.
        if (progressPct == 100 && mTransferTakingTooLongWarningDisplayed) {
            // user has been prompted, cancel prompt
            mNotifHandler.dismissUserActionDialogs();
        }
    }

    @Override
    public void onEstimateLongerThanLimit(long estimateRemainingTimeInMs) {
        // Shown at most once per instance, however often the callback fires. The minutes truncate,
        // so 119999 ms is shown as 1.
        if (!mTransferEstimateTooLongWarningDisplayed) {
            mNotifHandler.showSendEstimateTooLongActionDialog(getCancelUploadIntent(true),
                    (int)(estimateRemainingTimeInMs / 60000), mBlast.mediaMimeType);
            if (DBG) {
                Log.d(TAG, "Showing too long estimate sharing dialog for shareId: " +
                        mBlast.shareId);
            }
            // get current time and add remaining time, this is when we will consider transfer
            // took too long
            mShowTransferTakingTooLongDialogTime = System.currentTimeMillis() + estimateRemainingTimeInMs;
            mTransferEstimateTooLongWarningDisplayed = true;
        }
    }

    @Override
    public void onCancelTransferTakingTooLongNotReady() {
        // not used
    }

    @Override
    public void onCancelTransferTakingTooLongNetwork() {
        mNotifHandler.showCancelUploadTakingTooLongDialog();
    }

    @Override
    public void onTakingTooLongNotReady() {
        // not used
    }

    @Override
    public void onSenderCancelled() {
        // not used
    }

    /**
     * Builds the cancel broadcast that identifies this transfer by uid, share id and notification
     * id. userVisible is true when the intent is handed to a dialog and false for the failure
     * broadcast.
     */
    private Intent getCancelUploadIntent(boolean userVisible) {
        Intent i = new Intent("com.motorola.gs.ACTION_CANCEL_UPLOAD");
        i.putExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", mBlast.uid);
        i.putExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID", mBlast.shareId);
        i.putExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", mBlast.notifId);
        i.putExtra("com.motorola.gs.EXTRA_CANCEL_USER_VISIBLE", userVisible);
        return i;
    }

    @SuppressWarnings("unused")
    private Intent getShowMediaIntent() {
        Intent i = new Intent("com.motorola.gs.ACTION_VIEW_MEDIA");
        i.putExtra("com.motorola.gs.EXTRA_MEDIA_PATH", mBlast.mediaPath);
        i.putExtra("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE", mBlast.mediaMimeType);
        i.putExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", mBlast.notifId);
        return i;
    }

    /**
     * Holds the upload's whole lifecycle on a worker thread. Which executor runs it is decided in
     * start.
     */
    private class AsyncUploaderTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            if (DBG) {
                Log.d(TAG, "Executing Async Uploader");
            }
            if (DBG) {
                Log.d(TAG, "---------------------");
                Log.d(TAG, "AsyncUploaderTask:");
                Log.d(TAG, "  - uid: " + mBlast.uid);
                Log.d(TAG, "  - userAccount: " + LogUtils.obfuscate(mBlast.userAccount));
                Log.d(TAG, "  - userToken length: " + (mBlast.userToken != null ? mBlast.userToken.length() : 0));
                Log.d(TAG, "  - userId length: " + (mBlast.userId != null ? mBlast.userId.length(): 0));
                Log.d(TAG, "  - mediaPath: " + mBlast.mediaPath);
                if (mBlast.mediaTmpPath != null) {
                    Log.d(TAG, "  - mediaTmpPath: " + mBlast.mediaTmpPath);
                }
                Log.d(TAG, "  - mimeType: " + mBlast.mediaMimeType);
                Log.d(TAG, "  - shareId: " + mBlast.shareId);
                Log.d(TAG, "  - uploadUrl: " + mBlast.mediaUrl);
                Log.d(TAG, "  - expireTime: " + mBlast.mediaExpireTime);
                Log.d(TAG, "  - pin length: " + (mBlast.pin != null ? mBlast.pin.length() : 0));
                Log.d(TAG, "  - notifId: " + mBlast.notifId);
                if (mBlast.isInZone) {
                    Log.d(TAG, "  - zzOwner: " + LogUtils.obfuscate(mBlast.zzOwner));
                    Log.d(TAG, "  - zzid: " + mBlast.zzId);
                }
                Log.d(TAG, "---------------------");
            }

            // A missing account is checked before the cancel flag. This path fails without a
            // check-in log, while the cancel path logs one.
            if (mBlast.userAccount == null) {
                // no signed account
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - User account not set");
                }
                mBlast.status = BlastConstants.TransferStatus.FAIL;
                mNotifHandler.cancelNotification(mBlast.notifId);
                // Each of the three branches removes the uid from its in-progress map, so a
                // finished, failed or canceled transaction does not stay listed.
                removeFromUploadsInProgressMap();
            } else if (mBlast.isCanceled) {
                // share was canceled
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Do not upload, share was canceled - shareId: " + mBlast.shareId);
                }
                mBlast.status = BlastConstants.TransferStatus.CANCELED;
                mNotifHandler.cancelNotification(mBlast.notifId);
                removeFromUploadsInProgressMap();
                CheckinManager.getInstance().logZapEvent(mBlast);
            } else {
                // signed account exists, upload data
                mNotifHandler.showSendingMediaNotification(mBlast, true);
                if (AppConfig.supportsFullFeature()) {
                    TransferState.getInstance().addSending(mContext);
                }
                uploadMediaToServer();
                removeFromUploadsInProgressMap();
            }
            return null;
        }

        /**
         * Picks the map with the same MIME-type test start uses to choose the executor. Dialogs
         * are dismissed only when both maps are empty, so a dialog shown for another upload stays
         * while that upload is still running.
         */
        private void removeFromUploadsInProgressMap() {
            if (MediaUtils.isVideo(mBlast.mediaMimeType)) {
                if (DBG) {
                    Log.d(TAG, "Removing video from uploads in progress map (uid: " +
                            mBlast.uid + ")");
                }
                // The long uid is autoboxed to a Long, matching the map's key type.
                mVideoUploadsInProgress.remove(mBlast.uid);
                if (DBG) {
                    Log.d(TAG, "Video uploads in progress now: " + mVideoUploadsInProgress.size());
                }
            } else /*photo*/ {
                if (DBG) {
                    Log.d(TAG, "Removing photo from uploads in progress map (uid: " + mBlast.uid +
                            ")");
                }
                mPhotoUploadsInProgress.remove(mBlast.uid);
                if (DBG) {
                    Log.d(TAG, "Photo uploads in progress now: " +
                            mPhotoUploadsInProgress.size());
                }
            }
            if (mVideoUploadsInProgress.size() == 0 && mPhotoUploadsInProgress.size() == 0) {
                // no uploads in progress, dismiss any pending user visible dialogs
                mNotifHandler.dismissUserActionDialogs();
            }
        }
    }
}
