/*
 * Runs one receive poll against the server on a background thread. start posts a task to the main
 * looper that launches an AsyncTask, whose doInBackground checks the shared BlastTransaction, asks
 * the server for available items and acts on each one. getReceiveMetadata builds the JSON request
 * body, including an exclude list of transfers already handled, sends it, and passes the reply to
 * getAvailableItemsFromServerResponse. That method keeps only the items worth acting on and flags
 * authentication trouble with an "authErr" key. The task then clones the transaction for each OK
 * item and queues it on a MultipleDownloadsManager, reacts to lock, pin, message and zone
 * statuses, and records outcomes through CheckinManager. The recently-downloaded map is shared
 * with the caller and the downloads manager, so start must run before any poll, and any later
 * start call returns at once.
 */
package com.motorola.zap;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.BlastConstants.BlastAbuseAction;
import com.motorola.zap.BlastConstants.BlastError;
import com.motorola.zap.BlastConstants.BlastErrorType;
import com.motorola.zap.BlastConstants.StatusCode;
import com.motorola.zap.BlastConstants.TransferStatus;
import com.motorola.zap.auth.AuthManager;
import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.provider.TCH;
import com.motorola.zap.ui.BlastSettings;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.ConnectivityUtils.ConnectionException;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzInviteStore;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ZzState.ZzInfo;
import com.motorola.zap.zz.ui.ZzExpiredUiHandler;
import com.motorola.zap.zz.ui.ZzHandleInviteUiHandler;
import com.motorola.zap.zz.ui.ZzLeaveUiHandler;
import com.motorola.zap.zz.ui.ZzSyncStateUiHandler;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AsyncDownloader {

    private static final String LOG_TAG = "MOTGS-AsyncDownloader";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /** Are we already started ? (used to prevent multiple starts) */
    private boolean mIsStarted = false;

    /**
     * Collaborators are fetched from singletons in the constructor; the history handler is created
     * once per instance and serves both the exclude-list queries and the duplicate checks.
     */
    private Context mContext = null;
    private BlastSettings mSettings = null;
    private NotificationsHandler mNotifHandler = null;
    private final HistoryHandler mHistoryHandler = new HistoryHandler();
    /**
     * Template transaction holding the account, token, location, pin and zone data for this poll.
     * Every request reads it, request-level failures write their status into it, and each returned
     * item works on its own clone.
     */
    private BlastTransaction mCommonBlast = null;
    /**
     * True when this poll was started as an authentication retry. It skips the initial 3 second
     * delay, and it turns a second ERR_001 into a final "fail" instead of another authenticate
     * call.
     */
    private boolean mIsRetryingAuth = false;

    /**
     * Local queue of items just received, used to avoid downloading content again
     * before the history has been updated.
     * The Long value contains the timestamp when the entry was added.
     * The Key is the sender account followed by the share id.
     */
    private Map<String, Long> mRecentlyDownloaded = null;
    private Map<String, Long> mRecentlyUploaded = null;
    /**
     * Created in the constructor. start then hands it the same in-progress and recently-downloaded
     * maps this class uses, so both share one duplicate-tracking state.
     */
    private MultipleDownloadsManager mMultipleDownloadManager = null;
    /**
     * Passed to AuthManager.authenticate when the server reports ERR_001, so the retried poll can
     * be driven from outside this class.
     */
    private AuthManager.Callback mAuthManagerCallback = null;
    
    /**
     * Only captures collaborators. No network or thread work happens until start is called, and
     * the shared maps stay null until then.
     */
    public AsyncDownloader(Context context, BlastTransaction blast) {
        mContext = context;
        mSettings = BlastSettings.getInstance();
        mNotifHandler = NotificationsHandler.getInstance();
        mCommonBlast = blast;
        mMultipleDownloadManager = new MultipleDownloadsManager(context);
    }
    
    /**
     * The synchronized check-and-set lets only the first caller proceed, even across threads. The
     * maps are kept by reference, so entries added during the poll are visible to the caller and
     * to the downloads manager.
     */
    public void start(Map<String, Long> recentlyDownloaded, Map<String, Long> recentlyUploaded, Map<Long, BlastTransaction> downloadsInProgress, AuthManager.Callback authManagerCallback, boolean isRetryingAuth) {
        synchronized (this) {        	
            if (mIsStarted) return;
            mIsStarted = true;
        }
        mRecentlyDownloaded = recentlyDownloaded;
        mRecentlyUploaded = recentlyUploaded;
        mMultipleDownloadManager.setDownloadsInProgressMap(downloadsInProgress);
        mMultipleDownloadManager.setRecentlyDownloadedMap(recentlyDownloaded);
        mAuthManagerCallback = authManagerCallback;
        mIsRetryingAuth = isRetryingAuth;
        
        //Prepare the first operation to be executed (MessageQueue - FIFO)
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper makes the AsyncTask get created and executed from the main
        // thread. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks rather than queue
        // behind them on the default serial executor.
        Runnable task = new Runnable() {
            public void run() {
                AsyncDownloaderTask downloaderTask = new AsyncDownloaderTask();
                downloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
        mainHandler.post(task);
    }
    
    /**
     * Returns null on any build, transport or parse failure, after setting status FAIL with an
     * error type and code on mCommonBlast and logging the event. Otherwise it returns the filtered
     * object, which may carry "authErr" instead of usable items. Error dialogs appear only for
     * manual polls, where isAuto is false.
     */
    private JSONObject getReceiveMetadata() {
        JSONObject availableItems = null;
        
        final int appType = AppConfig.getAppType().getValue();
        final int versionNumber = AppConfig.getVersionCode();
        final int settingsVersion = S.SETTINGS_VERSION.read();
        final String deviceImei = ConnectivityUtils.getImei(mContext);
        // Stays null outside a zone. Inside a zone it holds the unacked zone transfers that were
        // sent as excludes, and they are marked acked only after the server has replied.
        List<Transfer> zzDownloadList = null;
        JSONObject bodyJson = new JSONObject();
        
        try {
            bodyJson.put("from", mCommonBlast.userAccount);
            bodyJson.put("direction", Integer.toString(mCommonBlast.direction));
            bodyJson.put("lat", Double.toString(mCommonBlast.locLatitude));
            bodyJson.put("lng", Double.toString(mCommonBlast.locLongitude));
            // Zone polls exclude this zone's transfers that are still unacked. All other polls
            // exclude anything completed in the last two minutes.
            if (mCommonBlast.isInZone) {
                bodyJson.put("zzOwner", mCommonBlast.zzOwner);
                bodyJson.put("zzid", mCommonBlast.zzId);
                zzDownloadList = putZzExcludeList(bodyJson);
            } else {
                putExcludeList(bodyJson);
            }           
            bodyJson.put("version", versionNumber);
            bodyJson.put(S.SETTINGS_VERSION.name, settingsVersion);
            bodyJson.put("appType", appType);
            bodyJson.put(S.IMEI.name, deviceImei);
            bodyJson.put("deviceModel", AppConfig.getDeviceModelInfo());      
            // The pin is sent only when non-empty, so an empty pin behaves the same as no pin.
            if (!TextUtils.isEmpty(mCommonBlast.pin)) {
                bodyJson.put("pin", mCommonBlast.pin);
            }
        } catch (JSONException e) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "ERROR - Could not created get metadata request Json body. " + e);
            mCommonBlast.status = TransferStatus.FAIL;
            mCommonBlast.errorType = BlastErrorType.CLIENT;
            mCommonBlast.error = BlastError.REQUEST_ERROR;
            CheckinManager.getInstance().logZapEvent(mCommonBlast);
            return availableItems;
        }
        // send request and retrieve server response (check Exceptions catched)
        if(DBG) Log.d(LOG_TAG, "Sending Get Metadata (POST) Request to " + UrlHelper.getGetMetadata());
        String serverGetMetadataResponse = null;
        try {
            serverGetMetadataResponse = 
                    ConnectivityUtils.sendPostRequest(UrlHelper.getGetMetadata(), bodyJson.toString(),
                                                      mCommonBlast.userToken, mCommonBlast.userId, true);
        } catch (UnknownHostException e) {
            // request failed - abort
            if (!mCommonBlast.isAuto) mNotifHandler.showNetworkConnectionErrorDialog();
            mCommonBlast.status = TransferStatus.FAIL;
            mCommonBlast.errorType = BlastErrorType.TRANSPORT;
            mCommonBlast.error = BlastError.UNKNOWN_HOST_EXCEPTION;
            CheckinManager.getInstance().logZapEvent(mCommonBlast);
            return availableItems;
        } catch (ConnectionException e) {
            // server returned error - abort
            if (!mCommonBlast.isAuto) mNotifHandler.showServerErrorDialog();
            mCommonBlast.status = TransferStatus.FAIL;
            mCommonBlast.errorType = BlastErrorType.TRANSPORT;
            mCommonBlast.error = BlastError.CONNECTION_EXCEPTION;
            mCommonBlast.httpStatusCode = e.getStatusCode();
            CheckinManager.getInstance().logZapEvent(mCommonBlast);
            return availableItems;
        }
        
        // check if server was not able to reply with the Get Metadata response
        if (serverGetMetadataResponse == null) {
        	if (Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "Empty server response");
        	if (!mCommonBlast.isAuto) mNotifHandler.showServerErrorDialog();
            mCommonBlast.status = TransferStatus.FAIL;
            mCommonBlast.errorType = BlastErrorType.SERVER;
            mCommonBlast.error = BlastError.EMPTY_RESPONSE;
            CheckinManager.getInstance().logZapEvent(mCommonBlast);
        } else {
        	// parse server response and check the availableItems JSON
        	availableItems = getAvailableItemsFromServerResponse(serverGetMetadataResponse);        	
            // An authErr result is returned as is, without any failure status or ack update, so
            // the task can decide whether to show the authentication dialog.
            if (availableItems != null && availableItems.has("authErr")) {
            	if (Log.isLoggable(LOG_TAG, Log.INFO))
            		Log.i(LOG_TAG, "availableItems Json has authErr field");
            } else {
                 if (availableItems == null) {
                     if (Log.isLoggable(LOG_TAG, Log.ERROR))
                     	Log.e(LOG_TAG, "Invalid server response");
                     if (!mCommonBlast.isAuto) mNotifHandler.showServerErrorDialog();
                     mCommonBlast.status = TransferStatus.FAIL;
                     mCommonBlast.errorType = BlastErrorType.SERVER;
                     mCommonBlast.error = BlastError.INVALID_RESPONSE;
                     CheckinManager.getInstance().logZapEvent(mCommonBlast);
                 }
                 // Runs for any reply without authErr, including one that failed to parse. Each
                 // transfer sent in the zone exclude list is marked as acked.
                 if (zzDownloadList != null) {
                     updateDb(zzDownloadList);
                 }
            }
        }
        return availableItems;
    }
    
    /**
     * The cutoff is two minutes back. For example, at a clock of 1,000,000 ms the cutoff is
     * 880,000 ms. The cursor is closed in finally even when JSON building throws.
     */
    private void putExcludeList(JSONObject bodyJson) throws JSONException {
        Cursor c = null;
        try {
            // transfers completed in the last two minutes
            final long timeToCheck = System.currentTimeMillis() - 120000L;
            c = mHistoryHandler.getCompletedTransfers(timeToCheck);
            putExcludeList(c, bodyJson);
        } finally {
            if (c != null) c.close();
        }
    }
    
    /**
     * Returns the excluded transfers so getReceiveMetadata can ack them after the reply. The
     * cursor is closed here before the list is used.
     */
    private List<Transfer> putZzExcludeList(JSONObject bodyJson) throws JSONException {
        Cursor c = null;
        try {
            c = mHistoryHandler.getUnackedZzTransfers(mCommonBlast.zzOwner, mCommonBlast.zzId);
            return putExcludeList(c, bodyJson);
        } finally {
            if (c != null) c.close();
        }
    }
    
    /**
     * On an empty cursor it returns null and adds no "excludeList" key. Otherwise it always adds
     * the array, which may be empty if every row is skipped. A row from the current account is
     * skipped only when receiving one's own shares is allowed, so such shares are not excluded and
     * can be offered again.
     */
    private List<Transfer> putExcludeList(Cursor c, JSONObject bodyJson) throws JSONException {
        List<Transfer> tList = null;
        if (c.getCount() > 0) {
            tList = new ArrayList<Transfer>();
            JSONArray excludeList = new JSONArray();
            while (c.moveToNext()) {
                Transfer t = new Transfer();
                t.from = TCH.getFrom(c);
                t.shareId = TCH.getShareId(c);
                if (!BlastSettings.getInstance().isReceiveSelfShareAllowed() || 
                        !TextUtils.equals(t.from, AccountHelper.getAccount())) {
                    tList.add(t);
                    excludeList.put(t.getJson());
                }
            }
            bodyJson.put("excludeList", excludeList);
        } 
        return tList;
    }
    
    private void updateDb(List<Transfer> zzDownloadList) {
        for (Transfer d: zzDownloadList) {
            mHistoryHandler.setAckedZzTransfers(d.from, d.shareId);
        }
    }
    
    /**
     * A sender and share id pair. getJson writes the id under "sharedId", the same key the server
     * uses for share ids in its replies.
     */
    private class Transfer {
        public String from;
        public String shareId;
        
        private JSONObject getJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("from", from);
            obj.put("sharedId", shareId);
            return obj;
        }
    }
    
    /**
     * Accepts either one JSON object or an array, wrapping a lone object into a one-element array.
     * It returns {"availableItems":[...]} holding only the selected items. Abuse or disabled
     * blocking yields an empty list, and ERR_001 yields the partly filled object plus "authErr".
     * Any exception, including a reply that is neither object nor array or an out-of-range abuse
     * index, makes it return null.
     */
    private JSONObject getAvailableItemsFromServerResponse(String serverGetMetadataResponse) {
        JSONObject result = null;
        try {
            Object json = new JSONTokener(serverGetMetadataResponse).nextValue();
            JSONArray serverRespJson;
            if (json instanceof JSONObject) {
                serverRespJson = new JSONArray();
                serverRespJson.put(json);
            } else {
                serverRespJson = (JSONArray) json;
            }
            
            if(DBG) {
                Log.d(LOG_TAG, "Get Metadata Response:");
                LogUtils.dump(LOG_TAG, serverRespJson);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Get Metadata Response:");
                    LogUtils.dump(LOG_TAG, Log.INFO, serverRespJson, Arrays.asList("status", "sharedId", "size"));
                }
            }            

            // Counts only accepted OK items against the per-action cap. For example, with a cap of
            // 3 the loop stops right after the third accepted OK item, and later items, even
            // LOCKED ones, are dropped.
            int due = 0;
            result = new JSONObject();
            result.put("availableItems", new JSONArray());
            // Select the items from the server response that should be handled
            for (int i = 0; i < serverRespJson.length(); i++) {
                JSONObject mediaObj = serverRespJson.getJSONObject(i);
                // The abuse value is used as an index into BlastAbuseAction's declaration order.
                // When handleBlocking returns true, everything collected so far is thrown away.
                if(mediaObj.has("abuseAction")) {
                    int abuseActionValue = Integer.parseInt(mediaObj.getString("abuseAction"));
                    BlastAbuseAction abuseAction = BlastAbuseAction.values()[abuseActionValue];
                    if(AbuseActionHandler.getInstance().handleBlocking(mCommonBlast.userAccount, abuseAction, false)) {
                        if(Log.isLoggable(LOG_TAG, Log.WARN))
                            Log.w(LOG_TAG, "Report Abuse Status - Cannot receive");
                        result = getEmptyArray();
                        break;
                    }
                }
                // Items without a status only update the zone member count and are never passed
                // on.
                if (!mediaObj.has("status")) {
                    handleNonStatusItem(mediaObj);
                } else {
                    StatusCode status = StatusCode.codeOf(mediaObj.getString("status"));
                    if(DBG) Log.d(LOG_TAG, "Status: " + status);
                    
                    // When blocking does not apply, a DISABLED item matches none of the branches
                    // below and is silently dropped.
                    if(status == StatusCode.DISABLED) {
                        if(AbuseActionHandler.getInstance().handleBlocking(mCommonBlast.userAccount, BlastAbuseAction.FEATURE_DISABLED, false)) {
                            if(Log.isLoggable(LOG_TAG, Log.WARN))
                                Log.w(LOG_TAG, "Report Abuse - Status DISABLED - Cannot receive");
                            result = getEmptyArray();
                            break;
                        }
                    }
                    // On the first ERR_001 it starts re-authentication with a retry payload and
                    // reports "retrying". If this poll is already a retry, it clears the flag and
                    // reports "fail". In both cases the break stops processing of the remaining
                    // items.
                    if (status == StatusCode.ERR_001) {
                        if(Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Authentication error on server");
                        if (mIsRetryingAuth) {
                            if(Log.isLoggable(LOG_TAG, Log.ERROR))
                                Log.e(LOG_TAG, "ERROR - It's already retrying - Authentication failed on Server");
                            mIsRetryingAuth = false;
                            result.put("authErr", "fail");
                            break;
                        } else {
                            if(Log.isLoggable(LOG_TAG, Log.INFO)) 
                                Log.i(LOG_TAG, "Starting client authentication process to refresh token");
                            // start authentication process
                            AuthManager.getInstance().authenticate(mAuthManagerCallback,
                                    new MotoBlastService.ReceiveSaveData(mCommonBlast, true), true);
                            result.put("authErr", "retrying");
                            break;
                        }
                    } else if (status == StatusCode.SHOW) {
                        String serverMessage = mediaObj.getString("message");
                        if(DBG) Log.d(LOG_TAG, "Server message: " + serverMessage);
                        mNotifHandler.showDialogMessage(mContext.getString(R.string.dialog_title_generic),
                                serverMessage, true);
                    } else if (status == StatusCode.LOCKED) {  
                        // LOCKED, NO_MATCH and the zone error statuses are passed on to the task
                        // without counting toward the download cap.
                        result.getJSONArray("availableItems").put(mediaObj);
                    } else if (status == StatusCode.NO_MATCH) {
                        result.getJSONArray("availableItems").put(mediaObj);
                    } else if ((status == StatusCode.ERR_009) ||
                            (status == StatusCode.ERR_010) ||
                            (status == StatusCode.INACTIVE)) {
                        result.getJSONArray("availableItems").put(mediaObj);
                    } else if (status == StatusCode.OK) {
                        String sharedId = null;
                        if (mediaObj.has("sharedId")) {
                            sharedId = mediaObj.getString("sharedId");
                        }
                        String from = mediaObj.getString("from");
                        String zzId = null;
                        if (mediaObj.has("zzid")) {
                            zzId = mediaObj.getString("zzid");
                        }
                        String zzOwner = null;
                        if (mediaObj.has("zzOwner")) {
                            zzOwner = mediaObj.getString("zzOwner");
                        }
                        
                        // An item is treated as a zone item only when both zzid and zzOwner are
                        // present. With only one of them, it is handled as ordinary media.
                        if (zzId == null || zzOwner == null) {                                                 // not a zz message                                         
                            // make sure that a duplicate media was not already downloaded or uploaded
                            boolean isRecentlyDownloaded = isRecentlyDownloaded(from, sharedId);
                            boolean isMyOwnUpload = false;
                            // Own uploads are filtered out only when receiving one's own shares is
                            // not allowed.
                            if (!mSettings.isReceiveSelfShareAllowed()) isMyOwnUpload = isRecentlyUploaded(from, sharedId);
                            if(DBG)
                                Log.d(LOG_TAG, " >> Media available (shareId: " + sharedId + "): " + 
                                        "RecentlyDownloaded: " + isRecentlyDownloaded + "  " +
                                        "MyUpload: " + isMyOwnUpload);

                            if (!isRecentlyDownloaded && !isMyOwnUpload) {
                                result.getJSONArray("availableItems").put(mediaObj);
                                due += 1;
                                if (due >= S.MAX_DOWNLOADS_ALLOWED_PER_ACTION.read()) {
                                    if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Max number of received items per action reached: " + S.MAX_DOWNLOADS_ALLOWED_PER_ACTION.read());
                                    break;
                                }
                            }
                        } else {                                                                               // a zz message 
                            // A zone invite is kept only when no zone is active, no invite for
                            // that owner and id is stored, and the sender is not the current
                            // account.
                            if (!ZzHandler.getInstance().isZoneActive() && !ZzInviteStore.has(zzOwner, zzId) && !from.equals(mCommonBlast.userAccount)) {
                                result.getJSONArray("availableItems").put(mediaObj);
                                due += 1;
                                if (due >= S.MAX_DOWNLOADS_ALLOWED_PER_ACTION.read()) {
                                    if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Max number of received items per action reached: " + S.MAX_DOWNLOADS_ALLOWED_PER_ACTION.read());
                                    break;
                                }
                            }
                        }                                                                                         
                    }
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(LOG_TAG, "Could not parse server response to JSON - " + e.toString());
                Log.e(LOG_TAG, "Server Response: " + serverGetMetadataResponse);
            }
            result = null;
        }
        return result;
    }

    /**
     * Same shape as a normal result but with no items, so the task handles a blocked poll as "no
     * content".
     */
    private JSONObject getEmptyArray() throws JSONException {
        JSONObject result;
        result = new JSONObject();
        result.put("availableItems", new JSONArray());
        return result;
    }

    /**
     * The count is applied to the zone currently held in ZzState, not to any zone ids carried in
     * the item.
     */
    private void handleNonStatusItem(JSONObject obj) throws JSONException {
        if (obj.has("zzCount")) {
            int zzCount = obj.getInt("zzCount");
            ZzInfo info = ZzState.getInstance().getInfo();
            ZzState.getInstance().setCurrentMembersCount(zzCount, info.getOwner(), info.getId());
            ZapTracker.getInstance().onZzParticipantCountChange(zzCount);
        }
    }

    /**
     * The key is the sender and share id joined with no separator, matching the key written in the
     * task. It returns false without touching the database when the map is still null before
     * start. A map miss falls back to the history record for direction "R".
     */
    private boolean isRecentlyDownloaded(String from, String msgId) {
        if (mRecentlyDownloaded == null) return false;

        boolean isRecentlyDownloaded = false;
        // first check local queue (for faster response)
        String downloadId = from + msgId;

        if (mRecentlyDownloaded.containsKey(downloadId)) isRecentlyDownloaded = true;
        else {
            // then check in DB
            isRecentlyDownloaded = mHistoryHandler.hasRecentCompletedRecord(from, msgId, "R");
        }
        return isRecentlyDownloaded;
    }
    /**
     * The message id is not consulted. Any item sent from the current account counts as the user's
     * own upload.
     */
    private boolean isRecentlyUploaded(String from, String msgId) {
        if (TextUtils.equals(from, AccountHelper.getAccount())) return true;
        return false;
    }

    /**
     * Runs the whole poll off the main thread and always returns null; all user feedback goes
     * through NotificationsHandler.
     */
    private class AsyncDownloaderTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... arg0) {
            
            if (DBG) Log.d(LOG_TAG, "Executing Async Downloader");
            
            // Print relevant info for debugging
            if (DBG) {
                Log.d(LOG_TAG, "---------------------");
                Log.d(LOG_TAG, "AsyncDownloaderTask:");
                Log.d(LOG_TAG, "  - userAccount: " + LogUtils.obfuscate(mCommonBlast.userAccount));
                Log.d(LOG_TAG, "  - userToken length: " + (mCommonBlast.userToken != null ? mCommonBlast.userToken.length() : 0));
                Log.d(LOG_TAG, "  - userId length: " + (mCommonBlast.userId != null ? mCommonBlast.userId.length() : 0));
                Log.d(LOG_TAG, "  - direction: " + mCommonBlast.direction);
                Log.d(LOG_TAG, "  - pin length: " + (mCommonBlast.pin != null ? mCommonBlast.pin.length() : 0));
                Log.d(LOG_TAG, "  - latitude: " + mCommonBlast.locLatitude);
                Log.d(LOG_TAG, "  - longitude: " + mCommonBlast.locLongitude);
                Log.d(LOG_TAG, "  - isPolling: " + mCommonBlast.isAuto);
                if (mCommonBlast.isInZone) {
                    Log.d(LOG_TAG, "  - zzOwner: " + LogUtils.obfuscate(mCommonBlast.zzOwner));
                    Log.d(LOG_TAG, "  - zzid: " + mCommonBlast.zzId);
                }
                Log.d(LOG_TAG, "  - deviceModel: " + AppConfig.getDeviceModelInfo());
                Log.d(LOG_TAG, "---------------------");
            }

            // Check if user account is defined
            if (mCommonBlast.userAccount == null) {
            	if (Log.isLoggable(LOG_TAG, Log.ERROR)) 
            		Log.e(LOG_TAG, "ERROR - User account not set");
            	return null;
            }
            // Check if user token is defined
            if (mCommonBlast.userToken == null) {
            	if (Log.isLoggable(LOG_TAG, Log.ERROR)) 
            		Log.e(LOG_TAG, "ERROR - User token is null");
            	return null;
            }

            // Waits 3000 ms before the first request of a normal poll. An authentication retry
            // sends its request immediately.
            if (!mIsRetryingAuth) SystemClock.sleep(3000);
            
            // Send Get Metadata request and retrieve available items (check Exceptions catched)
            JSONObject availableItems = getReceiveMetadata();
            // For "retrying" it only logs, because the re-authentication callback drives the next
            // attempt. For "fail" it shows the server authentication error dialog.
            if (availableItems != null && availableItems.has("authErr")) {
                try {
                    String authErr = availableItems.getString("authErr");
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Auth ERR: " + authErr);
                    if (authErr.equals("fail"))
                        mNotifHandler.showDialogMessage(null, mContext.getString(R.string.dialog_msg_google_auth_error_server), true);
                } catch (JSONException e) {
                    if (Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "Error parsing response from server - " + e.toString());
                    mNotifHandler.showErrorReceivingMediaToast(null);
                }
                return null;
            }

            // The feature flag is checked only after the request, so a disabled feature still
            // makes the server call and zone acks, but drops the results.
            if (!S.FEATURE_ENABLED.read()) {
                if (DBG) Log.d(LOG_TAG, "Feature is disabled, drop handling");
                return null;
            }
            
            // The receiving sound plays on manual polls before the null check, so it also plays
            // when the request failed.
            if (!mCommonBlast.isAuto)
                mNotifHandler.playReceivingSound();
            if (availableItems == null) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "Request error - metadata null");
                return null;
            }
            
            // Parse JSON (check errors)
            JSONArray zapItems = null;
            try {
                zapItems = availableItems.getJSONArray("availableItems");
            } catch (JSONException e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "Response not parsable: " + e);
                mNotifHandler.showErrorReceivingMediaToast(null);
                mCommonBlast.status = TransferStatus.FAIL;
                mCommonBlast.errorType = BlastErrorType.SERVER;
                mCommonBlast.error = BlastError.RESPONSE_NOT_PARSABLE;
                CheckinManager.getInstance().logZapEvent(mCommonBlast);
                return null;
            }

            // broadcast whether content is available
            if (DBG) Log.d(LOG_TAG, "-- availableItems: " + zapItems.length());
            // Broadcast after every parsable reply, empty or not, and delivered only to receivers
            // holding the named permission.
            Intent i = new Intent("com.motorola.gs.ACTION_ZAP_RECEIVED");
            i.putExtra("com.motorola.gs.zap_available", zapItems.length() > 0);
            mContext.sendBroadcast(i, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");

            // Handle the available items
            if (zapItems.length() != 0) {
                BlastTransaction thisBlast;
                // user feedback is only given once, and never for automatic polls
                boolean handledStatus = mCommonBlast.isAuto;
                boolean settingsUpdateRequired = false;
                boolean isZzAutoDownload = false;
                
                // Navigate through media array to store BlastTransaction objects
                for (int itemIndex = 0; itemIndex < zapItems.length(); itemIndex++) {
                    // Each item gets its own clone, so per-item fields and status never touch
                    // mCommonBlast.
                    try {
                        thisBlast = (BlastTransaction) mCommonBlast.clone();
                    } catch (CloneNotSupportedException e) {
                        thisBlast = null;
                    }
                    try {
                        JSONObject mediaObj = zapItems.getJSONObject(itemIndex);
                        StatusCode status = StatusCode.codeOf(mediaObj.getString("status"));

                        if (status == StatusCode.OK) {
                            if (!handledStatus) {
                                // The toast and bringing the app forward happen only for polls
                                // without a pin.
                                if (TextUtils.isEmpty(thisBlast.pin)) {
                                    if (AppConfig.supportsFullFeature()) {
                                        //ensure app is on top
                                        if (!ZapUtils.isZapAppOnTop())
                                            ZapUtils.startZapApp();
                                    }
                                    mNotifHandler.showToastMessage(mContext.getString(R.string.toast_msg_found_something),
                                                    MediaUtils.getReceiveToastIconId(), true, true);
                                }
                                handledStatus = true;
                            }
                            // Latches: once any OK item requests a settings update, later items
                            // cannot turn it off.
                            if (!settingsUpdateRequired && mediaObj.has("settingsUpdateRequired")) {
                                settingsUpdateRequired = Boolean.parseBoolean(mediaObj.getString("settingsUpdateRequired"));
                            }
                            
                            String from = mediaObj.getString("from");
                            String zzId = null;
                            if (mediaObj.has("zzid")) {
                                zzId = mediaObj.getString("zzid");
                            }
                            // An item with a zone id is a zone invite and goes to ZzHandler. Any
                            // other item becomes a media download.
                            if (zzId != null) {
                                String zzName = null;
                                if (mediaObj.has("zzName")) {
                                    zzName = mediaObj.getString("zzName");
                                }
                                String thumbnail = null;
                                if (mediaObj.has("thumbnail")) {
                                    thumbnail = mediaObj.getString("thumbnail");
                                }
                                boolean zzLocked = false;
                                if (mediaObj.has("locked")) {
                                    zzLocked = mediaObj.getBoolean("locked");
                                }
                                ZzHandler.getInstance().handleZoneInvite(new ZzHandleInviteUiHandler(), from,
                                        zzId, zzName, thumbnail, zzLocked);
                            } else {
                                thisBlast.from = from;
                                thisBlast.shareId = mediaObj.getString("sharedId");
                                thisBlast.mediaUrl = mediaObj.getString("mediaUrl");
                                if (thisBlast.mediaUrl != null)
                                    thisBlast.mediaUrl = thisBlast.mediaUrl.replaceAll("http://", "https://");
                                if (mediaObj.has("mimeType"))
                                    thisBlast.mediaMimeType = mediaObj.getString("mimeType");
                                if (mediaObj.has("size"))
                                    thisBlast.mediaSize = Integer.parseInt(mediaObj.getString("size"));
                                if (mediaObj.has("thumbnail"))
                                    thisBlast.thumbnailBase64 = mediaObj.getString("thumbnail");

                                // Stored before the download starts, so the next poll's
                                // isRecentlyDownloaded check already skips this share.
                                if (mRecentlyDownloaded != null) {
                                    // cached locally to avoid duplicates on future get metadata
                                    String downloadId = thisBlast.from + thisBlast.shareId;
                                    mRecentlyDownloaded.put(downloadId, System.currentTimeMillis());
                                }

                                //add to list to download
                                mMultipleDownloadManager.addItemToDownload(thisBlast);
                                // isAuto is copied from mCommonBlast, so this is set for any
                                // automatic poll that queues at least one media item.
                                if (thisBlast.isAuto) {
                                    isZzAutoDownload = true;
                                }
                            }
                        } else if (status == StatusCode.LOCKED) {
                            // A LOCKED item marks feedback as given only when it actually started
                            // the app. The locked notification and log entry happen for every
                            // LOCKED item.
                            if (!handledStatus && AppConfig.supportsFullFeature() && !ZapUtils.isZapAppOnTop()) {
                                ZapUtils.startZapApp();
                                handledStatus = true;
                            }
                            mNotifHandler.showLockedContentNotification();
                            thisBlast.status = TransferStatus.CONTENT_LOCKED;
                            CheckinManager.getInstance().logZapEvent(thisBlast);
                        } else if (status == StatusCode.NO_MATCH) {
                            ZapTracker.getInstance().onWrongPin();
                            if (!handledStatus) {
                                mNotifHandler.showToastMessage(mContext.getString(R.string.toast_msg_wrong_code),
                                            MediaUtils.getErrorToastIconId(), true, true);
                                handledStatus = true;
                            }
                            thisBlast.status = TransferStatus.FAIL;
                            thisBlast.errorType = BlastErrorType.SERVER;
                            thisBlast.error = BlastError.INVALID_PIN;
                            CheckinManager.getInstance().logZapEvent(thisBlast);
                        } else if (status == StatusCode.SHOW) {
                            String serverMessage = mediaObj.getString("message");
                            if(Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "Server message: " + serverMessage);
                            mNotifHandler.showDialogMessage(mContext.getString(R.string.dialog_title_generic),
                                    serverMessage, true);
                        } else if (status == StatusCode.ERR_009) {
                            // ERR_009 leaves the zone if a leave is in progress, and otherwise
                            // resynchronizes the local zone state with the server.
                            String zzOwner = mediaObj.getString("zzOwner");
                            String zzId = mediaObj.getString("zzid");
                            if (ZzHandler.getInstance().isLeavingZone()) {
                                ZzHandler.getInstance().leaveZone(new ZzLeaveUiHandler(), zzOwner, zzId);
                            } else {
                                ZzHandler.getInstance().syncZoneState(new ZzSyncStateUiHandler());
                            }
                        } else if (status == StatusCode.ERR_010) {
                            ZzHandler.getInstance().handleZoneExpired(new ZzExpiredUiHandler());
                            ZzHandler.getInstance().syncZoneState(new ZzSyncStateUiHandler());
                        } else if (status == StatusCode.INACTIVE) {
                            ZzHandler.getInstance().handleZoneExpired(new ZzExpiredUiHandler());
                        } else {
                            if (Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "Invalid server status: " + status);
                            mNotifHandler.showErrorReceivingMediaToast(null);
                            thisBlast.status = TransferStatus.FAIL;
                            thisBlast.errorType = BlastErrorType.SERVER;
                            thisBlast.error = BlastError.INVALID_STATUS;
                            thisBlast.errorExtra = status.name();
                            CheckinManager.getInstance().logZapEvent(thisBlast);
                            continue;
                        }
                    } catch (JSONException e) {
                        if (Log.isLoggable(LOG_TAG, Log.ERROR)) Log.e(LOG_TAG, "Response not parsable: " + e);
                        mNotifHandler.showErrorReceivingMediaToast(null);
                        thisBlast.status = TransferStatus.FAIL;
                        thisBlast.errorType = BlastErrorType.SERVER;
                        thisBlast.error = BlastError.RESPONSE_NOT_PARSABLE;
                        CheckinManager.getInstance().logZapEvent(thisBlast);
                        return null;
                    }
                }
                
                // Runs once after the loop, using the shared transaction's credentials rather than
                // any per-item clone.
                if (settingsUpdateRequired) {
                    SyncableSettingsDownloader downloader = new SyncableSettingsDownloader(mContext);
                    downloader.start(mCommonBlast.userAccount, mCommonBlast.userToken, mCommonBlast.userId);
                }
                
                // Tells listeners to schedule another zone poll, with the extra asking them not to
                // poll at once.
                if (isZzAutoDownload) {
                    Intent pollHint = new Intent("com.motorola.zap.ACTION_ZZ_POLL_HINT");
                    pollHint.putExtra("com.motorola.zap.EXTRA_ZZ_POLL_NOW", false);
                    mContext.sendBroadcast(pollHint, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "No shared content available in server");
                if (!mCommonBlast.isAuto) {
                                mNotifHandler.showToastMessage(mContext.getString(R.string.toast_msg_no_content_found),
                                                MediaUtils.getReceiveToastIconId(), true, true);
                            }
                            
                mCommonBlast.status = TransferStatus.NO_CONTENT;
                CheckinManager.getInstance().logZapEvent(mCommonBlast);
            }
            return null;
        }
    }
}
