/*
 * Runs as a started background service that turns gesture and notification intents into sends
 * (shares) and receives with a server, along with cancel, delete, view and abuse-report actions.
 * onStartCommand works on the main thread and hands each intent action to a handler. The handler
 * checks preconditions, then gets an auth token either from the cache or through an AuthManager
 * callback, and finally starts a new worker thread for the network work (asyncShare, asyncReceive,
 * asyncCancelShare, asyncReportAbuse). Live transfers sit in hashtables keyed by transaction uid,
 * which are also handed to AsyncUploader and AsyncDownloader, and the service stops itself only
 * when those maps are empty. Every command restarts a self-stop timer, and failures are written
 * onto the BlastTransaction and sent to CheckinManager.
 */
package com.motorola.zap;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.BlastConstants.BlastAbuseAction;
import com.motorola.zap.BlastConstants.BlastAbuseType;
import com.motorola.zap.BlastConstants.StatusCode;
import com.motorola.zap.BlastLocationProvider.GeoLocationInfo;
import com.motorola.zap.BlastLocationProvider.LocationResult;
import com.motorola.zap.auth.AuthManager;
import com.motorola.zap.auth.AuthManager.Status;
import com.motorola.zap.auth.AuthManager.TokenInfo;
import com.motorola.zap.dialogs.DialogMessageActivity;
import com.motorola.zap.dialogs.SetupActivity;
import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.ui.BlastSettings;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.ConnectivityUtils.ConnectionException;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ui.ZzExpiredUiHandler;
import com.motorola.zap.zz.ui.ZzLeaveUiHandler;
import com.motorola.zap.zz.ui.ZzSyncStateUiHandler;
import com.motorola.zap.zz.ui.ZzUpdateUiHandler;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are shared between the main thread, which runs onStartCommand and the stop task, and
 * the worker threads started for each transfer. Nothing reaches the service through binding.
 */
public class MotoBlastService extends Service {

    private static final String TAG = "MOTGS-MotoBlastService";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * Idle lifetime granted after each command, after which mStopServiceTask decides whether the
     * service may stop. The same value is the delay before it tries again while transfers are
     * still running.
     */
    private static final long SERVICE_NORMAL_EXPIRATION_TIME = 180000;   // 3 minutes
    /**
     * Shorter lifetime used only after ACTION_SHUT_DOWN, so the stop check runs about 10 seconds
     * after everything has been cancelled. Even then it stops only if the in-progress maps are
     * empty.
     */
    private static final long SERVICE_FORCED_EXPIRATION_TIME = 10000;    // 10 seconds

    private BlastSettings mSettings = null;
    private NotificationsHandler mNotifHandler = null;
    private final HistoryHandler mHistoryHandler = new HistoryHandler();
    /**
     * Path of the last share that passed validation, paired with mLastPathSharedTime.
     * handleSharing uses the pair to drop a repeated share of the same path within 2000 ms.
     */
    private String mLastPathShared = "";
    private long mLastPathSharedTime = 0;
    /**
     * Time of the last receive that got past the throttle. handleReceiving rejects any other
     * receive, manual or polled, that arrives within 6000 ms of it.
     */
    private long mLastReceiveActionTime = 0;
    /**
     * Set when a fix-location-settings dialog is shown. For 2000 ms (shares) or 6000 ms (receives)
     * after this time the duplicate and throttle filters are skipped, so an action started again
     * from that dialog is not thrown away as a repeat.
     */
    private long mUserActionDialogLaunchedTime = 0;
    /**
     * Set on the first server authentication error (ERR_001) of a share and cleared by any other
     * outcome. A second ERR_001 while it is set ends the share instead of re-authenticating again,
     * which bounds the retry to a single attempt.
     */
    private boolean mIsFixingServerAuthError = false;

    /**
     * True while one thread polls for a fresh location inside getLocationForCurrentModality. Share
     * and receive attempts that do not wait see it and give up with a toast. It is read without
     * the lock.
     */
    private boolean mIsWaitingForLocation = false;
    /**
     * Serializes location polling. A caller passing waitIfBusy true, as the abuse report does,
     * blocks here until the running poll finishes.
     */
    private final Object mLocationLock = new Object();

    private final PinGenerator mPinGenerator = new PinGenerator();

    /**
     * Handed to AsyncDownloader together with the other maps. cancelDownload removes the entry
     * keyed by sender concatenated with share id.
     */
    private Map<String,Long> mRecentlyDownloadedMedias = null;
    /**
     * Keys are this user's account concatenated with the server share id; values are the time the
     * metadata request succeeded. asyncShare fills it and asyncReceive passes it to
     * AsyncDownloader.
     */
    private Map<String,Long> mRecentlyUploadedMedias = null;
    /**
     * Transfers in flight, keyed by transaction uid and holding the same BlastTransaction objects
     * the worker threads use. Because they are Hashtables, single get, put and remove calls are
     * synchronized, which matters since the main thread and several worker threads touch them.
     * canStopServiceNow, the one-video rule and the cancel paths all read them.
     */
    private Map<Long,BlastTransaction> mPhotoUploadsInProgress = null;
    private Map<Long,BlastTransaction> mVideoUploadsInProgress = null;
    private Map<Long,BlastTransaction> mMediaDownloadsInProgress = null;    
    /**
     * Maps the uid of each share that passed the rate limit to the time it was accepted.
     * getNumUploadsSince counts the entries that fall inside the configured window.
     */
    private Map<Long,Long> mLastItemsShared = null;

    /**
     * Posted on the main-looper handler by onStartCommand. It calls stopSelf only when no upload
     * or download is in progress. Otherwise it posts itself again after 180000 ms, so a running
     * transfer keeps the service alive in 3-minute steps until the maps empty.
     */
    private final Runnable mStopServiceTask = new Runnable() {
        @Override
        public void run() {
            if (canStopServiceNow()) {
                if (DBG) {
                    Log.d("MOTGS-MotoBlastService", "No pending activity, so stopping Blast service");
                }
                MotoBlastService.this.stopSelf();
            } else {
                if (DBG) {
                    Log.d("MOTGS-MotoBlastService", "Cannot stop Blast service now (pending activity), postponing stop");
                }
                mServiceLifeScheduler.postDelayed(mStopServiceTask, SERVICE_NORMAL_EXPIRATION_TIME);
            }
        }
    };

    /**
     * Empty in-progress maps mean stopping would cut off no transfer. The maps are created in
     * onCreate, so this must not run before onCreate.
     */
    private boolean canStopServiceNow() {
        return (mVideoUploadsInProgress.size() == 0 &&
                mPhotoUploadsInProgress.size() == 0 &&
                mMediaDownloadsInProgress.size() == 0);
    }

    /**
     * Receives the authenticate() result for a share. The data argument is the ShareSaveData
     * passed to authenticate. A non-empty token is copied into the transaction and asyncShare
     * starts; otherwise the failure is recorded. It also serves the forced re-authentication after
     * a server ERR_001, which is how that retry re-enters asyncShare.
     */
    private final AuthManager.Callback mAuthManagerCallbackShare = new AuthManager.Callback() {
        @Override
        public void onAuthComplete(Status status, TokenInfo tokenInfo, Object data) {
            if (DBG) {
                Log.d(TAG, "onAuthComplete Share status: " + status);
            }
            // The cast only works because each authenticate call pairs this callback with a
            // ShareSaveData. Passing any other holder would throw ClassCastException.
            ShareSaveData shareData = (ShareSaveData)data;
            BlastTransaction thisBlast = shareData.thisBlast;
            // need to re-check TokenInfo is empty here because status ERROR_AUTHENTICATION may give
            // a token info with NULL values.
            if (tokenInfo != null && !tokenInfo.isEmpty()) {
                thisBlast.userToken = tokenInfo.getToken();
                thisBlast.userId = tokenInfo.getUserId();
                asyncShare(thisBlast);
            } else {
                handleAuthFailure(status, thisBlast);
            }
        }
    };

    /**
     * Same flow as the share callback, for receives. isRetrying from ReceiveSaveData goes through
     * asyncReceive to AsyncDownloader. This callback object is also handed to AsyncDownloader, so
     * a later authentication started there comes back through this same path.
     */
    private final AuthManager.Callback mAuthManagerCallbackReceive = new AuthManager.Callback() {
        @Override
        public void onAuthComplete(Status status, TokenInfo tokenInfo, Object data) {
            if (DBG) {
                Log.d(TAG, "onAuthComplete Receive status: " + status);
            }
            ReceiveSaveData receiveData = (ReceiveSaveData)data;
            BlastTransaction thisBlast = receiveData.thisBlast;
            // need to re-check TokenInfo is empty here because status ERROR_AUTHENTICATION may give
            // a token info with NULL values.
            if (tokenInfo != null && !tokenInfo.isEmpty()) {
                thisBlast.userToken = tokenInfo.getToken();
                thisBlast.userId = tokenInfo.getUserId();
                asyncReceive(thisBlast, receiveData.isRetrying);
            } else {
                handleAuthFailure(status, thisBlast);
            }
        }
    };

    /**
     * Completes a remote cancel that had to wait for a token. userVisible from CancelShareSaveData
     * decides whether sendCancelShare shows dialogs and toasts.
     */
    private final AuthManager.Callback mAuthManagerCallbackCancelShare = new AuthManager.Callback() {
        @Override
        public void onAuthComplete(Status status, TokenInfo tokenInfo, Object data) {
            if (DBG) {
                Log.d(TAG, "onAuthComplete Cancel Share status: " + status);
            }
            CancelShareSaveData cancelShareData = (CancelShareSaveData)data;
            BlastTransaction thisBlast = cancelShareData.thisBlast;
            // need to re-check TokenInfo is empty here because status ERROR_AUTHENTICATION may give
            // a token info with NULL values.
            if (tokenInfo != null && !tokenInfo.isEmpty()) {
                thisBlast.userToken = tokenInfo.getToken();
                thisBlast.userId = tokenInfo.getUserId();
                asyncCancelShare(thisBlast, cancelShareData.userVisible);
            } else {
                handleAuthFailure(status, thisBlast);
            }
        }
    };

    /**
     * Completes an abuse report that had to wait for a token. It carries the intent's report
     * timestamp through to asyncReportAbuse, which sends it unchanged.
     */
    private final AuthManager.Callback mAuthManagerCallbackReportAbuse = new AuthManager.Callback() {
        @Override
        public void onAuthComplete(Status status, TokenInfo tokenInfo, Object data) {
            if (DBG) {
                Log.d(TAG, "onAuthComplete Cancel Share status: " + status);
            }
            ReportAbuseSaveData reportAbuseData = (ReportAbuseSaveData)data;
            BlastTransaction thisReport = reportAbuseData.thisReport;
            // need to re-check TokenInfo is empty here because status ERROR_AUTHENTICATION may give
            // a token info with NULL values.
            if (tokenInfo != null && !tokenInfo.isEmpty()) {
                thisReport.userToken = tokenInfo.getToken();
                thisReport.userId = tokenInfo.getUserId();
                asyncReportAbuse(thisReport, reportAbuseData.timestamp);
            } else {
                handleAuthFailure(status, thisReport);
            }
        }
    };

    /**
     * Holders passed as the opaque data argument of AuthManager.authenticate, so each callback
     * gets back its transaction and the flags it needs. Each callback casts to its own holder
     * type, so a callback and its holder must always be used together.
     */
    static class ShareSaveData {
        BlastTransaction thisBlast = null;

        public ShareSaveData(BlastTransaction thisBlast) {
            this.thisBlast = thisBlast;
        }
    }

    /**
     * isRetrying is true when handleReceiving built this holder after finding no cached token.
     */
    static class ReceiveSaveData {
        BlastTransaction thisBlast = null;
        boolean isRetrying = false;

        public ReceiveSaveData(BlastTransaction thisBlast, boolean isRetrying) {
            this.thisBlast = thisBlast;
            this.isRetrying = isRetrying;
        }
    }

    /**
     * userVisible false is used by the shut-down path, which cancels without any dialog or toast.
     */
    static class CancelShareSaveData {
        BlastTransaction thisBlast = null;
        boolean userVisible = false;

        public CancelShareSaveData(BlastTransaction thisBlast, boolean userVisible) {
            this.thisBlast = thisBlast;
            this.userVisible = userVisible;
        }
    }

    /**
     * timestamp is the raw string extra from the report intent and goes into the request's ts
     * field unchanged.
     */
    static class ReportAbuseSaveData {
        BlastTransaction thisReport = null;
        String timestamp = null;

        public ReportAbuseSaveData(BlastTransaction thisReport, String timestamp) {
            this.thisReport = thisReport;
            this.timestamp = timestamp;
        }
    }

    /***************************************************************************
     * MotoBlastService Overridden Methods
     **************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        if (DBG) {
            Log.d(TAG, "*** Service onCreate ***");
        }

        // Settings and notifications come from singletons shared with the rest of the app. The
        // maps below are created here, before any command arrives, and onStartCommand, the stop
        // task and every handler assume they are non-null.
        mSettings = BlastSettings.getInstance();
        mNotifHandler = NotificationsHandler.getInstance();
        mRecentlyDownloadedMedias = new Hashtable<>();
        mRecentlyUploadedMedias = new Hashtable<>();
        mVideoUploadsInProgress = new Hashtable<>();
        mPhotoUploadsInProgress = new Hashtable<>();
        mMediaDownloadsInProgress = new Hashtable<>();
        mLastItemsShared = new Hashtable<Long,Long>();
        // Tied to the main looper, so mStopServiceTask and stopSelf always run on the main thread
        // even when the last transfer ends on a worker thread.
        mServiceLifeScheduler = new Handler(Looper.getMainLooper());

    }

    @Override
    public void onDestroy() {

        if (DBG) {
            Log.d(TAG, "*** Service onDestroy ***");
        }

        super.onDestroy();
    }

    /**
     * Owns the single self-stop timer. It is created in onCreate and reset by every
     * onStartCommand.
     */
    private Handler mServiceLifeScheduler = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (DBG) {
            Log.d(TAG, "*** Service onStartCommand ***");
        }

        // Only the shut-down action sets this, to pick the 10-second lifetime instead of 3
        // minutes.
        boolean dieFast = false;

        // Because onStartCommand returns START_STICKY, the system can restart the service with a
        // null intent. Such a call, or one without an action, does nothing but reset the stop
        // timer.
        if (intent == null || intent.getAction() == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "WARN - Service started with null intent.");
            }
        } else if  (intent.getAction().equals("com.motorola.internal.intent.action.GS_SWIPE_UP")) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "ACTION_GS_SWIPE_UP");
            }
            // Swipe up is acted on only when the device is not locked. It then reads the
            // foreground package; if isGalleryPkg matches it, a broadcast asks that gallery to
            // share its current photo. Otherwise the gesture is silently dropped.
            if (!isPhoneLocked()) {
                String pkg = getForegroundApp();
                if (DBG) {
                    Log.d(TAG, "Foreground app: " + pkg);
                }
                if (isGalleryPkg(pkg)) {
                    Intent share = new Intent("com.motorola.gs.ACTION_GS_GALLERY_SHARE_PHOTO");
                    sendBroadcast(share);
                }
            } else if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Phone is locked - ignoring action");
            }
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED")) {
            if (DBG) {
                Log.d(TAG, "ACTION_GS_GALLERY_PHOTO_SHARED");
            }
            // A share goes ahead only when first-swipe setup is finished and an account exists.
            // Otherwise setup starts with the intent attached. fromShareIntent true lets setup
            // skip the allow-list check in canHandleGesture.
            if (!S.FIRST_SWIPE.read().booleanValue() && AccountHelper.getAccount() != null) {
                handleActionShare(intent);
            } else {
                if (intent.getBooleanExtra("com.motorola.zap.EXTRA_FROM_SHARE_INTENT", false)) {
                    startSetupActivity(intent, true); //flow that came from a share action
                } else {
                    startSetupActivity(intent, false); //regular first swype flow
                }
            }
        } else if (intent.getAction().equals("com.motorola.internal.intent.action.GS_SWIPE_DOWN")) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "ACTION_GS_SWIPE_DOWN");
            }
            // Swipe down is ignored when the device is locked, and when this app is in front but
            // the gesture did not come from it and is not a recover action. Otherwise it receives,
            // or starts setup if first-swipe or the account is missing.
            if (!isPhoneLocked() && !isFwActionWhileInForeground(intent)) {
                if (!S.FIRST_SWIPE.read().booleanValue() && AccountHelper.getAccount() != null) {
                    handleActionReceive(intent);
                } else {
                    startSetupActivity(intent, false);
                }
            } else if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Phone is locked or action is unexpected - ignoring action");
            }
        } else if (intent.getAction().equals("com.motorola.zap.ACTION_ZZ_DO_POLL")) {
            if (DBG) {
                Log.d(TAG, "ACTION_ZZ_DO_POLL");
            }
            // Periodic zone poll. Inside a zone it runs an automatic receive; outside one it only
            // refreshes zone state.
            handleZzPolling();
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_VIEW_MEDIA")) {
            if (DBG) {
                Log.d(TAG, "ACTION_VIEW_MEDIA");
            }
            handleActionViewMedia(intent);
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_DELETE_MEDIA")) {
            if (DBG) {
                Log.d(TAG, "ACTION_DELETE_MEDIA");
            }
            handleActionDeleteMedia(intent);
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_CANCEL_UPLOAD")) {
            if (DBG) {
                Log.d(TAG, "ACTION_CANCEL_UPLOAD");
            }
            handleActionCancelShare(intent);
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_CANCEL_DOWNLOAD")) {
            if (DBG) {
                Log.d(TAG, "ACTION_CANCEL_DOWNLOAD");
            }
            handleActionCancelDownload(intent);
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_REPORT_ABUSE")) {
            if (DBG) {
                Log.d(TAG, "ACTION_REPORT_ABUSE");
            }
            handleActionReportAbuse(intent);
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_LAUNCH_MOTOCARE")) {
            if (DBG) {
                Log.d(TAG, "ACTION_LAUNCH_MOTOCARE");
            }
            handleActionCallMotocare(intent);
        } else if (intent.getAction().equals("com.motorola.gs.ACTION_PIN_INPUT")) {
            if (DBG) {
                Log.d(TAG, "ACTION_PIN_INPUT");
            }
            // PIN entry reuses the receive handler directly, so it skips the lock, foreground and
            // setup checks that swipe down goes through.
            handleActionReceive(intent); //PIN_INPUT intent has same extras as ACTION_GS_SWIPE_DOWN
        } else if (intent.getAction().equals("com.motorola.zap.ACTION_SHUT_DOWN")) {
            if (DBG) {
                Log.d(TAG, "ACTION_SHUT_DOWN");
            }
            // Cancels every local transfer without user-facing messages and clears all
            // notifications, then shortens the remaining lifetime.
            handleShuttingDown();
            dieFast = true;
        }

        // Restart service timer at each command, allowing it to live for another
        // 3 minutes (or only 10 seconds when shutting down)
        mServiceLifeScheduler.removeCallbacks(mStopServiceTask);
        // Removing the callback first keeps exactly one stop check pending. Example: a command at
        // t=0 schedules the check for t=180 s; a second command at t=100 s cancels it and
        // reschedules it for t=280 s.
        mServiceLifeScheduler.postDelayed(
            mStopServiceTask, dieFast ? SERVICE_FORCED_EXPIRATION_TIME : SERVICE_NORMAL_EXPIRATION_TIME);

        // START_STICKY asks the system to recreate the service after it is killed. That is why the
        // null-intent branch above exists.
        return START_STICKY;
    }

    // A swipe down received while the Zap app itself is in foreground is ignored, unless it
    // originates from the Zap app or is a recover user action.
    private boolean isFwActionWhileInForeground(Intent intent) {
        // True only when the foreground package equals this app's own package and neither extra is
        // set. A null foreground package never matches, so the action is then allowed.
        String pkg = getForegroundApp();
        return (getPackageName().equals(pkg) && !intent.getBooleanExtra("com.motorola.gs.EVENT_ORIGIN_ZAP_APP", false)
                    && !intent.getBooleanExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", false));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by intents delivered to
        // onStartCommand.
        return null;
    }

    /***************************************************************************
     *
     * Inner private methods
     *
     **************************************************************************/

    private String getSharedMediaFromIntent(Intent intent, BlastTransaction thisBlast) {
        // Turns the shared-URI extra into a file path. Two marker values from the sender mean the
        // media may not be shared: each shows a dialog and sets its own error. The finally block
        // records a client failure for any empty result when the intent is present, using
        // INVALID_PATH when no specific error was set. A null intent returns null without logging.
        String mediaPath = null;

        if (intent != null) {
            String mediaUri = intent.getStringExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED");
            if (DBG) {
                Log.d(TAG, "Share Intent Received URI: " + mediaUri);
            }
            try {
                if (mediaUri != null) {
                    //Drm content handling
                    if (mediaUri.equals("++NO_SHARE_DRM++")) {
                        // show some info to the user, this is DRM protected media
                        mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_media_drm_protected), true);
                        thisBlast.error = BlastConstants.BlastError.DRM_MEDIA_SHARE_PROHIBITED;
                    // Invalid share content handling
                    } else if (mediaUri.equals("++NO_SHARE_NULL++")) {
                        // show some info to the user, media cannot be shared
                        mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_media_cannot_be_shared), true);
                        thisBlast.error = BlastConstants.BlastError.MEDIA_SHARE_PROHIBITED;
                    // Normal intent flow:
                    } else {
                        // A null or empty result here is caught by the finally block below and
                        // logged as INVALID_PATH.
                        mediaPath = MediaUtils.getMediaPathFromUri(this, Uri.parse(mediaUri));
                    }
                }
            } finally {
                if (TextUtils.isEmpty(mediaPath)) {
                    thisBlast.status = BlastConstants.TransferStatus.FAIL;
                    thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
                    // Keeps a DRM or prohibited-media error set above instead of overwriting it
                    // with the generic path error.
                    if (thisBlast.error == BlastConstants.BlastError.UNKNOWN) {
                        thisBlast.error = BlastConstants.BlastError.INVALID_PATH;
                    }
                    CheckinManager.getInstance().logZapEvent(thisBlast);
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "ERROR - " + thisBlast.getErrorText());
                    }
                }
            }
        }

        return mediaPath;
    }

    // Overall share flow:
    //
    // 1. Swipe up (send) gesture triggers the service which enters from this method
    // 2. Share is performed asynchronously through asyncShare() for all types of zapps,
    //    this method call kicks off first authentication, then the actual sending to server
    //    happens in the asynchronous process (asyncShare()).
    // 3. After sending to server, the async process starts uploading media to the server
    //
    private void handleActionShare(Intent intent) {
        // Builds a SEND transaction from the share intent and runs it through the zone-video,
        // general and share-specific checks. handleSharing starts the asynchronous send only if
        // all of them pass.
        final BlastTransaction  thisBlast = new BlastTransaction(BlastTransaction.Type.SEND);

        // isAuto marks shares not started by a user gesture. checkGeneralPreConditions then
        // suppresses most of its dialogs.
        thisBlast.isAuto = intent.getBooleanExtra("com.motorola.gs.EXTRA_AUTO_SHARE", false);
        // Only set pin if CONTROL_ACCESS is enabled and not sharing in a zone
        thisBlast.pin = thisBlast.isInZone ? null : getPin();
        // Private means a PIN is sent with the share. A null or empty PIN makes it public, which
        // createShareMetadataPayloadStr reports with publicShare true.
        thisBlast.isPrivate = TextUtils.isEmpty(thisBlast.pin) ? false : true;
        thisBlast.mediaPath = getSharedMediaFromIntent(intent, thisBlast);

        // An empty path has already been logged as a failure in getSharedMediaFromIntent, so
        // nothing further happens here.
        if (!TextUtils.isEmpty(thisBlast.mediaPath)) {
            String mimeType = MediaUtils.getMimeTypeFromFileName(thisBlast.mediaPath);
            // In an active zone, videos are refused with a toast when the config does not support
            // video there. This runs before checkGeneralPreConditions, so the refusal is not
            // logged as a failed transaction.
            if (ZzHandler.getInstance().isZoneActive() && !AppConfig.supportVideoInZapZone() && MediaUtils.isVideo(mimeType)) {
                mNotifHandler.showToastMessage(getString(R.string.zz_video_sent_alert), MediaUtils.getZzToastIconId(), true, true);
            } else if (checkGeneralPreConditions(intent, thisBlast)) {
                handleSharing(thisBlast);
            }
        }
    }

    private void handleActionReceive(Intent intent) {
        // Builds a RECEIVE transaction from a swipe-down or PIN-entry intent.
        BlastTransaction thisBlast = new BlastTransaction(BlastTransaction.Type.RECEIVE);

        thisBlast.isAuto = false;
        thisBlast.pin = intent.getStringExtra("com.motorola.gs.EXTRA_PIN");
        // A non-empty PIN extra makes this a private receive. The toast in handleReceiving then
        // reads "verifying code" instead of "looking around".
        thisBlast.isPrivate = TextUtils.isEmpty(thisBlast.pin) ? false : true;

        // Go over pre-conditions, if everything is OK, let's receive
        if (checkGeneralPreConditions(intent, thisBlast)) {
            // A recover action makes canHandleGesture skip the foreground package checks.
            boolean isRecoverUserAction = intent.getBooleanExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT" , false);
            handleReceiving(thisBlast, isRecoverUserAction);
        }
    }

    /**
     * Poll tick. Inside a zone it runs a public automatic receive; isAuto suppresses the gesture
     * check, vibration, toasts and the storage, network and Wi-Fi dialogs. Outside a zone it only
     * asks ZzHandler to refresh zone state.
     */
    private void handleZzPolling() {
        BlastTransaction thisBlast = new BlastTransaction(BlastTransaction.Type.RECEIVE);

        if (thisBlast.isInZone) {
            thisBlast.isAuto = true;
            thisBlast.isPrivate = false;
            // Go over pre-conditions, if everything is OK, let's receive
            if (checkGeneralPreConditions(null, thisBlast)) {
                handleReceiving(thisBlast, false);
            }
        } else {
            ZzHandler.getInstance().updateZoneState(new ZzUpdateUiHandler());
        }
    }

    /**
     * Cancels every download and upload in the in-progress maps with userVisible false, then
     * clears all notifications. None of the cancel calls here removes map entries, so the
     * shortened stop check may still postpone while transfers wind down.
     */
    private void handleShuttingDown() {
        BlastTransaction thisBlast;

        // Loops over a copied key array so changes made to the map by transfer threads cannot
        // break the loop. A uid removed in the meantime gives null and is skipped.
        for (long uid : getUids(mMediaDownloadsInProgress)) {
            thisBlast = mMediaDownloadsInProgress.get(uid);
            if (thisBlast != null) {
                cancelDownload(thisBlast.uid, thisBlast.from, thisBlast.shareId, thisBlast.notifId, false);
            }
        }
        for (long uid : getUids(mVideoUploadsInProgress)) {
            thisBlast = mVideoUploadsInProgress.get(uid);
            if (thisBlast != null) {
                cancelShare(thisBlast.uid, thisBlast.shareId, thisBlast.notifId, false);
            }
        }
        for (long uid : getUids(mPhotoUploadsInProgress)) {
            thisBlast = mPhotoUploadsInProgress.get(uid);
            if (thisBlast != null) {
                cancelShare(thisBlast.uid, thisBlast.shareId, thisBlast.notifId, false);
            }
        }

        // cancel all previously displayed
        mNotifHandler.cancelAllNotifications();
    }

    /**
     * Returns a snapshot of the keys, or an empty array for a null or empty map, so callers can
     * loop without null checks.
     */
    private Long[] getUids(Map<Long,BlastTransaction> table) {
        if (table != null) {
            Set<Long> keys = table.keySet();
            if (keys != null && keys.size() > 0) {
                return keys.toArray(new Long[0]);
            }
        }
        return new Long[0];
    }

    // Blast Share flow:
    //
    // 1. Based on the mime type of the media to be shared, it might be prevented
    //    from being shared at this point in the flow (i.e., too big)
    // 2. Record the current share path for next iteration validation
    // 3. Determine whether we need to get a new auth token:
    //    3.1. If local token is valid, it calls asyncShare() from here
    //    3.2. Else, request new auth and specify the asyncShare() in the callback route
    // 3. Sharing happens asynchronously (kicked off earlier) after authentication is OK
    //
    private boolean handleSharing(BlastTransaction thisBlast) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "*** SHARING ***");
        }

        // Check for image limitations to see if we can upload
        if (!AppConfig.hasMotoAccount()) {
            thisBlast.mediaMimeType = MediaUtils.getMimeTypeFromFileName(thisBlast.mediaPath);
            if (!AppConfig.supportsFullFeature() && !AppConfig.isLegacyDroid() && MediaUtils.isVideo(thisBlast.mediaMimeType)) {
                showDeviceLimitationMessage();
                return false;
            }
        }

        // Check number of uploads to limit continuous send of photos within time period
        long now = System.currentTimeMillis();
        // Example: the same path accepted at t=10000 ms and swiped again at t=11500 ms is dropped
        // with a short vibration; at t=12100 ms it goes through. If a fix-settings dialog was
        // opened within the last 2000 ms this filter is skipped, so the share repeated from that
        // dialog is accepted.
        if (now - mUserActionDialogLaunchedTime > 2000 && mLastPathShared.equals(thisBlast.mediaPath)
            && now - mLastPathSharedTime < 2000) {
            // Ignore upload of same image within a 2 sec window
            if (DBG) {
                Log.d(TAG, "Ignoring duplicate share of same image");
            }
            mNotifHandler.vibrate(100);
            return false;
        } else if (!checkSharePreconditions(thisBlast)) {
            // Pre-conditions not satisfied - we have to stop sharing action
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Share pre-conditions not satisfied");
            }
            return false;
        } else if (thisBlast.userAccount == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - Cannot Share - User account is null");
            }
            return false;
        }

        // The sender is the local account, already checked to be non-null above.
        thisBlast.from = thisBlast.userAccount;

        // A share outside a zone needs a fresh location. If another thread is already polling,
        // this share is refused rather than queued.
        if (isWaitingForLocation(thisBlast)) {
            if (DBG) {
                Log.d(TAG, "Still busy with location obtaing in another task");
            }
            mNotifHandler.showToastMessage(getString(R.string.toast_msg_still_verifying_location), 0, true, false);
            return false;
        }

        // Recorded only after every rejection above, so a refused share does not arm the duplicate
        // filter.
        mLastPathShared = thisBlast.mediaPath;
        mLastPathSharedTime = now;

        // Rate limit. Example: with a 600000 ms window and a maximum of 10, ten shares accepted in
        // the last ten minutes block the eleventh with a dialog. The uid is stored only when the
        // share is allowed, so blocked attempts do not use up the quota.
        int numItemsShared = getNumUploadsSince(S.LIMIT_UPLOAD_TIME_WINDOW.read());
        if (DBG) {
            Log.d(TAG, "Num of items shared in last " + S.LIMIT_UPLOAD_TIME_WINDOW.read()/(60*1000) + " minutes: " + numItemsShared);
        }

        if (numItemsShared >= S.MAX_UPLOADS_ALLOWED_IN_WINDOW.read()) {
            mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_num_uploads_exceeded), true);
            return false;
        } else {
            // Update uploads time for limitation check
            mLastItemsShared.put(thisBlast.uid, now);
        }

        // Indicate the user we have started sending file
        mNotifHandler.vibrate(300);
        // No "getting ready" toast in a zone or when the Zap app is on top
        if (!thisBlast.isInZone && !ZapUtils.isZapAppOnTop()) {
            // Skipped in a zone or when this app is on top. Private shares show the PIN through
            // the format string; public ones get the plain ready message.
            mNotifHandler.showToastMessage(thisBlast.isPrivate ?
                                           String.format(getString(R.string.toast_msg_getting_ready_locked),
                                                         thisBlast.pin) :
                                           getString(R.string.toast_msg_getting_ready_unlocked),
                                           MediaUtils.getSendToastIconId(), true, false);
        }

        // Perform sharing
        TokenInfo tokenInfo = AuthManager.getInstance().getTokenInfo();
        // getTokenInfo returns null when no usable token is cached, and then asyncShare is reached
        // through mAuthManagerCallbackShare instead. In both cases the method returns true,
        // meaning the share was started, not that it finished.
        if (tokenInfo != null) { // if a valid local token exists, we can perform sharing directly
            if (DBG) {
                Log.d(TAG, "Local token still valid for " + (tokenInfo.getValidUntil() - now)/1000 + " sec");
            }
            thisBlast.userToken = tokenInfo.getToken();
            thisBlast.userId = tokenInfo.getUserId();
            asyncShare(thisBlast);
        } else {
            // Local token is expired or invalid - re-authenticate before performing sharing
            if (DBG) {
                Log.d(TAG, "No valid local token, requesting a new one");
            }
            AuthManager.getInstance().authenticate(mAuthManagerCallbackShare, new ShareSaveData(thisBlast));
        }

        return true;
    }

    /**
     * Opens a dialog activity from the application context. FLAG_ACTIVITY_NEW_TASK is required
     * when an activity is started from outside an activity.
     */
    private void showDeviceLimitationMessage() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "This version of the app does not support sending capability");
        }
        Intent dialogIntent = new Intent(App.getContext(), DialogMessageActivity.class);
        dialogIntent.putExtra("com.motorola.gs.EXTRA_DIALOG_TITLE", getString(R.string.app_name));
        dialogIntent.putExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE", getString(R.string.toast_error_cannot_send_from_this_device));
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(dialogIntent);
    }

    /**
     * Checks the file and copies its size and MIME type into the transaction. Failures set a
     * specific error, and the finally block logs them as client failures. The one-video-at-a-time
     * refusal sets no error, so it stays UNKNOWN and is not logged. A missing file has length 0
     * and fails as INVALID_PATH.
     */
    private boolean checkSharePreconditions(BlastTransaction thisBlast) {
        boolean canShare = false;

        try {
            if (thisBlast.mediaPath == null) {
                thisBlast.error = BlastConstants.BlastError.INVALID_PATH;
            } else {
                // The long length is cast to int, and mediaSize is then compared against the video
                // size limit.
                thisBlast.mediaSize = (int)new File(thisBlast.mediaPath).length();

                if (thisBlast.mediaSize <= 0) {
                    thisBlast.error = BlastConstants.BlastError.INVALID_PATH;
                } else {
                    thisBlast.mediaMimeType = MediaUtils.getMimeTypeFromFileName(thisBlast.mediaPath);

                    // A file name with no known MIME type is refused with a dialog before any
                    // network work.
                    if (thisBlast.mediaMimeType == null) {
                        mNotifHandler.showDialogMessage(getString(R.string.dialog_title_generic),
                                                        getString(R.string.dialog_msg_invalid_file_extension), true);
                        thisBlast.error = BlastConstants.BlastError.MIME_TYPE_UNSUPPORTED;
                    } else {
                        if (DBG) {
                            Log.d(TAG, "Media to share: " + thisBlast.mediaPath + " (" + thisBlast.mediaMimeType + ")");
                        }

                        // Images always pass. A video passes only when no other video upload is
                        // running and its size is within MAX_UPLOAD_VIDEO_SIZE.
                        if (!MediaUtils.isVideo(thisBlast.mediaMimeType)) {
                            // It's an image - OK
                            canShare = true;
                        } else {
                            // It's a video, only allow if no other upload in progress
                            if (mVideoUploadsInProgress.size() > 0) {
                                if (Log.isLoggable(TAG, Log.WARN)) {
                                    Log.w(TAG, "Another video already being uploaded - Not upload this one");
                                }
                                mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_only_one_video), true, false);
                            } else if (thisBlast.mediaSize > S.MAX_UPLOAD_VIDEO_SIZE.read()) {
                                mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_too_big_to_share), true, false);
                                thisBlast.error = BlastConstants.BlastError.FILE_TOO_LARGE;
                            } else {
                                canShare = true;
                            }
                        }
                    }
                }
            }
        } finally {
            // Logs only when a specific error was set, so a refusal that left error at UNKNOWN
            // produces a dialog but no failure event.
            if (!canShare && thisBlast.error != BlastConstants.BlastError.UNKNOWN) {
                thisBlast.status = BlastConstants.TransferStatus.FAIL;
                thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
                CheckinManager.getInstance().logZapEvent(thisBlast);
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - " + thisBlast.getErrorText());
                }
            }
        }

        return canShare;
    }

    /**
     * Runs the whole send on a new thread: location, metadata request, server status handling,
     * then AsyncUploader. The transaction goes into an in-progress map at the start and the
     * finally block removes it on every path that did not start the upload. canStopServiceNow and
     * the one-video rule therefore see it only while it is live. Once the upload starts, both maps
     * are handed to AsyncUploader.
     */
    private void asyncShare(BlastTransaction thisBlast) {

        Runnable r = new Runnable() {

            @Override
            public void run() {

                // Checked on the worker thread before the map insert, so an early return here
                // leaves nothing to clean up.
                if (!S.FEATURE_ENABLED.read()) {
                    if (DBG) {
                        Log.d(TAG, "Feature is disabled, ignore sharing");
                    }
                    return;
                }

                boolean uploadStarted = false;

                ModalityHelper.getInstance().requestRegisterModality(false);
                // Stores the time of the last action in the shared setting and stamps the
                // transaction's task start.
                S.LAST_ACTION_TIME.write(System.currentTimeMillis());
                thisBlast.taskStartTime = System.currentTimeMillis();

                if (MediaUtils.isVideo(thisBlast.mediaMimeType)) {
                    if (DBG) {
                        Log.d(TAG, "Adding video to uploads in progress map (uid: " + thisBlast.uid + ")");
                    }
                    // The map holds the same object the cancel path flags, so a cancel that
                    // arrives while this thread works is visible through thisBlast.isCanceled.
                    mVideoUploadsInProgress.put(thisBlast.uid, thisBlast);
                    if (DBG) {
                        Log.d(TAG, "Video uploads in progress now: " + mVideoUploadsInProgress.size());
                    }
                } else {
                    if (DBG) {
                        Log.d(TAG, "Adding photo to uploads in progress map (uid: " + thisBlast.uid + ")");
                    }
                    mPhotoUploadsInProgress.put(thisBlast.uid, thisBlast);
                    if (DBG) {
                        Log.d(TAG, "Photo uploads in progress now: " + mPhotoUploadsInProgress.size());
                    }
                }

                try {
                    // Zone shares skip location entirely, and the request carries the zone owner
                    // and id instead.
                    if (!thisBlast.isInZone) {
                        long requestTime = System.currentTimeMillis();

                        // null means another thread is polling and this one does not wait.
                        // Returning here still runs the finally block, which removes the map entry
                        // added above.
                        LocationResult result = getLocationForCurrentModality(false);
                        if (result == null) {
                            if (DBG) {
                                Log.d(TAG, "Still busy with location obtaining in another task, sending discarded");
                            }
                            mNotifHandler.showToastMessage(getString(R.string.toast_msg_still_verifying_location), 0, true, false);
                            return;
                        } else if (result.location != null) {
                            thisBlast.locLatitude = result.location.getLatitude();
                            thisBlast.locLongitude = result.location.getLongitude();
                            thisBlast.locProvider = result.location.getProvider();
                            thisBlast.locAccuracy = result.location.getAccuracy();
                            thisBlast.locAge = result.getAge();
                        }
                        // The modality is recorded even when no location object was returned.
                        thisBlast.locModality = S.MODALITY_STATE.read();

                        // An unsatisfied location fails the share. If any location setting is off,
                        // the user is offered a settings dialog holding a rebuilt share intent
                        // with a file URI. The dialog time is recorded so that repeated share
                        // skips the 2-second duplicate filter.
                        if (!result.hasSatisfiedLocation()) {
                            if (Log.isLoggable(TAG, Log.WARN)) {
                                Log.w(TAG, "WARN - Could not acquire accurate enough location");
                            }
                            thisBlast.status = BlastConstants.TransferStatus.FAIL;
                            thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
                            thisBlast.error = BlastConstants.BlastError.LOCATION_NOT_ACCURATE;
                            CheckinManager.getInstance().logZapEvent(thisBlast);

                            if (!BlastLocationProvider.getInstance().areAllLocationSettingsEnabled()) {
                                // if location information settings are disabled,
                                // offer the user to go to settings and enable them
                                Intent share = new Intent("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED");
                                share.putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", "file://" + thisBlast.mediaPath);
                                mNotifHandler.showFixLocationSettingsDialog(share);
                                mUserActionDialogLaunchedTime = System.currentTimeMillis();

                                if (DBG) {
                                    Log.d(TAG, "Showing dialog for user to enable setting");
                                }
                            } else {
                                if (Log.isLoggable(TAG, Log.ERROR)) {
                                    Log.e(TAG, "ERROR - Could not determine accurate location - stopping send action");
                                }
                                mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_no_accurate_location), true);
                            }

                            return;
                        } else {
                            // If getting a location took more than 6 s, a new sending toast is
                            // shown so the user sees the share is still going.
                            if (System.currentTimeMillis() - requestTime > TimeUnit.SECONDS.toMillis(6)) {
                                mNotifHandler.showToastMessage(getString(R.string.toast_msg_sending), MediaUtils.getSendToastIconId(), true, false);
                            }
                        }

                        // Reverse geocoding is optional; missing city, state or country does not
                        // stop the share.
                        GeoLocationInfo geoLocation =
                            BlastLocationProvider.getLocationInfo(thisBlast.locLatitude, thisBlast.locLongitude, MotoBlastService.this);
                        if (geoLocation != null) {
                            thisBlast.city = geoLocation.city;
                            thisBlast.state = geoLocation.state;
                            thisBlast.country = geoLocation.country;
                            if (DBG) {
                                Log.d(TAG, geoLocation.toString());
                            }
                        } else {
                            if (DBG) {
                                Log.d(TAG, "Could not acquire GeoLocation info for this upload");
                            }
                        }
                    }

                    // The direction range always covers the full circle, 0 to 360, so these values
                    // never restrict the share.
                    thisBlast.directionStart = 0;
                    thisBlast.directionStop = 360;
                    if (DBG) {
                        Log.d(TAG, "Sending direction - From: " + thisBlast.directionStart + " To: " + thisBlast.directionStop);
                    }
                    thisBlast.networkType = ConnectivityUtils.getActiveNetworkType(MotoBlastService.this);
                    // A notification id is taken here so every later update and cancel for this
                    // share targets the same notification.
                    thisBlast.notifId = mNotifHandler.getNextNotificationId();
                    mNotifHandler.showSendingMediaNotification(thisBlast, false);

                    // Upload metadata to server
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "Uploading metadata...");
                    }
                    JSONObject responseJObj = null;
                    // sendShareMetadata returns null after it has already logged the failure and
                    // shown a dialog for transport, empty or unparsable replies. This method adds
                    // only the error notification and toast.
                    responseJObj = sendShareMetadata(thisBlast);

                    if (responseJObj == null) {
                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "ERROR - Response is null");
                        }
                        mNotifHandler.showErrorSendingMediaNotification(thisBlast);
                        mNotifHandler.showErrorSendingMediaToast(thisBlast.mediaMimeType);
                        return;
                    } else {
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Upload metadata DONE");
                        }
                    }

                    try {
                        // Any exception in this block goes to the catch below and fails the share
                        // as NO_METADATA. That includes a missing field, an unknown status string
                        // or a bad abuseAction value.
                        StatusCode statusCode = StatusCode.codeOf(responseJObj.getString("status"));
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "Server status: " + statusCode);
                        }

                        // Every non-OK status is first marked as a server INVALID_STATUS failure
                        // with the code name as extra. The branches then decide what the user sees
                        // and whether the shared log at the end is reached.
                        if (statusCode != StatusCode.OK) {
                            thisBlast.status = BlastConstants.TransferStatus.FAIL;
                            thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
                            thisBlast.error = BlastConstants.BlastError.INVALID_STATUS;
                            thisBlast.errorExtra = statusCode.name();
                            // SHOW carries a server message, which replaces the sending
                            // notification with a dialog.
                            if (statusCode == StatusCode.SHOW) {
                                String serverMsg = responseJObj.getString("message");
                                if (Log.isLoggable(TAG, Log.INFO)) {
                                    Log.i(TAG, "Server message: " + serverMsg);
                                }
                                mNotifHandler.cancelNotification(thisBlast.notifId);
                                mNotifHandler.showDialogMessage(getString(R.string.dialog_title_generic), serverMsg, true);
                            } else if (statusCode == StatusCode.ERR_001) {
                                //authentication failed on server, so better try get a new token and
                                //blindly retry share
                                if (Log.isLoggable(TAG, Log.WARN)) {
                                    Log.w(TAG, "Authentication error on server");
                                }
                                // The ERR_001 failure is logged here before the retry decision, so
                                // each server authentication error counts once.
                                CheckinManager.getInstance().logZapEvent(thisBlast);
                                // On the first ERR_001 the flag is set and authenticate is called
                                // again with an extra true argument; on success the share callback
                                // re-enters asyncShare with the same transaction. If ERR_001 comes
                                // again while the flag is set, an auth error is shown and the
                                // share ends, so repeated token rejection cannot loop.
                                if (mIsFixingServerAuthError) {
                                    if (Log.isLoggable(TAG, Log.ERROR)) {
                                        Log.e(TAG, "ERROR - It's already retrying - Authentication failed on Server");
                                    }
                                    mIsFixingServerAuthError = false;
                                    cancelShareServerAuthenticationError(thisBlast);
                                    return;
                                } else {
                                    // Start the auth retry process to get new valid tokens by pushing local invalid one
                                    if (Log.isLoggable(TAG, Log.INFO)) {
                                        Log.i(TAG, "Starting client authentication process to refresh token");
                                    }
                                    mIsFixingServerAuthError = true;
                                    AuthManager.getInstance().authenticate(mAuthManagerCallbackShare, new ShareSaveData(thisBlast), true);
                                    return;
                                }
                            } else if (statusCode == StatusCode.BLOCKED) {
                                // If handleBlocking returns false the branch falls through to the
                                // shared failure log below and the share still ends.
                                if (AbuseActionHandler.getInstance().handleBlocking(thisBlast.userAccount,
                                                                                    BlastAbuseAction.SENDING_BLOCKED, true)) {
                                    if (Log.isLoggable(TAG, Log.WARN)) {
                                        Log.w(TAG, "Report Abuse - Status BLOCKED - Cannot send");
                                    }
                                    mNotifHandler.cancelNotification(thisBlast.notifId);
                                    return;
                                }
                            } else if (statusCode == StatusCode.DISABLED) {
                                if (AbuseActionHandler.getInstance().handleBlocking(thisBlast.userAccount,
                                                                                    BlastAbuseAction.FEATURE_DISABLED, true)) {
                                    if (Log.isLoggable(TAG, Log.WARN)) {
                                        Log.w(TAG, "Report Abuse - Status DISABLED - Cannot send");
                                    }
                                    mNotifHandler.cancelNotification(thisBlast.notifId);
                                    return;
                                }
                            } else if (statusCode == StatusCode.ERR_009) {
                                // ERR_009 carries a zone owner and id. If a leave is in progress
                                // they are used to finish it; otherwise zone state is resynced.
                                // Either way the sending notification is removed.
                                String zzOwner = responseJObj.getString("zzOwner");
                                String zzId = responseJObj.getString("zzid");
                                if (ZzHandler.getInstance().isLeavingZone()) {
                                    ZzHandler.getInstance().leaveZone(new ZzLeaveUiHandler(), zzOwner, zzId);
                                } else {
                                    ZzHandler.getInstance().syncZoneState(new ZzSyncStateUiHandler());
                                }
                                mNotifHandler.cancelNotification(thisBlast.notifId);
                                return;
                            } else if (statusCode == StatusCode.ERR_010) {
                                // ERR_010 marks the zone expired and resyncs its state; INACTIVE
                                // below only marks it expired.
                                ZzHandler.getInstance().handleZoneExpired(new ZzExpiredUiHandler());
                                ZzHandler.getInstance().syncZoneState(new ZzSyncStateUiHandler());
                                mNotifHandler.cancelNotification(thisBlast.notifId);
                                return;
                            } else if (statusCode == StatusCode.INACTIVE) {
                                ZzHandler.getInstance().handleZoneExpired(new ZzExpiredUiHandler());
                                mNotifHandler.cancelNotification(thisBlast.notifId);
                                return;
                            } else {
                                if (Log.isLoggable(TAG, Log.ERROR)) {
                                    Log.e(TAG, "ERROR - Invalid server status: " + statusCode);
                                }
                                mNotifHandler.showErrorSendingMediaNotification(thisBlast);
                                mNotifHandler.showErrorSendingMediaToast(thisBlast.mediaMimeType);
                            }
                            // Reached by SHOW, by unlisted codes and by blocking checks that
                            // returned false. Every other non-OK branch returned earlier.
                            CheckinManager.getInstance().logZapEvent(thisBlast);
                            mIsFixingServerAuthError = false;
                            return;
                        } else {

                            //server may answer with instructions to abuse actions
                            if (responseJObj.has("abuseAction")) {
                                // Even with OK the server may send an abuse action, given as the
                                // BlastAbuseAction ordinal in string form. If it blocks this user,
                                // the share stops quietly with its notification removed.
                                int ordinal = Integer.parseInt(responseJObj.getString("abuseAction"));
                                BlastAbuseAction action = BlastAbuseAction.values()[ordinal];
                                if (AbuseActionHandler.getInstance().handleBlocking(thisBlast.userAccount, action, true)) {
                                    mNotifHandler.cancelNotification(thisBlast.notifId);
                                    return; //user is blocked in this send action, not allowed to proceed
                                }
                            }

                            // The request got an OK, so any auth retry in progress succeeded and a
                            // future ERR_001 gets one retry again.
                            mIsFixingServerAuthError = false; // OK - auth fixed, clear it

                            // upload image to server
                            thisBlast.shareId = responseJObj.getString("sharingId");
                            // Recorded in history before the cancel check below, so the history
                            // entry carries the server id even when the share is cancelled now.
                            mHistoryHandler.setFromShareId(thisBlast.uid, thisBlast.from, thisBlast.shareId);

                            thisBlast.mediaUrl = responseJObj.getString("uploadUrl");
                            // A cancel that arrived while the metadata request was in flight stops
                            // the share here, before any media upload, and is logged as CANCELED.
                            if (thisBlast.isCanceled) {
                                mNotifHandler.cancelNotification(thisBlast.notifId);
                                thisBlast.status = BlastConstants.TransferStatus.CANCELED;
                                CheckinManager.getInstance().logZapEvent(thisBlast);
                                return;
                            }

                            // Force upload to be always using secure connection
                            if (thisBlast.mediaUrl != null) {
                                thisBlast.mediaUrl = thisBlast.mediaUrl.replaceAll("http://", "https://");
                            }

                            long availTime = 0;
                            if (responseJObj.has("time")) {
                                availTime = Long.parseLong(responseJObj.getString("time"));
                                if (DBG) {
                                    Log.d(TAG, "Availability time received from server: " + availTime);
                                }
                                // Example: a time of "120" is below 1000 and becomes 120000 ms;
                                // "90000" stays 90000 ms. A value of exactly 1000 is kept as 1000
                                // ms.
                                if (availTime < 1000) {
                                    // make sure it's in milliseconds, in case it was given in seconds
                                    availTime *= 1000;
                                    if (DBG) {
                                        Log.d(TAG, "Converting availTime to ms: " + availTime);
                                    }
                                }
                            } else {
                                // Without a time field the media is taken to be available for 2
                                // minutes, 120000 ms.
                                availTime = 2 * 60 * 1000; // 2 minutes default value
                                if (Log.isLoggable(TAG, Log.WARN)) {
                                    Log.w(TAG, "WARN - Server response doesn't have availTime, using default: " + availTime);
                                }
                            }
                            // Absolute expiry, computed from the device clock when the reply was
                            // handled.
                            thisBlast.mediaExpireTime = System.currentTimeMillis() + availTime;

                            // Check whether we need to update settings on client side
                            if (responseJObj.has("settingsUpdateRequired")) {
                                // The flag arrives as a string and is parsed with
                                // Boolean.parseBoolean, so only a case-insensitive "true" starts
                                // the settings download.
                                boolean needSettingsUpdate = Boolean.parseBoolean(responseJObj.getString("settingsUpdateRequired"));
                                if (needSettingsUpdate) {
                                    new SyncableSettingsDownloader(MotoBlastService.this).start(
                                        thisBlast.userAccount, thisBlast.userToken, thisBlast.userId);
                                }
                            }

                            // Check whether consumer id (cid) information is required
                            if (responseJObj.has("cidRequired")) {
                                // Parsed the same way; a true value starts CidValidator with the
                                // current account, token and user id.
                                boolean needsCidInfo = Boolean.parseBoolean(responseJObj.getString("cidRequired"));
                                if (needsCidInfo) {
                                    new CidValidator(MotoBlastService.this).start(
                                        thisBlast.userAccount, thisBlast.userToken, thisBlast.userId);
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // Catches failures while reading the reply. The auth retry flag is cleared
                        // so a later ERR_001 gets its single retry again.
                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "ERROR - Failed to upload metadata: " + ex);
                        }
                        mNotifHandler.showErrorSendingMediaNotification(thisBlast);
                        mNotifHandler.showErrorSendingMediaToast(thisBlast.mediaMimeType);
                        thisBlast.status = BlastConstants.TransferStatus.FAIL;
                        thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
                        thisBlast.error = BlastConstants.BlastError.NO_METADATA;
                        CheckinManager.getInstance().logZapEvent(thisBlast);
                        mIsFixingServerAuthError = false; // No - auth not fixed, clear it
                        return;
                    }

                    // From here the share has a server id. The next statement records it in
                    // mRecentlyUploadedMedias under the account concatenated with the share id;
                    // asyncReceive hands that map to AsyncDownloader.
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "Upload shareId: " + thisBlast.shareId);
                    }

                    // add it to recently uploaded list
                    mRecentlyUploadedMedias.put(thisBlast.userAccount + thisBlast.shareId, System.currentTimeMillis());

                    CheckinManager.getInstance().logZapContext(thisBlast);

                    // Now that we know we have a sharingId, update message to user and
                    // start uploading the image to server
                    mNotifHandler.playSendingSound();
                    // The sending notification is refreshed with its second argument true now that
                    // a share id exists.
                    mNotifHandler.showSendingMediaNotification(thisBlast, true);
                    Bundle bundle = new Bundle();
                    bundle.putString("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE", thisBlast.mediaMimeType);
                    bundle.putInt("com.motorola.gs.EXTRA_NOTIFICATION_ID", thisBlast.notifId);
                    bundle.putLong("com.motorola.gs.EXTRA_REPORT_TIMESTAMP", System.currentTimeMillis());
                    // Tells in-app listeners the send has started, including the notification id
                    // and a timestamp they can use to match later events.
                    InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_SEND_START, bundle);
                    // Outside a zone the user is told the media can be caught, with the PIN when
                    // private. The wording depends on whether this app is on top.
                    if (!thisBlast.isInZone) {
                        if (ZapUtils.isZapAppOnTop()) {
                            mNotifHandler.showToastMessage(TextUtils.isEmpty(thisBlast.pin) ?
                                                           getString(R.string.actionbar_msg_media_available_to_catch) :
                                                           String.format(getString(R.string.actionbar_msg_media_available_to_catch_code), thisBlast.pin),
                                                           MediaUtils.getSendToastIconId(), true, false);
                        } else {
                            mNotifHandler.showToastMessage(TextUtils.isEmpty(thisBlast.pin) ?
                                                           getString(R.string.toast_msg_media_available_to_catch) :
                                                           String.format(getString(R.string.toast_msg_media_available_to_catch_code), thisBlast.pin),
                                                           MediaUtils.getSendToastIconId(), true, false);
                        }
                    }
                    // Set before the uploader starts so the finally block leaves the map entry in
                    // place. AsyncUploader receives both upload maps.
                    uploadStarted = true;
                    new AsyncUploader(MotoBlastService.this, thisBlast).start(mPhotoUploadsInProgress, mVideoUploadsInProgress);
                } catch (Exception ex) {
                    // Catches failures outside reply parsing, such as in location, geocoding or
                    // notification calls, and records them with the same NO_METADATA code.
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "ERROR - Failed to upload metadata: " + ex);
                    }
                    mNotifHandler.showErrorSendingMediaNotification(thisBlast);
                    mNotifHandler.showErrorSendingMediaToast(thisBlast.mediaMimeType);
                    thisBlast.status = BlastConstants.TransferStatus.FAIL;
                    thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
                    thisBlast.error = BlastConstants.BlastError.NO_METADATA;
                    CheckinManager.getInstance().logZapEvent(thisBlast);
                } finally {
                    // The only cleanup for a share that never started uploading. Without it a
                    // failed share would stay in the map and block the service from stopping and
                    // block later videos.
                    if (!uploadStarted) {
                        if (MediaUtils.isVideo(thisBlast.mediaMimeType)) {
                            if (DBG) {
                                Log.d(TAG, "Removing video from uploads in progress map (uid: " + thisBlast.uid + ")");
                            }
                            mVideoUploadsInProgress.remove(thisBlast.uid);
                            if (DBG) {
                                Log.d(TAG, "Video uploads in progress now: " + mVideoUploadsInProgress.size());
                            }
                        } else {
                            if (DBG) {
                                Log.d(TAG, "Removing photo from uploads in progress map (uid: " + thisBlast.uid + ")");
                            }
                            mPhotoUploadsInProgress.remove(thisBlast.uid);
                            if (DBG) {
                                Log.d(TAG, "Photo uploads in progress now: " + mPhotoUploadsInProgress.size());
                            }
                        }
                    }
                }
            }
        };
        // A new thread for each share, so several shares can run at once. Only the checks made
        // before this call limit them.
        new Thread(r).start();

    }

    /**
     * Ends a share whose retry after a server auth error failed: a dialog, the error notification,
     * and a send-canceled in-app event with the MIME type and notification id.
     */
    private void cancelShareServerAuthenticationError(BlastTransaction thisBlast) {
        mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_google_auth_error_server), true);
        mNotifHandler.showErrorSendingMediaNotification(thisBlast);
        Bundle bundle = new Bundle();
        bundle.putString("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE", thisBlast.mediaMimeType);
        bundle.putInt("com.motorola.gs.EXTRA_NOTIFICATION_ID", thisBlast.notifId);
        InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_SEND_CANCELED, bundle);
    }

    private String getPin() {
        // When the CONTROL_ACCESS setting is off no PIN is made, so shares are public; otherwise
        // PinGenerator supplies one.
        return !S.CONTROL_ACCESS.read() ? null : mPinGenerator.getPin();
    }

    /**
     * Starts a receive after the throttle, account and gesture checks, using the cached token or
     * authenticating first, as handleSharing does. Returns true once the receive is under way and
     * false when it is rejected.
     */
    private boolean handleReceiving(BlastTransaction thisBlast, boolean isRecoverUserAction) {

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "*** RECEIVING ***");
        }

        long now = System.currentTimeMillis();
        // Example: a receive at t=0 and another at t=4000 ms; the second vibrates briefly,
        // broadcasts ACTION_SWYPE_RECEIVE_FAILED and stops, while one at t=6500 ms runs. Polled
        // receives update the time too, so they throttle manual ones. A fix-settings dialog opened
        // in the last 6000 ms lifts the limit.
        if (now - mUserActionDialogLaunchedTime > 6000 && now - mLastReceiveActionTime < 6000 )  {
            // Only one receive action is handled within a 6 sec window
            if (DBG) {
                Log.d(TAG, "Receive action already started in the last " + 6 + " seconds");
            }
            mNotifHandler.vibrate(100);
            // broadcast that the receive action was discarded
            Intent i = new Intent("com.motorola.gs.ACTION_SWYPE_RECEIVE_FAILED");
            // Sent with a permission, so only receivers holding that permission get the discard
            // notice.
            sendBroadcast(i, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
            return false;
        }

        if (thisBlast.userAccount == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - User account is null");
            }
            return false;
        }

        // Manual receives pass the foreground package check, vibrate and show a toast. Automatic
        // (polled) receives do none of this and only update the throttle time.
        if (!thisBlast.isAuto) {
            if (!canHandleGesture(isRecoverUserAction, false, false)) {
                if (DBG) {
                    Log.d(TAG, "Gesture is not allowed from this package");
                }
                return false;
            }
            mNotifHandler.vibrate(300);
            // Updated before the location-busy check, so a receive refused because a location poll
            // is running still blocks another one for 6 s.
            mLastReceiveActionTime = now; // update last receive action time for tasks other than polling
            if (isWaitingForLocation(thisBlast)) {
                if (DBG) {
                    Log.d(TAG, "Still busy with location obtaing in another task");
                }
                mNotifHandler.showToastMessage(getString(R.string.toast_msg_still_verifying_location), 0, true, false);
                return false;
            }
            mNotifHandler.showToastMessage(thisBlast.isPrivate ?
                                           getString(R.string.toast_msg_verifying_code) :
                                           getString(R.string.toast_msg_looking_around),
                                           MediaUtils.getReceiveToastIconId(), true, false);
        } else {
            mLastReceiveActionTime = now; // in auto-receive action, just update time
        }

        // Determine whether we need to get a new auth token for this receive action:
        // If local token is valid, move forward with receiving. Otherwise request new
        // authentication, which will trigger receiving in the authentication callback.
        TokenInfo tokenInfo = AuthManager.getInstance().getTokenInfo();
        // The cached-token path passes false for retrying; the authenticate path marks its saved
        // data as retrying instead.
        if (tokenInfo != null) { // if we have a valid local token, we can perform receiving directly
            if (DBG) {
                Log.d(TAG, "Local token still valid for " + (tokenInfo.getValidUntil() - now)/1000 + " sec");
            }
            thisBlast.userToken = tokenInfo.getToken();
            thisBlast.userId = tokenInfo.getUserId();
            asyncReceive(thisBlast, false);
        } else {
            // Local token is expired or invalid - re-authenticate before performing receiving
            if (DBG) {
                Log.d(TAG, "No valid local token, requesting a new one");
            }
            AuthManager.getInstance().authenticate(mAuthManagerCallbackReceive, new ReceiveSaveData(thisBlast, true));
        }

        return true;
    }

    /**
     * Decides from the foreground package whether a gesture may act. The block list always
     * applies. The allow list applies only when the setting for the current flow, initial setup or
     * normal gesture, is on, and fromShareIntent skips it. A recover action skips both checks.
     */
    private boolean canHandleGesture(boolean isRecoverUserAction, boolean isInitialSetup, boolean fromShareIntent) {
        if (!isRecoverUserAction) {
            String pkg = getForegroundApp();
            if (DBG) {
                Log.d(TAG, "Foregound app: " + pkg);
            }
            if (ignoreGestureForPackage(pkg)) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Gesture ignored because app " + pkg + " is in black list");
                }
                return false;
            }
            // Example: for a normal gesture with APPLY_WHITELIST_FOR_ZAP_GESTURE on and a
            // foreground app missing from the allow list, the gesture is refused; with the setting
            // off, any app not on the block list passes.
            if (((isInitialSetup && S.APPLY_WHITELIST_FOR_INITIAL_SETUP.read()) ||
                 (!isInitialSetup && S.APPLY_WHITELIST_FOR_ZAP_GESTURE.read())) &&
                !allowGestureForPackage(pkg) && !fromShareIntent) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Gesture ignored because app " + pkg + " is not in white list");
                }
                return false;
            }
        } else {
            if (DBG) {
                Log.d(TAG, "Package check for gesture ignored because it's a recover user action");
            }
        }
        return true;
    }

    /**
     * Checks storage, network, Wi-Fi-only and location in that order, stopping at the first
     * failure and setting its error. The finally block logs any failure as a client error.
     * Automatic actions suppress the storage, network and Wi-Fi dialogs, but the location dialog
     * is shown regardless. intent is null for polls.
     */
    private boolean checkGeneralPreConditions(Intent intent, BlastTransaction thisBlast) {
        boolean success = false;

        try {
            if (MediaUtils.isLowStorage()) {
                if (!thisBlast.isAuto) {
                    NotificationsHandler.getInstance().showDialogMessage(getString(R.string.dialog_title_generic),
                                                                         getString(R.string.dialog_low_memory_error), true);
                }
                thisBlast.error = BlastConstants.BlastError.LOW_STORAGE_MEMORY;
            } else {
                NetworkInfo networkInfo = ConnectivityUtils.getActiveNetworkInfo(this);
                if (networkInfo == null) {
                    if (!thisBlast.isAuto) {
                        NotificationsHandler.getInstance().showConnectNetworkDialog(intent);
                    }
                    thisBlast.error = BlastConstants.BlastError.NO_DATA_CONNECTION;
                } else {
                    // The network type name is recorded before the Wi-Fi-only rule, so it is kept
                    // even when that rule rejects the action.
                    thisBlast.networkType = networkInfo.getTypeName();
                    if (mSettings.isWifiOnlyEnabled() && !ConnectivityUtils.isWifiConnected(this, networkInfo)) {
                        if (!thisBlast.isAuto) {
                            NotificationsHandler.getInstance().showWifiOnlyNotConnectedDialog(intent);
                        }
                        thisBlast.error = BlastConstants.BlastError.WIFI_ONLY_ALLOWED;
                    } else if (!BlastLocationProvider.getInstance().isLocationEnabled() && !thisBlast.isInZone) {
                        NotificationsHandler.getInstance().showEnableLocationDialog(intent);
                        thisBlast.error = BlastConstants.BlastError.LOCATION_DISABLED;
                    } else {
                        success = true;
                    }
                }
            }
        } finally {
            // Every failure path has set a specific error above, so each refusal here is logged
            // with its cause.
            if (!success) {
                thisBlast.status = BlastConstants.TransferStatus.FAIL;
                thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
                CheckinManager.getInstance().logZapEvent(thisBlast);
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - " + thisBlast.getErrorText());
                }
            }
        }

        return success;
    }

    /**
     * Starts setup when first-swipe setup is unfinished or there is no account, attaching the
     * intent that triggered it.
     */
    private void startSetupActivity(Intent originalIntent, boolean fromShareIntent) {
        boolean isRecoverUserAction = false;
        if (originalIntent != null) {
            isRecoverUserAction = originalIntent.getBooleanExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", false);
        }
        // isInitialSetup true makes canHandleGesture use the setup allow-list setting instead of
        // the gesture one.
        if (!canHandleGesture(isRecoverUserAction, true, fromShareIntent)) {
            if (DBG) {
                Log.d(TAG, "Gesture is not allowed from this package for initial setup");
            }
            return;
        }
        // The vibration confirms the gesture only after the package checks pass.
        NotificationsHandler.getInstance().vibrate(200);

        // The extra is written into the caller's intent object itself before it is attached. When
        // that intent comes back, canHandleGesture and isFwActionWhileInForeground skip their
        // package checks for it.
        if (originalIntent != null) {
            // mark the original intent as a recover user action, so it is accepted when replayed after setup
            originalIntent.putExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", true);
        }

        Intent i = new Intent(this, SetupActivity.class);
        // NEW_TASK is required to start an activity from a service. CLEAR_TOP brings an existing
        // setup activity to the top and closes activities above it instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // keep the original intent so we can execute it again in case first swipe is
        // launching the setup activity
        i.putExtra("com.motorola.gs.EXTRA_ORIGINAL_INTENT", originalIntent);
        startActivity(i);
    }

    /**
     * On a new thread, fills in location (outside a zone), direction and network type, logs the
     * context, then hands the transaction to AsyncDownloader with the shared maps and the receive
     * callback. Unlike asyncShare, it adds nothing to the in-progress maps itself;
     * mMediaDownloadsInProgress is passed along.
     */
    private void asyncReceive(BlastTransaction thisBlast, boolean isRetryingAuth) {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                ModalityHelper.getInstance().requestRegisterModality(false);
                S.LAST_ACTION_TIME.write(System.currentTimeMillis());

                // Only necessary to get latest location info if user is outside of Zap Zone
                if (!thisBlast.isInZone) {
                    long requestTime = System.currentTimeMillis();
                    // waitIfBusy false: if another thread is already polling, the receive is
                    // dropped with a toast.
                    LocationResult result = getLocationForCurrentModality(false);
                    if (result == null) {
                        if (DBG) {
                            Log.d(TAG, "Still busy with location obtaining in another task, receiving discarded");
                        }
                        mNotifHandler.showToastMessage(getString(R.string.toast_msg_still_verifying_location), 0, true, false);
                        return;
                    }
                    // A missing location object leaves the coordinates unset; the satisfaction
                    // check below then decides whether to go on.
                    if (result.location != null) {
                        thisBlast.locLatitude = result.location.getLatitude();
                        thisBlast.locLongitude = result.location.getLongitude();
                        thisBlast.locProvider = result.location.getProvider();
                        thisBlast.locAccuracy = result.location.getAccuracy();
                        thisBlast.locAge = result.getAge();
                    }
                    thisBlast.locModality = S.MODALITY_STATE.read();

                    if (!result.hasSatisfiedLocation()) {
                        if (Log.isLoggable(TAG, Log.WARN)) {
                            Log.w(TAG, "WARN - Could not acquire accurate enough location");
                        }
                        thisBlast.status = BlastConstants.TransferStatus.FAIL;
                        thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
                        thisBlast.error = BlastConstants.BlastError.LOCATION_NOT_ACCURATE;
                        CheckinManager.getInstance().logZapEvent(thisBlast);

                        // The fix-settings dialog gets a plain swipe-down intent. The dialog time
                        // is recorded so that repeated receive skips the 6-second throttle.
                        if (!BlastLocationProvider.getInstance().areAllLocationSettingsEnabled()) {
                            // if location information settings are disabled,
                            // offer the user to go to settings and enable them
                            Intent receive = new Intent("com.motorola.internal.intent.action.GS_SWIPE_DOWN");
                            mNotifHandler.showFixLocationSettingsDialog(receive);
                            mUserActionDialogLaunchedTime = System.currentTimeMillis();
                            if (DBG) {
                                Log.d(TAG, "Showing dialog for user to enable setting");
                            }
                        } else {
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "ERROR - Could not determine accurate location - stopping receive action");
                            }
                            mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_no_accurate_location), true);
                        }

                        return;
                    } else {
                        // As in asyncShare, a slow location fix shows the looking-around or
                        // verifying-code toast again, chosen by whether a PIN is set.
                        if (System.currentTimeMillis() - requestTime > TimeUnit.SECONDS.toMillis(6)) {
                            mNotifHandler.showToastMessage(TextUtils.isEmpty(thisBlast.pin) ?
                                                           getString(R.string.toast_msg_looking_around) :
                                                           getString(R.string.toast_msg_verifying_code),
                                                           MediaUtils.getReceiveToastIconId(), true, false);
                        }
                    }

                    GeoLocationInfo geoLocation =
                            BlastLocationProvider.getLocationInfo(thisBlast.locLatitude, thisBlast.locLongitude, MotoBlastService.this);
                    if (geoLocation != null) {
                        thisBlast.city = geoLocation.city;
                        thisBlast.state = geoLocation.state;
                        thisBlast.country = geoLocation.country;
                        if (DBG) {
                            Log.d(TAG, geoLocation.toString());
                        }
                    } else {
                        if (DBG) {
                            Log.d(TAG, "Could not acquire GeoLocation info for this download");
                        }
                    }
                }

                // The receive direction is always the fixed value 180.
                thisBlast.direction = 180;
                thisBlast.networkType = ConnectivityUtils.getActiveNetworkType(MotoBlastService.this);
                CheckinManager.getInstance().logZapContext(thisBlast);

                // The retrying flag comes from the caller: false on the cached-token path, the
                // saved value after authentication.
                new AsyncDownloader(MotoBlastService.this, thisBlast).start(
                        mRecentlyDownloadedMedias,
                        mRecentlyUploadedMedias,
                        mMediaDownloadsInProgress,
                        mAuthManagerCallbackReceive,
                        isRetryingAuth);
            }
        };
        new Thread(r).start();
    }

    /**
     * Opens a received file in a viewer. A missing file shows a dialog and removes its
     * notification. Otherwise it looks up a media-store content URI by MIME type and falls back to
     * a file URI.
     */
    private void handleActionViewMedia(Intent intent) {
        if (DBG) {
            Log.d(TAG, "handleActionViewMedia");
        }
        // filePath goes into new File without a null check, so the intent must carry this extra.
        String filePath = intent.getStringExtra("com.motorola.gs.EXTRA_MEDIA_PATH");
        String mimeType = intent.getStringExtra("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE");
        int notifId = intent.getIntExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", -1);
        String from = intent.getStringExtra("com.motorola.gs.EXTRA_FROM_ID");
        String shareId = intent.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID");
        if (DBG) {
            Log.d(TAG, "View media - File: " + filePath + " - Mime: " + mimeType + " - NotifID: " + notifId +
                    " - From: " + LogUtils.obfuscate(from) + " - ShareId: " + shareId);
        }

        // Validate file
        File file = new File(filePath);
        if (!file.exists()) {
            if (DBG) {
            	Log.d(TAG, "File was removed.");
            }
            mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_file_deleted_gallery), true);
            // -1 is the default for a missing id and means there is no notification to remove.
            if (notifId != -1) {
                mNotifHandler.cancelNotification(notifId);
            }
        } else {
            // Try to find the content URI for the file
            Uri contentUri = null;

            if (MediaUtils.isVideo(mimeType)) {
                contentUri = MediaUtils.getVideoContentUri(this, filePath);
            } else {
                contentUri = MediaUtils.getImageContentUri(this, filePath);
            }

            // If no media-store entry is found for the path, a file URI is used instead.
            if (contentUri == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Could not find Content URI for this file - using file path");
                }
                contentUri = Uri.fromFile(file);
            }

            // Proceed with viewing the media
            if (DBG) {
                Log.d(TAG, "Content URI: " + contentUri.toString());
            }

            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(contentUri, mimeType);
            // NEW_TASK together with MULTIPLE_TASK starts the viewer in a new task each time
            // instead of reusing one.
            view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(view);
        }
    }

    /**
     * Removes the notification, deletes the history entry and then the file, and tells the user
     * whether the file deletion worked. The history entry is removed even when the file deletion
     * fails.
     */
    private void handleActionDeleteMedia(Intent intent) {
        if (DBG) {
            Log.d(TAG, "handleActionDeleteMedia");
        }
        String filePath = intent.getStringExtra("com.motorola.gs.EXTRA_MEDIA_PATH");
        int notifId = intent.getIntExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", -1);

        if (notifId != -1) {
            mNotifHandler.cancelNotification(notifId);
        }

        // delete media from history and local storage
        mHistoryHandler.deleteMedia(filePath);
        if (MediaUtils.deleteMedia(filePath, this)) {
            if (DBG) {
                Log.d(TAG, "Deleted file: " + filePath);
            }
            mNotifHandler.showToastMessage(getString(R.string.toast_msg_media_deleted), MediaUtils.getZapToastIconId(), true, true);
        } else {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - Could not delete file: " + filePath);
            }
            mNotifHandler.showToastMessage(getString(R.string.toast_msg_could_not_delte_file), MediaUtils.getZapToastIconId(), true, true);
        }
    }

    private  void handleActionCancelShare(Intent intent) {
        // A missing uid reads as -1, which matches no in-progress upload and sends the cancel down
        // the history-only path; userVisible defaults to true.
        long uid = intent.getLongExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", -1);
        String shareId = intent.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID");
        int notifId = intent.getIntExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", 0);
        boolean userVisible = intent.getBooleanExtra("com.motorola.gs.EXTRA_CANCEL_USER_VISIBLE", true);
        cancelShare(uid, shareId, notifId, userVisible);
    }

    /**
     * Cancels a share locally, then remotely. A local upload found by uid is flagged canceled,
     * dropped from ZapTracker and marked complete in history. Without one, the share is removed
     * from history by share id. A send-canceled event is posted in both cases. The server is asked
     * to cancel only when a share id is known.
     */
    private void cancelShare(long uid, String shareId, int notifId, boolean userVisible) {
        if (DBG) {
            Log.d(TAG, "Canceling media share (uid: " + uid + ", shareId: " + shareId + ", notifId: " + notifId + ")");
        }
        // this refers to *local* uploads in progress
        BlastTransaction thatBlast = mPhotoUploadsInProgress.get(uid);
        // Photos are looked up first, then videos; a uid is in only one of the two maps because
        // asyncShare inserts by MIME type.
        if (thatBlast == null) {
            thatBlast = mVideoUploadsInProgress.get(uid);
        }
        if (thatBlast != null) {
            // The same object is held by the thread running asyncShare and by the uploader, so
            // setting the flag is what stops them.
            thatBlast.isCanceled = true;
            ZapTracker.getInstance().remove(thatBlast);
            mHistoryHandler.setUploadComplete(thatBlast, 2);
        } else { // if media was never shared by user, this will remove from metadata db only
            // Uses the current account, not a sender field, since an upload to cancel always
            // belongs to this user.
            mHistoryHandler.cancelShare(AccountHelper.getAccount(), shareId);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("com.motorola.gs.EXTRA_NOTIFICATION_ID", notifId);
        InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_SEND_CANCELED, bundle);

        // this refers to *remote* uploads in progress
        if (!TextUtils.isEmpty(shareId)) {
            // A separate CANCEL_SHARE transaction carries the request, so the upload transaction
            // keeps its own status and logging.
            final BlastTransaction thisBlast = new BlastTransaction(BlastTransaction.Type.CANCEL_SHARE);

            thisBlast.shareId = shareId;
            thisBlast.notifId = notifId;
            thisBlast.networkType = ConnectivityUtils.getActiveNetworkType(MotoBlastService.this);
            long now = System.currentTimeMillis();

            // Determine whether we need to get a new auth token for this cancel share action:
            // If local token is valid, move forward with cancelling. Otherwise request new
            // authentication, which will trigger the cancelling in the auth callback.
            TokenInfo tokenInfo = AuthManager.getInstance().getTokenInfo();
            // Same cached-token-or-authenticate choice as for shares; userVisible is passed along
            // either way.
            if (tokenInfo != null) { // if we have a valid local token, we can perform cancelling directly
                if (DBG) {
                    Log.d(TAG, "Local token still valid for " + (tokenInfo.getValidUntil() - now) / 1000 + " sec");
                }
                thisBlast.userToken = tokenInfo.getToken();
                thisBlast.userId = tokenInfo.getUserId();
                asyncCancelShare(thisBlast, userVisible);
            } else {
                // Local token is expired or invalid - re-authenticate before performing canceling
                if (DBG) {
                    Log.d(TAG, "No valid local token, requesting a new one");
                }
                AuthManager.getInstance().authenticate(
                        mAuthManagerCallbackCancelShare, new CancelShareSaveData(thisBlast, userVisible));
            }
        }
    }

    private void handleActionCancelDownload(Intent intent) {
        if (DBG) {
            Log.d(TAG, "handleActionCancelDownload");
        }
        long uid = intent.getLongExtra("com.motorola.gs.EXTRA_TRANSACTION_UID", -1);
        String from = intent.getStringExtra("com.motorola.gs.EXTRA_FROM_ID");
        String shareId = intent.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID");
        int notifId = intent.getIntExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", 0);
        // userVisible is always true here, unlike the shut-down path, so the user gets the
        // canceled toast.
        cancelDownload(uid, from, shareId, notifId, true);
    }

    /**
     * Flags an in-progress download as canceled, removes the sender-plus-share-id entry from the
     * recently downloaded map, optionally shows a toast, updates the tracker and history, and
     * posts a receive-canceled event. No server request is sent.
     */
    private void cancelDownload(long uid, String from, String shareId, int notifId, boolean userVisible) {
        if (DBG) {
            Log.d(TAG, "Canceling media download (uid: " + uid + ", shareId: " + shareId + ", notifId: " + notifId + ")");
        }
        BlastTransaction thatBlast = mMediaDownloadsInProgress.get(uid);

        if (thatBlast != null) {
            thatBlast.isCanceled = true;
        }

        // In this key a null sender or share id becomes the text "null", because Java string
        // concatenation writes null that way.
        String downloadId = from + shareId;
        mRecentlyDownloadedMedias.remove(downloadId);
        if (userVisible) {
            mNotifHandler.showToastMessage(getString(R.string.toast_msg_receiving_canceled), MediaUtils.getReceiveToastIconId(), true, true);
        }
        // Tracker and history are updated only for a download still in progress; the toast and
        // event go out either way.
        if (thatBlast != null) {
            ZapTracker.getInstance().remove(thatBlast);
            mHistoryHandler.setDownloadComplete(thatBlast, 2);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("com.motorola.gs.EXTRA_NOTIFICATION_ID", notifId);
        InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_RECEIVE_CANCELED, bundle);
    }

    /**
     * Builds a REPORT_ABUSE transaction from the intent extras and sends it with the cached token
     * or after authentication.
     */
    private void handleActionReportAbuse(Intent intent) {
        if (DBG) {
            Log.d(TAG, "handleActionReportAbuse");
        }
        final BlastTransaction thisReport = new BlastTransaction(BlastTransaction.Type.REPORT_ABUSE);

        thisReport.from = intent.getStringExtra("com.motorola.gs.EXTRA_FROM_ID");
        thisReport.shareId = intent.getStringExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID");
        thisReport.mediaPath = intent.getStringExtra("com.motorola.gs.EXTRA_REPORT_FILE_PATH");
        thisReport.mediaMimeType = intent.getStringExtra("com.motorola.gs.EXTRA_REPORT_MIMETYPE");
        thisReport.notifId = intent.getIntExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", -1);
        final String timestamp = intent.getStringExtra("com.motorola.gs.EXTRA_REPORT_TIMESTAMP");
        int abuseTypeValue = intent.getIntExtra("com.motorola.gs.EXTRA_ABUSE_TYPE", BlastAbuseType.UNKNOWN.ordinal());
        // The type arrives as an ordinal, defaulting to UNKNOWN's ordinal, and must be a valid
        // index into BlastAbuseType.values().
        thisReport.abuseType = BlastAbuseType.values()[abuseTypeValue];

        if (DBG) {
            Log.d(TAG, "shareId: " + thisReport.shareId + ", timestamp : " + timestamp +
                    ", abuseType: " + thisReport.abuseType + ", notifId: " + thisReport.notifId);
        }

        // Determine if we need to get a new auth token for this report action:
        // If local token is valid, move forward with reporting. Otherwise request new
        // authentication, which will trigger the report in the auth callback.
        long now = System.currentTimeMillis();
        TokenInfo tokenInfo = AuthManager.getInstance().getTokenInfo();
        if (tokenInfo != null) { // if we have a valid local token, we can perform reporting directly
            if (DBG) {
                Log.d(TAG, "Local token still valid for " + (tokenInfo.getValidUntil() - now) / 1000 + " sec");
            }
            thisReport.userToken = tokenInfo.getToken();
            thisReport.userId = tokenInfo.getUserId();
            asyncReportAbuse(thisReport, timestamp);
        } else {
            // Local token is expired or invalid - re-authenticate before performing report
            if (DBG) {
                Log.d(TAG, "No valid local token, requesting a new one");
            }
            AuthManager.getInstance().authenticate(mAuthManagerCallbackReportAbuse, new ReportAbuseSaveData(thisReport, timestamp));
        }
    }

    private void handleActionCallMotocare(Intent intent) {
        if (DBG) {
            Log.d(TAG, "handleActionCallMotocare");
        }
        // Starts an outside activity by a fixed action string. NEW_TASK is needed because the
        // caller is a service.
        Intent motocare = new Intent("com.motorola.genie.GLOBAL_QUESTS_LIST");
        motocare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(motocare);
    }

    /**
     * Marks the transaction as a client failure, using AUTH_NETWORK_ERROR only for a network
     * status and NOT_AUTHORIZED for every other status. It logs through the checkin method that
     * matches the transaction type. Nothing is shown to the user here.
     */
    private void handleAuthFailure(Status status, BlastTransaction thisBlast) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "ERROR - Authentication failed");
        }

        if (thisBlast != null) {
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
            if (status == Status.ERROR_NETWORK) {
                thisBlast.error = BlastConstants.BlastError.AUTH_NETWORK_ERROR;
            } else {
                thisBlast.error = BlastConstants.BlastError.NOT_AUTHORIZED;
            }
            // Reports and cancels have their own checkin events; shares and receives use the
            // general event.
            if (thisBlast.type == BlastTransaction.Type.REPORT_ABUSE) {
                CheckinManager.getInstance().logZapAbuse(thisBlast);
            } else if (thisBlast.type == BlastTransaction.Type.CANCEL_SHARE){
                CheckinManager.getInstance().logZapCancelShare(thisBlast);
            } else {
                CheckinManager.getInstance().logZapEvent(thisBlast);
            }
        }
    }

    /**
     * Sends the remote cancel on a new thread. TransferState.removeSent runs only when the server
     * answered OK and the config supports the full feature.
     */
    private void asyncCancelShare(BlastTransaction thisBlast, boolean userVisible) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                boolean canceled = sendCancelShare(thisBlast, userVisible);
                if (canceled && AppConfig.supportsFullFeature()) {
                    TransferState.getInstance().removeSent(MotoBlastService.this);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * A report needs a location, so this passes waitIfBusy true and waits for any running location
     * poll instead of giving up. Only the presence of result.location is checked, not whether it
     * met the accuracy rule. With no location at all the report fails and is logged.
     */
    private void asyncReportAbuse(BlastTransaction thisReport, String timestamp) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (DBG) {
                    Log.d(TAG, "Reporting abuse - shareId: " + thisReport.shareId);
                }
                thisReport.taskStartTime = System.currentTimeMillis();

                LocationResult result = getLocationForCurrentModality(true);
                if (result == null || result.location == null) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "ERROR - Could not acquire accurate location to report abuse");
                    }
                    mNotifHandler.showDialogMessage(null, getString(R.string.dialog_msg_no_accurate_location), true);
                    thisReport.status = BlastConstants.TransferStatus.FAIL;
                    thisReport.errorType = BlastConstants.BlastErrorType.CLIENT;
                    thisReport.error = BlastConstants.BlastError.LOCATION_NOT_ACCURATE;
                    CheckinManager.getInstance().logZapAbuse(thisReport);
                } else {
                    // Only latitude and longitude are copied, since the report request sends just
                    // those two.
                    thisReport.locLatitude = result.location.getLatitude();
                    thisReport.locLongitude = result.location.getLongitude();
                    sendReportAbuse(thisReport, timestamp);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Builds and posts the share metadata. It makes a thumbnail, optionally writes a reduced JPEG
     * to mediaTmpPath and reports that file's size, then posts and parses the reply. Transport
     * failure, a null reply or unparsable JSON each show a dialog, are logged and return null.
     * Otherwise the parsed reply is returned whatever its status.
     */
    private JSONObject sendShareMetadata(BlastTransaction thisBlast) {
        JSONObject responseJson = null;
        String thumbnail = null;
        String uploadPath = thisBlast.mediaPath;
        int uploadSize = 0;

        // Get thumbnail
        if (DBG) {
            Log.d(TAG, "Creating Base64 thumbnail");
        }

        // The thumbnail is made from the original file with fixed size arguments. It is sent even
        // when a reduced file is uploaded.
        thumbnail = MediaUtils.getBase64Thumbnail(thisBlast.mediaPath, 128, 128);
        if (thumbnail != null && DBG) {
            Log.d(TAG, "Base64 thumbnail created (" + thumbnail.length() + " chars)");
        }

        // first check: if it's a ZZ, AND there is a flag for ZZ
        boolean doZZImageReduction = ZzHandler.getInstance().isZoneActive() &&
                                       S.ZZ_REDUCED_IMAGE.read();
        // second check: if there is a flag for normal image reduction
        boolean doImageReduction = S.REDUCE_IMAGE_UPLOAD_SIZE.read();
        // Reduction is tried only for JPEG images when either setting is on. mediaMimeType is
        // non-null here because checkSharePreconditions refuses a null type.
        if ((doImageReduction || doZZImageReduction) &&
                thisBlast.mediaMimeType.contains("image/jpeg")) {
            thisBlast.mediaTmpPath = MediaUtils.getReducedImageIfSmaller(
                    thisBlast.mediaPath, 1400, 0.75F);
            // A null result means no reduced file was made, and the original path stays the upload
            // path.
            if (thisBlast.mediaTmpPath != null) {
                if (DBG) {
                    Log.d(TAG, "Temp reduced file to upload created: " + thisBlast.mediaTmpPath);
                }
                uploadPath = thisBlast.mediaTmpPath;
            } else {
                if (DBG) {
                    Log.d(TAG, "Using original file");
                }
            }
        }

        // Get upload size
        uploadSize = (int)new File(uploadPath).length();
        if (DBG) {
            Log.d(TAG, "Upload file size: " + uploadSize);
        }

        // The size sent is that of the file actually uploaded, the reduced one when it exists.
        String metadataPayload = createShareMetadataPayloadStr(thisBlast, thumbnail, uploadSize);
        if (DBG) {
            Log.d(TAG, "Sending share metadata to server...");
        }
        String responseStr;

        // Make REST call to the client front end to upload share metadata
        try {
            // Each exception type maps to its own transport error. ConnectionException also
            // records the HTTP status it carries.
            responseStr = ConnectivityUtils.sendPostRequest(UrlHelper.getShareMetadata(),
                                                            metadataPayload, thisBlast.userToken, thisBlast.userId, true);
        } catch (UnknownHostException e) {
            mNotifHandler.showNetworkConnectionErrorDialog();
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.TRANSPORT;
            thisBlast.error = BlastConstants.BlastError.UNKNOWN_HOST_EXCEPTION;
            CheckinManager.getInstance().logZapEvent(thisBlast);
            return null;
        } catch (ConnectionException e) {
            mNotifHandler.showServerErrorDialog();
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.TRANSPORT;
            thisBlast.error = BlastConstants.BlastError.CONNECTION_EXCEPTION;
            thisBlast.httpStatusCode = e.getStatusCode();
            CheckinManager.getInstance().logZapEvent(thisBlast);
            return null;
        }

        // A null body counts as a server EMPTY_RESPONSE, and the caller gets the same null return
        // as for transport errors.
        if (responseStr == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - Empty server response");
            }
            mNotifHandler.showServerErrorDialog();
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
            thisBlast.error = BlastConstants.BlastError.EMPTY_RESPONSE;
            CheckinManager.getInstance().logZapEvent(thisBlast);
        } else {
            try {
                // Only JSON syntax is checked here; the status and fields are read by asyncShare.
                responseJson = new JSONObject(responseStr);
                if (DBG) {
                    Log.d(TAG, "Share Metadata Response:");
                    LogUtils.dump(TAG, responseJson);
                }
            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Response not parsable: " + e);
                }
                mNotifHandler.showServerErrorDialog();
                thisBlast.status = BlastConstants.TransferStatus.FAIL;
                thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
                thisBlast.error = BlastConstants.BlastError.RESPONSE_NOT_PARSABLE;
                CheckinManager.getInstance().logZapEvent(thisBlast);
            }
        }

        return responseJson;
    }

    /**
     * Posts a cancel for thisBlast.shareId and returns true only when the server answers OK. Every
     * outcome is logged through logZapCancelShare. Dialogs and toasts appear only when userVisible
     * is true.
     */
    private boolean sendCancelShare(BlastTransaction thisBlast, boolean userVisible) {
        String imei = ConnectivityUtils.getImei(this);
        JSONObject requestJson = new JSONObject();

        try {
            requestJson.put("from", thisBlast.userAccount);
            requestJson.put("share", thisBlast.shareId);
            requestJson.put(S.IMEI.name, imei);
            if (DBG) {
                Log.d(TAG, "Cancel Share Request:");
                LogUtils.dump(TAG, requestJson);
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - Cancel Share request error: " + e);
            }
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.CLIENT;
            thisBlast.error = BlastConstants.BlastError.REQUEST_ERROR;
            CheckinManager.getInstance().logZapCancelShare(thisBlast);
            return false;
        }

        if (DBG) Log.d(TAG, "Sending Cancel Share (POST) Request to " + UrlHelper.getCancelShare());
        String responseStr = null;
        // Transport errors return false right after logging. Only a received body reaches the
        // status check below.
        try {
            responseStr = ConnectivityUtils.sendPostRequest(
                    UrlHelper.getCancelShare(), requestJson.toString(), thisBlast.userToken, thisBlast.userId, true);
        } catch (UnknownHostException e) {
            if (userVisible) {
                mNotifHandler.showNetworkConnectionErrorDialog();
            }
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.TRANSPORT;
            thisBlast.error = BlastConstants.BlastError.UNKNOWN_HOST_EXCEPTION;
            CheckinManager.getInstance().logZapCancelShare(thisBlast);
            return false;
        } catch (ConnectionException e) {
            if (userVisible) {
                mNotifHandler.showServerErrorDialog();
            }
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.TRANSPORT;
            thisBlast.error = BlastConstants.BlastError.CONNECTION_EXCEPTION;
            thisBlast.httpStatusCode = e.getStatusCode();
            CheckinManager.getInstance().logZapCancelShare(thisBlast);
            return false;
        }

        if (responseStr == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - Cancel Share empty server response");
            }
            if (userVisible) {
                mNotifHandler.showServerErrorDialog();
            }
            thisBlast.status = BlastConstants.TransferStatus.FAIL;
            thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
            thisBlast.error = BlastConstants.BlastError.EMPTY_RESPONSE;
            CheckinManager.getInstance().logZapCancelShare(thisBlast);
            return false;
        } else {
            try {
                JSONObject responseJson = new JSONObject(responseStr);
                StatusCode status = StatusCode.codeOf(responseJson.getString("status"));
                if (DBG) {
                    Log.d(TAG, "Cancel Share Response:");
                    LogUtils.dump(TAG, responseJson);
                }

                // Any status other than OK, including an unknown one, is logged as INVALID_STATUS
                // with the status name as extra.
                if (status == StatusCode.OK) {
                    if (DBG) {
                        Log.d(TAG, "Cancel Share status: SUCCESS");
                    }
                    if (userVisible) {
                        mNotifHandler.showToastMessage(getString(R.string.toast_msg_sharing_canceled), MediaUtils.getSendToastIconId(), true, true);
                    }
                    thisBlast.status = BlastConstants.TransferStatus.SUCCESS;
                    CheckinManager.getInstance().logZapCancelShare(thisBlast);
                    return true;
                } else {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "ERROR - Cancel Share invalid status: " + status);
                    }
                    if (userVisible) {
                        mNotifHandler.showServerErrorDialog();
                    }
                    thisBlast.status = BlastConstants.TransferStatus.FAIL;
                    thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
                    thisBlast.error = BlastConstants.BlastError.INVALID_STATUS;
                    thisBlast.errorExtra = status.name();
                    CheckinManager.getInstance().logZapCancelShare(thisBlast);
                    return false;
                }

            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Cancel Share response not parsable: " + e);
                }
                if (userVisible) {
                    mNotifHandler.showServerErrorDialog();
                }
                thisBlast.status = BlastConstants.TransferStatus.FAIL;
                thisBlast.errorType = BlastConstants.BlastErrorType.SERVER;
                thisBlast.error = BlastConstants.BlastError.RESPONSE_NOT_PARSABLE;
                CheckinManager.getInstance().logZapCancelShare(thisBlast);
                return false;
            }
        }
    }

    /**
     * Posts the report with location, timestamp, version, device id and abuse type. OK marks the
     * media as reported. NOT_FOUND means the server wants the media itself, so it is uploaded to
     * the returned URL and success depends on that upload. Each outcome is logged once, either
     * before an early return or by the call after the status branches.
     */
    private void sendReportAbuse(BlastTransaction thisReport, String reportTimestamp) {
        String url = UrlHelper.getReportAbuse();

        JSONObject requestJson = new JSONObject();
        String imei = ConnectivityUtils.getImei(this);

        try {
            requestJson.put("shareId", thisReport.shareId);
            requestJson.put("from", thisReport.from);
            requestJson.put("lat", thisReport.locLatitude);
            requestJson.put("lng", thisReport.locLongitude);
            requestJson.put("ts", reportTimestamp);
            requestJson.put("version", AppConfig.getVersionCode());
            requestJson.put(S.IMEI.name, imei);
            requestJson.put("abuseType", thisReport.abuseType.ordinal());
            if (DBG) {
                Log.d(TAG, "Report Abuse Request:");
                LogUtils.dump(TAG, requestJson);
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Report Abuse request error: " + e);
            }
            thisReport.status = BlastConstants.TransferStatus.FAIL;
            thisReport.errorType = BlastConstants.BlastErrorType.CLIENT;
            thisReport.error = BlastConstants.BlastError.REQUEST_ERROR;
            CheckinManager.getInstance().logZapAbuse(thisReport);
            return;
        }

        if (DBG) Log.d(TAG, "Sending Report Abuse POST to server:");
        if (DBG) Log.d(TAG, "URL: " + url);
        String responseStr = null;
        try {
            responseStr = ConnectivityUtils.sendPostRequest(url, requestJson.toString(), thisReport.userToken, thisReport.userId, true);
        } catch (UnknownHostException e) {
            mNotifHandler.showNetworkConnectionErrorDialog();
            thisReport.status = BlastConstants.TransferStatus.FAIL;
            thisReport.errorType = BlastConstants.BlastErrorType.TRANSPORT;
            thisReport.error = BlastConstants.BlastError.UNKNOWN_HOST_EXCEPTION;
            CheckinManager.getInstance().logZapAbuse(thisReport);
            return;
        } catch (ConnectionException e) {
            mNotifHandler.showServerErrorDialog();
            thisReport.status = BlastConstants.TransferStatus.FAIL;
            thisReport.errorType = BlastConstants.BlastErrorType.TRANSPORT;
            thisReport.error = BlastConstants.BlastError.CONNECTION_EXCEPTION;
            thisReport.httpStatusCode = e.getStatusCode();
            CheckinManager.getInstance().logZapAbuse(thisReport);
            return;
        }

        // An empty reply is recorded here as a transport error; later, unparsable replies are
        // recorded as server or client errors.
        if (responseStr == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR - Report Abuse empty server response");
            }
            mNotifHandler.showServerErrorDialog();
            thisReport.status = BlastConstants.TransferStatus.FAIL;
            thisReport.errorType = BlastConstants.BlastErrorType.TRANSPORT;
            thisReport.error = BlastConstants.BlastError.EMPTY_RESPONSE;
            CheckinManager.getInstance().logZapAbuse(thisReport);
        } else {
            try {
                JSONObject responseJson = new JSONObject(responseStr);
                StatusCode status = StatusCode.codeOf(responseJson.getString("status"));
                if (DBG) {
                    Log.d(TAG, "Report Abuse Response:");
                    LogUtils.dump(TAG, responseJson);
                }

                // On success the report notification is cancelled and the history entry for the
                // file is marked as reported.
                if (status == StatusCode.OK) {
                    mNotifHandler.cancelNotification(thisReport.notifId);
                    mNotifHandler.showToastMessage(getString(R.string.toast_msg_report_sent), MediaUtils.getZapToastIconId(), true, true);
                    thisReport.status = BlastConstants.TransferStatus.SUCCESS;
                    mHistoryHandler.setAbuseReported(this, thisReport.mediaPath, true);
                } else if (status == StatusCode.NOT_FOUND) {
                    // The media is not on the server yet, so we have to upload it now
                    try {
                        // The upload URL is read only for NOT_FOUND. A missing URL logs and
                        // returns early, so the shared log below is not reached twice.
                        String uploadUrl = responseJson.getString("uploadUrl");
                        // Force upload to be always using secure connection
                        if (uploadUrl != null) {
                            uploadUrl = uploadUrl.replaceAll("http://", "https://");
                        }
                        thisReport.mediaUrl = uploadUrl;
                    } catch (JSONException e) {
                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "ERROR - Report Abuse response not parsable: " + e);
                        }
                        thisReport.status = BlastConstants.TransferStatus.FAIL;
                        thisReport.errorType = BlastConstants.BlastErrorType.SERVER;
                        thisReport.error = BlastConstants.BlastError.RESPONSE_NOT_PARSABLE;
                        CheckinManager.getInstance().logZapAbuse(thisReport);
                        mNotifHandler.showServerErrorDialog();
                        return;
                    }

                    // In Wi-Fi-only mode without Wi-Fi this only shows a toast; the upload below
                    // still runs.
                    if (mSettings.isWifiOnlyEnabled() && !ConnectivityUtils.isWifiConnected(this)) {
                        if (Log.isLoggable(TAG, Log.WARN)) {
                            Log.w(TAG, "WARN - WiFi Only mode selected, but WiFi is not available");
                        }
                        mNotifHandler.showToastMessage(getString(R.string.notif_error_media_transfer_wifi_only_text),
                                                       MediaUtils.getZapToastIconId(), true, true);
                    }
                    // Success is handled like the OK case: the notification is cancelled, a sent
                    // toast is shown and history is marked.
                    if (ConnectivityUtils.uploadMediaToServer(
                            thisReport, System.currentTimeMillis(), false, null, 1000, true, null, this, true)) {
                        mNotifHandler.cancelNotification(thisReport.notifId);
                        mNotifHandler.showToastMessage(getString(R.string.toast_msg_report_sent), MediaUtils.getZapToastIconId(), true, true);
                        thisReport.status = BlastConstants.TransferStatus.SUCCESS;
                        mHistoryHandler.setAbuseReported(this, thisReport.mediaPath, true);
                    } else {
                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "ERROR - Report Abuse upload failed");
                        }
                        mNotifHandler.showServerErrorDialog();
                        thisReport.status = BlastConstants.TransferStatus.FAIL;
                        // Keeps any error type the upload recorded on the transaction; only when
                        // none was set does it fall back to CLIENT with UPLOAD_FAILED.
                        if (thisReport.errorType == BlastConstants.BlastErrorType.UNKNOWN) {
                            thisReport.errorType = BlastConstants.BlastErrorType.CLIENT;
                            thisReport.error = BlastConstants.BlastError.UPLOAD_FAILED;
                        }
                    }
                } else {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "ERROR - Report Abuse invalid status: " + status);
                    }
                    mNotifHandler.showServerErrorDialog();
                    thisReport.status = BlastConstants.TransferStatus.FAIL;
                    thisReport.errorType = BlastConstants.BlastErrorType.SERVER;
                    thisReport.error = BlastConstants.BlastError.INVALID_STATUS;
                    thisReport.errorExtra = status.name();
                }

                // The one log for OK, for NOT_FOUND with a URL, and for other statuses.
                CheckinManager.getInstance().logZapAbuse(thisReport);

            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Report Abuse response not parsable: " + e);
                }
                thisReport.status = BlastConstants.TransferStatus.FAIL;
                thisReport.errorType = BlastConstants.BlastErrorType.CLIENT;
                thisReport.error = BlastConstants.BlastError.RESPONSE_NOT_PARSABLE;
                CheckinManager.getInstance().logZapAbuse(thisReport);
                mNotifHandler.showServerErrorDialog();
            }
        }
    }

    /**
     * Builds the metadata JSON string. It holds the account, direction range, timestamp, zone ids
     * when in a zone, location, distance, thumbnail, MIME type, size as a string, app type and
     * versions, device id, PIN fields and device model. It returns null if building the JSON
     * fails.
     */
    private String createShareMetadataPayloadStr(BlastTransaction thisBlast, String thumbnail, int uploadSize) {
        long time = System.currentTimeMillis();
        String modality = S.MODALITY_STATE.read();
        int version = AppConfig.getVersionCode();
        int distance = S.SHARE_DISTANCE.read();
        // Vehicle modality uses its own share distance setting instead of the normal one; any
        // other or null modality keeps SHARE_DISTANCE.
        if (modality != null && modality.equals("MODALITY_VEHICLE")) {
            distance = S.VEHICLE_SHARE_DISTANCE.read();
        }
        int appType = AppConfig.getAppType().getValue();
        int settingsVersion = S.SETTINGS_VERSION.read();
        String imei = ConnectivityUtils.getImei(this);

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("from", thisBlast.userAccount);
            jsonObj.put("directionStart", thisBlast.directionStart);
            jsonObj.put("directionStop", thisBlast.directionStop);
            jsonObj.put("ts", time);

            // Zone shares add the owner and zone id; latitude and longitude are still sent and
            // stay at whatever the transaction holds.
            if (thisBlast.isInZone) {
                jsonObj.put("zzOwner", thisBlast.zzOwner);
                jsonObj.put("zzid", thisBlast.zzId);
            }

            jsonObj.put("lat", thisBlast.locLatitude);
            jsonObj.put("lng", thisBlast.locLongitude);
            jsonObj.put("distance", distance);
            jsonObj.put("thumbnail", thumbnail);
            jsonObj.put("mimeType", thisBlast.mediaMimeType);
            // Size is sent as a decimal string, unlike the numeric fields around it.
            jsonObj.put("size", Integer.toString(uploadSize));
            jsonObj.put("appType", appType);
            jsonObj.put("version", version);
            jsonObj.put(S.SETTINGS_VERSION.name, settingsVersion);
            jsonObj.put(S.IMEI.name, imei);

            // A null or empty PIN makes the share public and sends no pin field; otherwise both
            // publicShare false and the PIN are sent.
            if (TextUtils.isEmpty(thisBlast.pin)) {
                jsonObj.put("publicShare", true);
            } else {
                jsonObj.put("publicShare", false);
                jsonObj.put("pin", thisBlast.pin);
            }
            jsonObj.put("deviceModel", AppConfig.getDeviceModelInfo());
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ERROR generating metadata JSON payload");
            }
            return null;
        }

        if (DBG) {
            Log.d(TAG, "Share Metadata Request:");
            LogUtils.dump(TAG, jsonObj);
        }

        return jsonObj.toString();
    }

    private boolean isWaitingForLocation(BlastTransaction thisBlast) {
        // Zone actions never wait on location, so they are never reported busy. Other actions see
        // the shared polling flag.
        return thisBlast.isInZone ? false : mIsWaitingForLocation;
    }

    /**
     * Returns the best known location allowed for the current movement state, polling for a better
     * one when needed. A satisfying location returns at once. Otherwise, unless another thread is
     * polling and waitIfBusy is false, it takes mLocationLock, starts updates and a Wi-Fi scan,
     * and checks again every 2 s until satisfied or out of time. The result may still be
     * unsatisfied; null means busy.
     */
    private LocationResult getLocationForCurrentModality(boolean waitIfBusy) {
        long maxAgeMillis;

        // Get location max age for current modality
        if (AppConfig.supportsFullFeature()) {
            // Full-feature devices choose the maximum location age by modality, starting from the
            // no-modality value. A null or unlisted modality string keeps that default.
            maxAgeMillis = S.LOCATION_MAX_AGE_MODALITY_NONE.read();
            String modality = S.MODALITY_STATE.read();

            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Current modality: " + modality);
            }

            if (modality != null) {
                if (modality.equals("MODALITY_WALKING")) {
                    maxAgeMillis = S.LOCATION_MAX_AGE_WALKING.read();
                } else if (modality.equals("MODALITY_RUNNING")) {
                    maxAgeMillis = S.LOCATION_MAX_AGE_RUNNING.read();
                } else if (modality.equals("MODALITY_VEHICLE")) {
                    maxAgeMillis = S.LOCATION_MAX_AGE_VEHICLE.read();
                }
            }
            if (DBG) {
                Log.d(TAG, "Location age for this modality: " + maxAgeMillis/1000 + " secs");
            }
        } else {
            // Without full-feature support a single age setting applies, whatever the modality.
            maxAgeMillis = S.LOCATION_MAX_AGE_NO_MODALITY.read();
            if (DBG) {
                Log.d(TAG, "No modality support, Location age: " + maxAgeMillis/1000 + " secs");
            }
        }

        // The age limit decides what counts as satisfied; the provider's result is assumed
        // non-null, since it is used without a check.
        LocationResult result = BlastLocationProvider.getBestLastKnownLocation(this, maxAgeMillis);

        if (result.hasSatisfiedLocation()) {
            // We have a known location that is good enough; request updates if it's old or not accurate
            if (DBG) {
                Log.d(TAG, "Known location satisfies required conditions");
            }

            long locAge = result.getAge();
            if (DBG) {
                Log.d(TAG, "Known location age: " + (locAge / 1000) + " secs");
            }

            // Keep it current
            if (locAge > 300000 || result.location.getAccuracy() > 100) {
                // Example: a location 400 s old, or one with accuracy 150, is still returned, but
                // updates are requested, with the two provider flags set from whether Wi-Fi is
                // connected. A location 60 s old with accuracy 30 requests nothing.
                boolean connectedWifi = ConnectivityUtils.isWifiConnected(MotoBlastService.this);
                BlastLocationProvider.getInstance().requestUpdates(!connectedWifi, connectedWifi);
            }
        } else if (!mIsWaitingForLocation || waitIfBusy) {
            // A caller with waitIfBusy true blocks here while another poll runs. It then raises
            // the flag again and polls in turn.
            synchronized (mLocationLock) {
                // First flag it up so no other task uses this one at the same time
                mIsWaitingForLocation = true;
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Known location does not satisfy required conditions - starting updates");
                }

                // Known location is different or not good enough, so request updates
                BlastLocationProvider.getInstance().requestUpdates(true, true);


                // Trigger a WiFi scan (if WiFi is enabled) to help on obtaining
                // an accurate location faster.
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                // A Wi-Fi scan is started only when Wi-Fi is on; it is requested and not awaited.
                if (wifiManager != null && wifiManager.isWifiEnabled()) {
                    if (DBG) {
                        Log.d(TAG, "Triggering WiFi scan to help on obtaining accurate location");
                    }
                    wifiManager.startScan();
                }

                // While that is done by our provider, sit around and wait a bit
                long startTime = System.currentTimeMillis();
                // Example: with a 10000 ms limit the loop sleeps 2 s per pass for about five
                // passes. The verifying toast appears once, on the third pass, about 4 s in.
                long retryInterval = TimeUnit.SECONDS.toMillis(2);
                // The wait limit depends on whether all location settings are on, using one of two
                // configured times.
                long retryMaxTime = BlastLocationProvider.getInstance().areAllLocationSettingsEnabled() ? S.LOCATION_RETRY_MAX_TIME_SETTINGS_ENABLED.read() :
                                                                                                             S.LOCATION_RETRY_MAX_TIME_SETTINGS_DISABLED.read();
                long retryMaxTimeEpoch = startTime + retryMaxTime;
                int numRetries = 0;
                boolean atLeastOneToastShown = false;

                // The loop checks the result before sleeping, so a location that is satisfied on
                // the first recheck ends the wait at once.
                while (!result.hasSatisfiedLocation() && System.currentTimeMillis() < retryMaxTimeEpoch) {
                    numRetries++;
                    if (numRetries > 2 && !atLeastOneToastShown) {
                        // Show message for toast without icon, so user knows something is happening
                        atLeastOneToastShown = true;
                        mNotifHandler.showToastMessage(getString(R.string.toast_msg_verifying_location), 0, true, false);
                    }
                    SystemClock.sleep(retryInterval);
                    if (DBG) {
                        Log.d(TAG, "Retrying location " + numRetries);
                    }
                    result = BlastLocationProvider.getBestLastKnownLocation(this, maxAgeMillis);
                }

                // Clear out state of busy
                mIsWaitingForLocation = false;
            }
        } else {
            // Busy and not waiting: null tells the caller to drop its action with a toast.
            result = null;
        }

        return result;
    }

    /**
     * Counts accepted shares whose time is strictly later than now minus the window. Example: a
     * 60000 ms window at now=100000 counts entries after 40000, and one at exactly 40000 is not
     * counted. It is synchronized on the service instance.
     */
    private synchronized int getNumUploadsSince(long timeAgoMillis) {
        Iterator<Entry<Long, Long> > it = mLastItemsShared.entrySet().iterator();
        long compTime = System.currentTimeMillis() - timeAgoMillis;
        int numUploads = 0;

        while (it.hasNext()) {
            Map.Entry<Long, Long> pairs = it.next();
            long time = pairs.getValue();
            if (time > compTime) {
                numUploads++;
            }
        }

        return numUploads;
    }

    private boolean isGalleryPkg(String pkg) {
        // Case-insensitive substring test on the package name that requires both fixed substrings;
        // a null package never matches.
        return pkg != null && pkg.toLowerCase(Locale.ROOT).contains("gallery") && pkg.toLowerCase(Locale.ROOT).contains("motorola");
    }

    /**
     * Returns the package of the top activity of the most recent task, or null when the list is
     * empty. On newer platform versions getRunningTasks may report only the caller's own tasks.
     */
    private String getForegroundApp() {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = am.getRunningTasks(1);

        if (list != null && list.size() > 0) {
            return list.get(0).topActivity.getPackageName();
        }

        return null;
    }

    @SuppressWarnings("deprecation")
    private boolean isPhoneLocked() {
        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // True while the keyguard restricts input, which includes a shown lock screen.
        return km.inKeyguardRestrictedInputMode(); // deprecated in API 16
    }

    /**
     * Allow-list check. This app's own package always passes. Otherwise the setting is a
     * pipe-separated list matched case-insensitively and exactly, plus one wildcard entry that
     * accepts any package containing a fixed dotted segment. Example: "com.a.b|com.c.d" allows
     * "COM.A.B" but not "com.a.bx". A null or empty list allows only this app.
     */
    private boolean allowGestureForPackage(String foregroundApp) {
        boolean allow = false;
        if (foregroundApp != null) {
            String p = foregroundApp.toLowerCase(Locale.ROOT);
            if (p.equals(getPackageName().toLowerCase(Locale.ROOT))) {
                if (DBG) {
                    Log.d(TAG, "Package is Zap app - Allowing gesture for package");
                }
                allow = true;
            } else {
                String pkgList = S.PACKAGES_TO_ALLOW_GESTURE.read();
                if (pkgList != null && !pkgList.isEmpty()) {
                    // split takes a regex, so the pipe is escaped. Only the whole list is trimmed,
                    // so spaces around a pipe become part of an entry and keep it from matching.
                    String[] pkgArray = pkgList.trim().split("\\|");
                    for (String pkg : pkgArray) {
                        if (DBG) {
                            Log.d(TAG, "Pkg to allow gesture: " + pkg);
                        }
                        if (pkg.toLowerCase(Locale.ROOT).equals(p) ||
                            (pkg.toLowerCase(Locale.ROOT).equals("*.motorola.*") && p.contains(".motorola."))) {
                            if (DBG) {
                                Log.d(TAG, "Allowing gesture for package");
                            }
                            allow = true;
                            break;
                        }
                    }
                }
            }
        }

        return allow;
    }

    /**
     * Block-list check with the same pipe-separated, case-insensitive exact matching but no
     * wildcard. A null package or an empty list blocks nothing.
     */
    private boolean ignoreGestureForPackage(String foregroundApp) {
        boolean ignore = false;
        if (foregroundApp != null) {
            String p = foregroundApp.toLowerCase(Locale.ROOT);
            String pkgList = S.PACKAGES_TO_IGNORE_GESTURE.read();
            if (p != null && pkgList != null && !pkgList.isEmpty()) {
                String[] pkgArray = pkgList.trim().split("\\|");
                for (String pkg : pkgArray) {
                    if (DBG) {
                        Log.d(TAG, "Pkg to ignore gesture: " + pkg);
                    }
                    if (pkg.toLowerCase(Locale.ROOT).equals(p)) {
                        if (DBG) {
                            Log.d(TAG, "Ignoring gesture for package");
                        }
                        ignore = true;
                        break;
                    }
                }
            }
        }

        return ignore;
    }
}
