/*
 * Builds and sends a request that creates a zone at the device's current location. The zone has a
 * name, an optional PIN and an optional image thumbnail. run() first skips all work when an active
 * zone with the same name and PIN, owned by the current account, already exists. Otherwise it
 * authenticates, reads the location, serializes a JSON body, posts it and passes the reply to
 * handleServerResponse. Each failing step reports one code through sendError and stops. An ERR_009
 * reply on a first attempt leaves the reported zone and queues a copy marked as a retry; a retry
 * that gets ERR_009 falls through to a plain error, so the leave-and-retry path runs at most once.
 */
package com.motorola.zap.zz.request;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.AccountHelper;
import com.motorola.zap.App;
import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants;
import com.motorola.zap.S;
import com.motorola.zap.UrlHelper;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzLeaveUiHandler;
import com.motorola.zap.zz.ui.ZzUiHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ZzCreateRequest extends ZzRequest {

    private static final String TAG = "MOTGS-ZzCreateRequest";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * Constructor inputs; these three are what retry clones and the retry intent carry, so a
     * request can be rebuilt from them alone.
     */
    private String mZzName = null;
    private String mZzPin = null;
    private String mZzImagePath = null;
    /**
     * Filled by createRequestData from mZzImagePath and later passed to onZoneStarted, so local
     * state holds the same thumbnail the server received; stays null with no image or when no
     * thumbnail could be made.
     */
    private String mZzThumbnail = null;
    /**
     * Set in run() before createRequestData reads its latitude and longitude, and handed to
     * onZoneStarted on success.
     */
    private Location mLocation = null;

    private ZzCreateRequest(ZzUiHandler uiHandler, boolean isRetry, String zzName, String zzPin, String zzImagePath) {
        super(App.getContext(), uiHandler, isRetry);
        mZzName = zzName;
        mZzPin = zzPin;
        mZzImagePath = zzImagePath;
    }

    /**
     * Copies only the user inputs, not location or thumbnail, so a retry reacquires both in its
     * own run().
     */
    private ZzCreateRequest(ZzCreateRequest other, boolean isRetry) {
        this(other.mHandler, isRetry, other.mZzName, other.mZzPin, other.mZzImagePath);
    }

    /**
     * Public entry point; always builds a first attempt, the only kind allowed to start the
     * leave-and-retry path on ERR_009.
     */
    public ZzCreateRequest(ZzUiHandler uiHandler, String zzName, String zzPin, String zzImagePath) {
        this(uiHandler, false, zzName, zzPin, zzImagePath);
    }

    @Override
    public int getWhat() {
        return 1;
    }

    @Override
    public int checkPreconditions() {
        // Creation support is checked before connectivity, so a device without it gets 22 even
        // when offline; the base class checks run last.
        if (!AppConfig.supportsZapZoneCreation()) {
            return 22;
        }
        if (!isNetworkConnected()) {
            return 1;
        }
        return super.checkPreconditions();
    }

    @Override
    public Intent getRetryIntent() {
        // The intent is filled with the three user inputs and then dropped for retries, so a retry
        // request yields null.
        Intent retryIntent = new Intent("com.motorola.zap.ACTION_ZZ_CREATE");
        retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_NAME", mZzName);
        retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_PIN", mZzPin);
        retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_IMAGE_PATH", mZzImagePath);
        if (isRetry()) {
            retryIntent = null;
        }
        return retryIntent;
    }

    @Override
    public void run() {
        if (DBG) {
            Log.d(TAG, "Running Create Zap Zone Request" + (isRetry() ? " retry" : ""));
        }

        ZzState.ZzInfo info = mZzState.getInfo();
        // A repeat of the same create returns with neither sendOk nor sendError and no network
        // call. TextUtils.equals treats two nulls as equal, so a null PIN matches a stored null
        // PIN.
        if (info.isActive() && TextUtils.equals(info.getName(), mZzName) && 
            TextUtils.equals(info.getPin(), mZzPin) && TextUtils.equals(info.getOwner(), 
            AccountHelper.getAccount())) {
            if (DBG) {
                Log.d(TAG, "Zap Zone already created - zzId: " + info.getId());
            }
            return;
        }

        if (!authenticate()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Authentication error");
            }
            sendError(2);
            return;
        }

        mLocation = getCurrentLocation();
        if (mLocation == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Could not acquire accurate location");
            }
            sendError(3);
            return;
        }

        String requestData = createRequestData();
        if (requestData == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to construct request");
            }
            sendError(10);
            return;
        }

        String responseStr = null;
        try {
            if (DBG) {
                Log.d(TAG, "Sending request to server...");
            }
            // An exception here is only logged; it leaves responseStr null and ends in the same
            // sendError(1) path as a null reply.
            responseStr = ConnectivityUtils.sendPostRequest(UrlHelper.createZapZone(), requestData, mUserToken, 
                mUserId, true);
        }
        catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception sending request to server: " + e);
            }
        }
        if (responseStr == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Request to server failed");
            }
            sendError(1);
            return;
        }

        handleServerResponse(responseStr);
    }

    private String createRequestData() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("from", AccountHelper.getAccount());
            jsonParams.put("version", AppConfig.getVersionCode());
            jsonParams.put("zzName", mZzName);
            jsonParams.put("lat", mLocation.getLatitude());
            jsonParams.put("lng", mLocation.getLongitude());
            jsonParams.put("distance", S.SHARE_DISTANCE.read());
            jsonParams.put("ts", System.currentTimeMillis());
            jsonParams.put("imei", ConnectivityUtils.getImei(mContext));
            jsonParams.put("appType", AppConfig.getAppType().getValue());
            // The thumbnail is made at 180 by 180; if that yields null the key is left out rather
            // than sent empty.
            if(mZzImagePath != null) {
                mZzThumbnail = MediaUtils.getBase64Thumbnail(mZzImagePath, 180, 
                        180);
                if (mZzThumbnail != null) {
                    jsonParams.put("thumbnail", mZzThumbnail);
                }
            }       
            jsonParams.put("settingsVersion", S.SETTINGS_VERSION.read());
            // An empty or null PIN makes the zone public and sends no pin key. For example ""
            // gives publicShare true, while "1234" gives publicShare false plus pin "1234".
            if (TextUtils.isEmpty(mZzPin)) {
                jsonParams.put("publicShare", true);
            }
            else {
                jsonParams.put("publicShare", false);
                jsonParams.put("pin", mZzPin);
            }
            if(DBG) {
                Log.d(TAG, "Server Request:");
                LogUtils.dump(TAG, jsonParams);
            }
        }
        catch (JSONException e) {
            return null;
        }
        return jsonParams.toString();
    }

    private void handleServerResponse(String responseStr) {
        BlastConstants.StatusCode responseCode;
        String zzOwner = null;
        String zzId = null;
        try {
            JSONObject responseJson = new JSONObject(responseStr);
            if(DBG) {
                Log.d(TAG, "Server Response:");
                LogUtils.dump(TAG, responseJson);
            }
            // A missing status key or a body that is not JSON throws and is reported as 11;
            // zzOwner and zzid are optional here and stay null when absent.
            responseCode = BlastConstants.StatusCode.codeOf(responseJson.getString("status"));
            if(responseJson.has("zzOwner")) {
                zzOwner = responseJson.getString("zzOwner");
            }
            if(responseJson.has("zzid")) {
                zzId = responseJson.getString("zzid");
            }
        }
        catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception parsing JSON response: " + e);
            }
            sendError(11);
            return;
        }

        String error = null;
        switch (responseCode) {
            case OK:
                // The flag is read only after an OK reply, so with the feature off the success is
                // turned into error 4 and no local state is written.
                if (!S.FEATURE_ENABLED.read().booleanValue()) {
                    if (DBG) {
                        Log.d(TAG, "Feature disabled!");
                    }
                    sendError(4);
                    return;
                }
                // Owner and id come from the reply, not from this request, and must pass
                // ZzState.isValidZz before any local state changes.
                if (!ZzState.isValidZz(zzOwner, zzId)) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Missing mandatory param: zzOwner: " + 
                                LogUtils.obfuscate(zzOwner) + "; zzId: " + zzId);
                    }
                    sendError(11);
                    return;
                }
                // Local state gets the reply's owner and id with the name, PIN, thumbnail and
                // location this request sent; sendOk comes only after both state calls.
                onZoneStarted(zzOwner, zzId, mZzName, mZzPin, mZzThumbnail, mLocation);
                onZoneInviteSent();
                if (DBG) {
                    Log.d(TAG, "Zap Zone created - zzId: " + zzId);
                }
                sendOk(null);
                return;
            case ERR_009:
                if (!isRetry()) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Still in an active zone, quitting it first");
                    }
                    // The owner and id passed to leaveZone come from the ERR_009 reply; the queued
                    // clone has isRetry true, so another ERR_009 reaches the default case.
                    ZzHandler.getInstance().leaveZone(new ZzLeaveUiHandler(), zzOwner, zzId);
                    ZzHandler.getInstance().retry(new ZzCreateRequest(this, true));
                    return;
                }
                // a failed retry is reported like any other error
            default:
                // This string feeds only the log line; the reported code is
                // statusToError(responseCode).
                error = responseCode.toString();
                break;
        }

        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "Request failed with status: " + error);
        }
        sendError(statusToError(responseCode));
    }
}
