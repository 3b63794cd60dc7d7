/*
 * Runs incoming media downloads in the background and keeps notifications, dialogs and shared
 * bookkeeping in step with each one. addItemToDownload stamps a transaction, records it in the
 * in-progress map under its uid, posts a start event and queues a DownloadItemTask. The task waits
 * for one of MAX_PARALLEL_DOWNLOADS slots and downloads through ConnectivityUtils, while its
 * progress callbacks drive notifications and timeout dialogs. It then reports to
 * handleDownloadCompleted, which sets the final status, clears map entries and posts the end
 * event. The two maps come from the caller through the setters, and the in-progress map must be
 * set before the first download is added.
 */
package com.motorola.zap;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultipleDownloadsManager {

    private static final String TAG = "MOTGS-MultDownloadMngr";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;
    
    private static final int MAX_PARALLEL_DOWNLOADS = 4;
    /**
     * Also used as the sleep between a waiting task's checks for a free slot, and as the progress
     * interval handed to the downloader.
     */
    private static final long UPDATE_PROGESS_INTERVAL = 500;  // milliseconds
    
    /**
     * Fixed pool of five threads (core and maximum are equal, so the zero keep-alive never shrinks
     * it) over an unbounded queue. At most five tasks run at once, one more than the slot gate
     * admits, so at most one worker sits polling for a slot while further tasks wait in the queue.
     */
    private final ThreadPoolExecutor mExecutor =
            new ThreadPoolExecutor(MAX_PARALLEL_DOWNLOADS + 1,
                                   MAX_PARALLEL_DOWNLOADS + 1,
                                   0, TimeUnit.MILLISECONDS,
                                   new LinkedBlockingQueue<Runnable>());
    
    /**
     * Routes each task's completion back to this manager; it is called on the worker thread that
     * ran the download.
     */
    private final DownloadItemTaskListener mDownloadListener = new DownloadItemTaskListener() {
        @Override
        public void onDownloadCompleted(BlastTransaction thisBlast) {
            handleDownloadCompleted(thisBlast);
        }
    };
    
    private Context mContext = null;
    private NotificationsHandler mNotifHandler = null;
    /**
     * Cancel intents cached per transaction uid, so every dialog for one transfer gets the same
     * Intent object; entries are dropped when the transfer completes.
     */
    private Map<Long, Intent> mCancelDownloadIntentMap = null;
    private Map<Long, BlastTransaction> mMediaDownloadsInProgress = null;
    private Map<String, Long> mRecentlyDownloaded = null;
    /**
     * Number of tasks past the slot gate; read and changed only while holding this manager's
     * monitor.
     */
    private int mNumFilesCurrentlyBeingDownloaded = 0;
    
    public MultipleDownloadsManager(Context context) {
        mContext = context;
        mNotifHandler = NotificationsHandler.getInstance();
        mCancelDownloadIntentMap = new Hashtable<Long, Intent>();
    }

    public void setDownloadsInProgressMap(Map<Long, BlastTransaction> downloadsInProgressMap) {
        mMediaDownloadsInProgress = downloadsInProgressMap;
    }
    
    public void setRecentlyDownloadedMap(Map<String, Long> recentlyDownloadedMap) {
        mRecentlyDownloaded = recentlyDownloadedMap;
    }
    
    public void addItemToDownload(BlastTransaction thisBlast) {
        // With the feature off nothing is recorded or queued, so no notification or completion
        // handling follows for this item.
        if(!S.FEATURE_ENABLED.read().booleanValue()) {
            if(DBG) {
                Log.d(TAG, "Feature is disabled, ignore download");
            }
            return;
        }
        thisBlast.taskStartTime = System.currentTimeMillis();
        thisBlast.notifId = mNotifHandler.getNextNotificationId();
        if(DBG) Log.d(TAG, "Adding item to downloads in progress (uid: " + thisBlast.uid + ")");
        // Dereferenced without a null check, so setDownloadsInProgressMap must have been called
        // first; a second item with the same uid replaces the first entry.
        mMediaDownloadsInProgress.put(thisBlast.uid, thisBlast);

        // send report to In-App Notification Center
        Bundle bundle = new Bundle();
        bundle.putString("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE", thisBlast.mediaMimeType);
        bundle.putLong("com.motorola.gs.EXTRA_REPORT_TIMESTAMP", System.currentTimeMillis());
        bundle.putInt("com.motorola.gs.EXTRA_NOTIFICATION_ID", thisBlast.notifId);
        InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_RECEIVE_START, bundle);
        
        // Taken under the manager monitor, like the progress updates and the received
        // notification, so these notification calls from the caller thread and the worker threads
        // do not interleave.
        synchronized (this) {
            mNotifHandler.showReceivingMediaNotification(thisBlast, -1);
        }
        DownloadItemTask task = new DownloadItemTask(thisBlast, mDownloadListener);
        // The task may sit in the executor queue and then poll for a slot, so taskStartTime above
        // includes that wait, while xferStartTime is stamped only when the download begins.
        mExecutor.execute(task);
        // increment number of files being received
        if(AppConfig.supportsFullFeature()) {
            TransferState.getInstance().addReceiving(mContext);
        }
    }
    
    private void handleDownloadCompleted(BlastTransaction thisBlast) {
        if(DBG) Log.d(TAG, "-- handleDownloadCompleted --");
        
        // Below API level 16 the cancel dialog is dismissed by broadcast, whatever the outcome.
        if(Build.VERSION.SDK_INT < 16) {
            Intent i = getICSCancelDownloadDialogIntent(thisBlast);
            mContext.sendBroadcast(i);
        }
        
        // cleanup and clear notification
        if(thisBlast.mediaPath != null) { // media was stored
            // A stored media path is the only sign of success; a null path counts as a cancel when
            // isCanceled is set and as a failure otherwise.
            thisBlast.status = BlastConstants.TransferStatus.SUCCESS;
            if(!thisBlast.isAuto) {
                mNotifHandler.showToastMessage(mContext.getString(R.string.toast_msg_saved_to_gallery),
                                               MediaUtils.getReceiveToastIconId(), true, false);
            }
            
            synchronized (this) {
                mNotifHandler.showMediaReceivedNotification(thisBlast);
            }
        } else {
            if(thisBlast.isCanceled) {
                thisBlast.status = BlastConstants.TransferStatus.CANCELED;
            } else {
                thisBlast.status = BlastConstants.TransferStatus.FAIL;
                // Errors the downloader left unclassified are reported as a client-side download
                // failure.
                if(thisBlast.errorType == BlastConstants.BlastErrorType.UNKNOWN) {
                    thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
                    thisBlast.error = BlastConstants.BlastError.DOWNLOAD_FAILED;
                }
                mNotifHandler.showErrorReceivingMediaNotification(thisBlast);
                if(mRecentlyDownloaded != null) {
                    // Key is sender plus share id, e.g. from "abc" and shareId "42" give "abc42";
                    // only failed downloads remove their entry here.
                    String downloadId = thisBlast.from + thisBlast.shareId;
                    mRecentlyDownloaded.remove(downloadId);
                }
            }            
        }
        
        if(DBG) Log.d(TAG, "Removing item from downloads in progress (uid: " + thisBlast.uid + ")");
        // Removed only after the status is set and before the emptiness check below, which counts
        // every entry in the map passed to the setter.
        mMediaDownloadsInProgress.remove(thisBlast.uid);

     // send report to In-App Notification Center
        Bundle bundle = new Bundle();
        bundle.putString("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE", thisBlast.mediaMimeType);
        bundle.putInt("com.motorola.gs.EXTRA_NOTIFICATION_ID", thisBlast.notifId);
        InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_RECEIVE_END, bundle);

        // Without this the cache would keep one intent per finished transfer.
        mCancelDownloadIntentMap.remove(thisBlast.uid);

        // Dialogs are dismissed only when no download remains in progress, so a dialog raised for
        // another live transfer stays up.
        if(mMediaDownloadsInProgress.size() == 0) {
            mNotifHandler.dismissUserActionDialogs();
        }
        if(AppConfig.supportsFullFeature()) {
            TransferState.getInstance().removeReceiving(mContext);
        }
        CheckinManager.getInstance().logZapEvent(thisBlast);
    }
    
    /**
     * The counter helpers lock the same monitor that run() holds while checking and incrementing.
     */
    private synchronized void incrNumFilesBeingDownloaded() {
        mNumFilesCurrentlyBeingDownloaded++;
        if(DBG) Log.d(TAG, "Number files currently being downloaded: " + mNumFilesCurrentlyBeingDownloaded);
    }
    
    private synchronized void decrNumFilesBeingDownloaded() {
        mNumFilesCurrentlyBeingDownloaded--;
        if(DBG) Log.d(TAG, "Number files currently being downloaded: " + mNumFilesCurrentlyBeingDownloaded);
    }
    
    private synchronized int getNumFilesBeingDownloaded() {
        return mNumFilesCurrentlyBeingDownloaded;
    }

    // Intent that dismisses the cancel download dialog on devices before API level 16
    private Intent getICSCancelDownloadDialogIntent(BlastTransaction thisBlast) {
        Intent intent = new Intent("com.motorola.gs.ACTION_CANCEL_ICS_DOWNLOAD_DIALOG");
        intent.putExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", thisBlast.uid);
        intent.putExtra("com.motorola.gs.EXTRA_FROM_ID", thisBlast.from);
        intent.putExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID", thisBlast.shareId);
        intent.putExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", thisBlast.notifId);
        return intent;
    }
    
    /**
     * Builds the cancel intent for a transaction on first request and returns the cached one
     * afterwards. The notification id is read at that moment, after addItemToDownload assigned it.
     */
    private Intent getCancelDownloadIntent(BlastTransaction thisBlast) {
        Intent intent = null;
        if(mCancelDownloadIntentMap.containsKey(thisBlast.uid)) {
            intent = mCancelDownloadIntentMap.get(thisBlast.uid);
        } else {
            intent = new Intent("com.motorola.gs.ACTION_CANCEL_DOWNLOAD");
            intent.putExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", thisBlast.uid);
            intent.putExtra("com.motorola.gs.EXTRA_FROM_ID", thisBlast.from);
            intent.putExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID", thisBlast.shareId);
            intent.putExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", thisBlast.notifId);
            mCancelDownloadIntentMap.put(thisBlast.uid, intent);
        }
        return intent;
    }
    
    /**
     * Handles one download per instance. The warning flags and the deadline belong to the task, so
     * the estimate, not-ready and taking-too-long dialogs each appear at most once per transfer.
     */
    private class DownloadItemTask implements Runnable, ConnectivityUtils.MediaTransferProgressListener {
        private BlastTransaction mBlast = null;
        private DownloadItemTaskListener mListener = null;
        private long mShowTransferTakingTooLongDialogTime = 0;
        private boolean mMediaNotReadyWarningDisplayed = false;
        private boolean mTransferEstimateTooLongWarningDisplayed = false;
        private boolean mTransferTakingTooLongWarningDisplayed = false;        
        
        public DownloadItemTask(BlastTransaction thisBlast, DownloadItemTaskListener listener) {
            mBlast = thisBlast;
            mListener = listener;
        }
        
        @Override
        public void run() {
            // if number of file being downloading is greater or equal than
            // accepted value, "sleep" for while
            while(true) {
                // Check and increment happen under one lock, so two tasks cannot both see a count
                // of 3 and both pass. When 4 are already admitted, the task sleeps 500 ms and
                // retries.
                synchronized (MultipleDownloadsManager.this) {
                    if(getNumFilesBeingDownloaded() < MAX_PARALLEL_DOWNLOADS) {
                        incrNumFilesBeingDownloaded();
                        break;
                    }
                }
                SystemClock.sleep(UPDATE_PROGESS_INTERVAL);
            }
            if(DBG) {
                Log.d(TAG, "---------------------");
                Log.d(TAG, "DownloadItemTask:");
                Log.d(TAG, "  - uid: " + mBlast.uid);
                Log.d(TAG, "  - userAccount: " + LogUtils.obfuscate(mBlast.userAccount));
                Log.d(TAG, "  - mimeType: " + mBlast.mediaMimeType);
                Log.d(TAG, "  - from: " + LogUtils.obfuscate(mBlast.from));
                Log.d(TAG, "  - shareId: " + mBlast.shareId);
                Log.d(TAG, "  - downloadUrl: " + mBlast.mediaUrl);
                Log.d(TAG, "  - notifId: " + mBlast.notifId);
                if (mBlast.isInZone) {
                    Log.d(TAG, "  - zzOwner: " + LogUtils.obfuscate(mBlast.zzOwner));
                    Log.d(TAG, "  - zzid: " + mBlast.zzId);
                }
                Log.d(TAG, "---------------------");
            }
            // Stamped after the slot wait, so transfer timing excludes queueing and polling.
            mBlast.xferStartTime = System.currentTimeMillis();
           
            // This task is passed as the progress listener, and the same 500 ms interval is used
            // for progress reports.
            ConnectivityUtils.downloadMediaFromServer(mBlast,
                                                      mBlast.xferStartTime,
                                                      true,
                                                      UPDATE_PROGESS_INTERVAL,
                                                      this,
                                                      mContext,
                                                      true);
            mBlast.xferStopTime = System.currentTimeMillis();
            // The slot is released before completion handling, so a waiting task can start while
            // this one still updates notifications and maps.
            decrNumFilesBeingDownloaded();
            if(mListener != null) {
                mListener.onDownloadCompleted(mBlast);
            }
        }

        @Override
        public void onProgressUpdate(int progress, long estimate, int bytesTransferred) {
            synchronized (MultipleDownloadsManager.this) {
                // Once the transfer is canceled, progress is no longer stored or shown.
                if(!mBlast.isCanceled) {
                    mBlast.progressPct = progress;
                    
                    mNotifHandler.showReceivingMediaNotification(mBlast, progress);  
                    
                    // timeout handling
                    long now = System.currentTimeMillis();

                    // The long-running dialog needs the estimate warning to have set the deadline,
                    // shows once, and is skipped at 90% or more. E.g. an estimate of 300000 ms
                    // reported at time t sets the deadline to t + 300000, and the first later
                    // update with progress 60 shows it.
                    if(mTransferEstimateTooLongWarningDisplayed &&
                       !mTransferTakingTooLongWarningDisplayed &&
                       now > mShowTransferTakingTooLongDialogTime &&
                       progress < 90) {
                        Intent cancelDownloadIntent =
                            MultipleDownloadsManager.this.getCancelDownloadIntent(mBlast);
                            // Elapsed minutes are truncated: 150000 ms since the transfer started
                            // shows as 2.
                            mNotifHandler.showReceiveTakingTooLongActionDialog(cancelDownloadIntent,
                                                                               (int)((now - mBlast.xferStartTime)/60000));
                            mTransferTakingTooLongWarningDisplayed = true;
                    }

                    // Clears the user-action dialogs when the transfer reaches 100% after the
                    // long-running dialog was shown.
                    if(progress == 100 && mTransferTakingTooLongWarningDisplayed) {
                        mNotifHandler.dismissUserActionDialogs();
                    }
                }
            }
        }

        @Override
        public void onEstimateLongerThanLimit(long estimate) {
            // Shown once per transfer with truncated minutes, e.g. an estimate of 185000 ms shows
            // as 3. The same estimate sets the deadline checked in onProgressUpdate.
            if(!mTransferEstimateTooLongWarningDisplayed) {
                Intent cancelDownloadIntent = MultipleDownloadsManager.this.getCancelDownloadIntent(mBlast);
                mNotifHandler.showReceiveEstimateTooLongActionDialog(cancelDownloadIntent, (int) (estimate / 60000), mBlast.mediaMimeType);
                if(Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Showing estimate too long receive dialog for shareId: " + mBlast.shareId);
                }
                mShowTransferTakingTooLongDialogTime = System.currentTimeMillis() + estimate;
                mTransferEstimateTooLongWarningDisplayed = true;
            }
        }

        @Override
        public void onTakingTooLongNotReady() {
            // Shown at most once per transfer and reuses the cached cancel intent.
            if(!mMediaNotReadyWarningDisplayed) {
                Intent cancelDownloadIntent = MultipleDownloadsManager.this.getCancelDownloadIntent(mBlast);
                mNotifHandler.showReceivingNotReadyActionDialog(cancelDownloadIntent);
                if(Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Showing Not Ready taking too long dialog for shareId: " + mBlast.shareId);
                }
                mMediaNotReadyWarningDisplayed = true;
            }
        }

        @Override
        public void onCancelTransferTakingTooLongNetwork() {
            if(Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Showing cancel receiving network dialog for shareId: " + mBlast.shareId);
            }
            mNotifHandler.showCancelDownloadTakingTooLongNetworkDialog();
        }

        @Override
        public void onCancelTransferTakingTooLongNotReady() {
            if(Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Showing cancel receiving not ready dialog for shareId: " + mBlast.shareId);
            }
            mNotifHandler.showCancelDownloadTakingTooLongNotReadyDialog();
        }
        
        @Override
        public void onSenderCancelled() {
            if(Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Showing sender cancelled dialog for shareId: " + mBlast.shareId);
            }
            // Any non-video type, not only photos, gets the photo message.
            if(MediaUtils.isVideo(mBlast.mediaMimeType)) {
                mNotifHandler.showDialogMessage(mContext.getString(R.string.dialog_title_sending_cancelled),
                        mContext.getString(R.string.dialog_msg_share_cancelled_video),
                        true);
            } else {
                mNotifHandler.showDialogMessage(mContext.getString(R.string.dialog_title_sending_cancelled),
                        mContext.getString(R.string.dialog_msg_share_cancelled_photo),
                        true);
            }
        }
    }
    
    private interface DownloadItemTaskListener {
        void onDownloadCompleted(BlastTransaction thisBlast);
    }
}
