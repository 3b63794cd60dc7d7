/*
 * Base class for zone requests that run as Runnables. It provides blocking authentication, which
 * waits on a semaphore for an asynchronous callback, and blocking location acquisition, which
 * polls and sleeps. Messages to the UI handler carry getWhat() with arg1 set to 2 for start, 3 for
 * ok and 4 for error. It maps server statuses to error codes. Its zone lifecycle hooks keep
 * ZzState, history, the poller, the camera watcher, TransferState and in-app events in step.
 * Subclasses must call authenticate() successfully before they use mUserToken and mUserId.
 */
package com.motorola.zap.zz.request;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants;
import com.motorola.zap.BlastLocationProvider;
import com.motorola.zap.InAppNotifCenter;
import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.TransferState;
import com.motorola.zap.auth.AuthManager;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.zz.ZzCameraWatcher;
import com.motorola.zap.zz.ZzPoller;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzUiHandler;

import java.util.concurrent.Semaphore;

public abstract class ZzRequest implements Runnable {
    private static final String TAG = "MOTGS-ZzRequest";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    protected Context mContext = null;
    /**
     * Used by notifyZoneStateChanged to open or close the active zone session in history.
     */
    protected final HistoryHandler mHistoryHandler = new HistoryHandler();

    protected ZzUiHandler mHandler = null;
    protected ZzState mZzState = null;

    /**
     * Null until authenticate() takes them from a cached token or the callback fills them in.
     */
    protected String mUserToken = null;
    protected String mUserId = null;

    /**
     * When set, onEnqueue sends no start message, and subclasses may use isRetry() to withhold a
     * retry intent.
     */
    private boolean mIsRetry = false;

    private Semaphore mAuthSemaphore = null;
    private boolean mAuthStatus = false;
    /**
     * Records the result of an authentication started by authenticate(). A null or empty token
     * counts as failure. The permit is released in every case, so the waiting thread always wakes
     * once the callback runs.
     */
    private final AuthManager.Callback mGoogleAuthCallback = new AuthManager.Callback() {

        @SuppressWarnings("synthetic-access")
        @Override
        public void onAuthComplete(AuthManager.Status status, AuthManager.TokenInfo tokenInfo, Object errorData) {
            if (DBG) Log.d(TAG, "onAuthComplete status: " + status);
            if (tokenInfo == null || tokenInfo.isEmpty()) {
                mAuthStatus = false;
            } else {
                mUserToken = tokenInfo.getToken();
                mUserId = tokenInfo.getUserId();
                mAuthStatus = true;
            }
            mAuthSemaphore.release();
        }
    };

    public ZzRequest(Context context, ZzUiHandler handler, boolean isRetry) {
        mContext = context;
        mZzState = ZzState.getInstance();
        mHandler = handler;
        mIsRetry = isRetry;
        // Starts with zero permits, so acquire() in authenticate() blocks until the callback
        // releases one.
        mAuthSemaphore = new Semaphore(0);
    }

    public boolean isRetry() {
        return mIsRetry;
    }

    /**
     * Returns true at once when AuthManager already holds a token. Otherwise it starts
     * authentication and blocks. The semaphore's release/acquire ordering makes the callback's
     * writes to mUserToken, mUserId and mAuthStatus visible after acquire() returns. An interrupt
     * yields false.
     */
    protected boolean authenticate() {
        boolean isAuthenticated = true;

        AuthManager.TokenInfo tokenInfo = AuthManager.getInstance().getTokenInfo();
        if (tokenInfo != null) {
            if (DBG) Log.d(TAG, "Already has a valid token");
            mUserToken = tokenInfo.getToken();
            mUserId = tokenInfo.getUserId();
        } else {
            // Drops any permit left by an earlier callback, so that acquire() below waits for this
            // attempt's result rather than returning at once.
            mAuthSemaphore.drainPermits();
            if (DBG) Log.d(TAG, "Doesn't have a valid token, so starting authentication process");
            AuthManager.getInstance().authenticate(mGoogleAuthCallback, null);

            if (DBG) Log.d(TAG, "Blocking on semaphore to wait for authentication to complete");
            try {
                mAuthSemaphore.acquire();
            } catch (InterruptedException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Authentication interrupted. " + e.toString());
                }
                return false;
            }
            if (DBG) Log.d(TAG, "Authentication finished - status: " + mAuthStatus);
            isAuthenticated = mAuthStatus;
        }

        return isAuthenticated;
    }

    /**
     * Returns a last known location no older than 5 * 60 * 1000 = 300000 ms if one satisfies the
     * provider's conditions. Otherwise it requests updates and polls every 2000 ms until a
     * location qualifies or the time limit passes, sleeping the calling thread in between. With a
     * 10000 ms limit, checks run at about 2, 4, 6, 8 and 10 s, and the toast appears at the first
     * loop pass after 3 s, at about 4 s.
     */
    protected Location getCurrentLocation() {
        final long maxLocationAgeMs = 5 * 60 * 1000;

        BlastLocationProvider.LocationResult bestKnownLocationResult = BlastLocationProvider.getBestLastKnownLocation(mContext, maxLocationAgeMs);

        Location location = null;
        if (bestKnownLocationResult.hasSatisfiedLocation()) {
            if (DBG) Log.d(TAG, "Known location satisfies required conditions");
            location = bestKnownLocationResult.location;
        } else {
            if (DBG) Log.d(TAG, "Known location does not satisfy required conditions - starting updates");
            BlastLocationProvider.getInstance().requestUpdates(true, true);

            final WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
                if (DBG) Log.d(TAG, "Triggering WiFi scan to help on obtaining accurate location");
                // A WiFi scan is started only when WiFi is enabled.
                wifiMgr.startScan();
            }

            long startTime = System.currentTimeMillis();
            final long initialTimeLimit = 3000; // Show toast after 3s

            long retryInterval = 2000;
            long retryMaxTime;
            // The polling limit depends on whether all location settings are enabled, because each
            // case reads a different stored value.
            if (BlastLocationProvider.getInstance().areAllLocationSettingsEnabled()) {
                retryMaxTime = S.LOCATION_RETRY_MAX_TIME_SETTINGS_ENABLED.read();
            } else {
                retryMaxTime = S.LOCATION_RETRY_MAX_TIME_SETTINGS_DISABLED.read();
            }
            long endTime = startTime + retryMaxTime;
            boolean toastAlreadyDisplayed = false;

            while (!bestKnownLocationResult.hasSatisfiedLocation() &&
                    System.currentTimeMillis() < endTime) {

                // The toast is shown at most once per call, and only after more than 3000 ms have
                // passed.
                if ((System.currentTimeMillis() - startTime) > initialTimeLimit && !toastAlreadyDisplayed) {
                    toastAlreadyDisplayed = true;
                    NotificationsHandler.getInstance().showToastMessage(
                            mContext.getString(R.string.toast_msg_verifying_location),
                            Toast.LENGTH_SHORT, true, false);
                }
                SystemClock.sleep(retryInterval);

                if (DBG) Log.d(TAG, "Retrying location");
                bestKnownLocationResult = BlastLocationProvider.getBestLastKnownLocation(mContext, maxLocationAgeMs);
            }

            // Null when the limit passed without a qualifying location, and callers treat that as
            // a failure.
            location = bestKnownLocationResult.hasSatisfiedLocation() ? bestKnownLocationResult.location : null;
        }
        return location;
    }

    public ZzUiHandler getHandler() {
        return mHandler;
    }

    public abstract int getWhat();

    /**
     * The base class reports 0. Subclasses override this to return other codes, such as 22 or 1 in
     * ZzShareInviteRequest.
     */
    public int checkPreconditions() {
        return 0;
    }

    /**
     * Null means sendError attaches no retry intent.
     */
    public Intent getRetryIntent() {
        return null;
    }

    public void onEnqueue() {
        if (!mIsRetry) sendStart();
    }

    protected boolean isNetworkConnected() {
        return ConnectivityUtils.hasDataConnection(mContext);
    }

    public void sendStart() {
        ZzUiHandler.sendMessage(mHandler, getWhat(), 2, 0, null);
    }

    protected void sendOk(Bundle extras) {
        ZzUiHandler.sendMessage(mHandler, getWhat(), 3, 0, extras);
    }

    /**
     * When getRetryIntent() returns an intent, it travels in the error bundle under the
     * KEY_RETRY_INTENT key. The error code goes in as the second message argument.
     */
    protected void sendError(int errorCode) {
        Bundle extras = new Bundle();
        Intent retryIntent = getRetryIntent();
        if (retryIntent != null) {
            if (DBG) Log.d(TAG, "Retry intent available for recovery: " + retryIntent.getAction());
            extras.putParcelable("com.motorola.zap.zz.KEY_RETRY_INTENT", retryIntent);
        }
        ZzUiHandler.sendMessage(mHandler, getWhat(), 4, errorCode, extras);
    }

    /**
     * Statuses that are not listed, like JSON parse failures elsewhere, map to 11. ERR_010 and
     * INACTIVE share code 21, and OK maps to 0.
     */
    protected int statusToError(BlastConstants.StatusCode statusCode) {
        int error = 11;
        switch (statusCode) {
        case OK:
            error = 0;
            break;
        case ERR_001:
            error = 2;
            break;
        case ERR_010:
        case INACTIVE:
            error = 21;
            break;
        case ERR_015:
            error = 23;
            break;
        case ERR_016:
            error = 10;
            break;
        case DISABLED:
            error = 24;
            break;
        case ERR_009:
            error = 22;
            break;
        case BLOCKED:
            error = 25;
            break;
        default:
            break;
        }
        return error;
    }

    /**
     * The polling setting is enabled before setZoneActive, so setPollerActive sees it on and
     * starts the poller. setActive also comes first because notifyZoneStateChanged reads the new
     * ZzInfo for its history row.
     */
    protected void onZoneStarted(String owner, String id, String name, String pin, String thumbnail, Location location) {
        mZzState.setActive(owner, id, name, pin, thumbnail, location);
        ZzPoller.getInstance().setPollingSettingEnabled(true, false);
        setZoneActive(true);
    }

    /**
     * Marks the zone as leaving rather than inactive, but deactivates it exactly as onZoneStopped
     * does.
     */
    protected void onZoneLeaveRequested(String zzOwner, String zzId) {
        mZzState.setLeaving(zzOwner, zzId);
        setZoneActive(false);
    }

    protected void onZoneStopped() {
        mZzState.setInactive();
        setZoneActive(false);
    }

    /**
     * Re-applies the active or inactive side effects from whatever ZzState currently reports.
     */
    protected void onZoneUpdate() {
        setZoneActive(mZzState.isActive());
    }

    protected void onZoneInviteSent() {
        mZzState.setLastInviteSentTime(System.currentTimeMillis());
    }

    /**
     * Notification runs first. On activation it enables the camera auto-share setting, which
     * setCameraWatcherActive then checks before it starts the watcher.
     */
    private void setZoneActive(boolean active) {
        notifyZoneStateChanged(active);
        setPollerActive(active);
        setCameraWatcherActive(active);
    }

    /**
     * Each call is idempotent. It starts the poller only when activating with the setting on and
     * the poller not already running. Otherwise it stops a running poller.
     */
    private void setPollerActive(boolean active) {
        ZzPoller zzPoller = ZzPoller.getInstance();
        if (active && zzPoller.isPollingSettingEnabled()) {
            if (!zzPoller.isActive()) zzPoller.start();
        } else if (zzPoller.isActive()) {
            zzPoller.stop();
        }
    }

    private void setCameraWatcherActive(boolean active) {
        ZzCameraWatcher cameraWatcher = ZzCameraWatcher.getInstance();
        if (active && cameraWatcher.isCameraAutoShareSettingEnabled()) {
            if (!cameraWatcher.isActive()) cameraWatcher.start();
        } else if (cameraWatcher.isActive()) {
            cameraWatcher.stop();
        }
    }

    /**
     * On activation it turns on camera auto-share and the reduced-image flag and inserts an active
     * history session from the current ZzInfo. On deactivation it marks history inactive.
     * TransferState is updated only for full-feature builds, and a begin or end event is always
     * posted.
     */
    private void notifyZoneStateChanged(boolean active) {
        final ZzState.ZzInfo info = mZzState.getInfo();
        if (active) {
            ZzCameraWatcher.getInstance().setCameraAutoShareSettingEnabled(true);
            S.ZZ_REDUCED_IMAGE.write(true);
            mHistoryHandler.insertActiveZzSession(info.getOwner(), info.getId(), info.getName(), info.getThumbnail(), info.getPin());
        } else {
            mHistoryHandler.setZzInactive();
        }

        if (AppConfig.supportsFullFeature()) TransferState.getInstance().setZz(mContext, active);
        int event = active ? InAppNotifCenter.EVENT_ZZ_BEGIN : InAppNotifCenter.EVENT_ZZ_END;
        InAppNotifCenter.getInAppNotifCenter().postEvent(event);
    }

}
