/*
 * Joins a zone in one of two modes: from a stored invite found by uid with a caller-given PIN, or
 * as a rejoin of a zone found in local history by owner and id. run() fills the zone fields
 * through setFields and skips the work if that zone is already active. Otherwise it authenticates,
 * reads the location only for invite joins, posts a JSON body and passes the reply to
 * handleServerResponse. mZzRejoin is fixed by the chosen constructor and steers every later
 * branch, including what getClone and getRetryIntent carry. As in creation, an ERR_009 reply on a
 * first attempt leaves the reported zone and queues a single retry clone.
 */
package com.motorola.zap.zz.request;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.AccountHelper;
import com.motorola.zap.App;
import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants;
import com.motorola.zap.S;
import com.motorola.zap.UrlHelper;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.provider.TCH;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzInvite;
import com.motorola.zap.zz.ZzInviteStore;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzLeaveUiHandler;
import com.motorola.zap.zz.ui.ZzUiHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ZzJoinRequest extends ZzRequest {

    private static final String TAG = "MOTGS-ZzJoinRequest";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * -1 means no invite uid was given; it stays -1 in rejoin mode.
     */
    private int mZzInviteUid = -1;
    private String mZzOwner = null;
    private String mZzId = null;
    private String mZzName = null;
    private String mZzThumbnail = null;
    private String mZzPin = null;
    /**
     * True only through the owner/id constructor; decides where setFields reads zone details and
     * whether location and PIN are sent.
     */
    private boolean mZzRejoin = false;
    private Location mLocation = null;

    /**
     * Invite mode: owner, id, name and thumbnail stay unknown until setFields reads them from the
     * invite store.
     */
    private ZzJoinRequest(ZzUiHandler uiHandler, boolean isRetry, int zzInviteUid, String zzPin) {
        super(App.getContext(), uiHandler, isRetry);
        mZzInviteUid = zzInviteUid;
        mZzPin = zzPin;
        mZzRejoin = false;
    }

    /**
     * Rejoin mode: name, thumbnail and PIN are read from history by setFields; the caller gives no
     * PIN.
     */
    private ZzJoinRequest(ZzUiHandler uiHandler, boolean isRetry, String zzOwner, String zzId) {
        super(App.getContext(), uiHandler, isRetry);
        mZzOwner = zzOwner;
        mZzId = zzId;
        mZzRejoin = true;
    }

    /**
     * Rebuilds from constructor inputs only, so the clone re-reads the invite or history, and the
     * location, in its own run().
     */
    private static ZzJoinRequest getClone(ZzJoinRequest other, boolean isRetry) {
        return other.mZzRejoin ? new ZzJoinRequest(other.mHandler, isRetry, other.mZzOwner, other.mZzId) :
                                 new ZzJoinRequest(other.mHandler, isRetry, other.mZzInviteUid, other.mZzPin);
    }

    public ZzJoinRequest(ZzUiHandler uiHandler, int zzInviteUid, String zzPin) {
        this(uiHandler, false, zzInviteUid, zzPin);
    }

    public ZzJoinRequest(ZzUiHandler uiHandler, String zzOwner, String zzId) {
        this(uiHandler, false, zzOwner, zzId);
    }

    @Override
    public int getWhat() {
        return 3;
    }

    @Override
    public int checkPreconditions() {
        // Unlike creation there is no feature-support check; only connectivity, then the base
        // class checks.
        if (!isNetworkConnected()) {
            return 1;
        }
        return super.checkPreconditions();
    }

    @Override
    public Intent getRetryIntent() {
        Intent retryIntent = new Intent("com.motorola.zap.ACTION_ZZ_JOIN");
        // The rejoin flag is always written so the receiver knows which pair to read: owner and id
        // for rejoin, uid and PIN for invite mode.
        retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_REJOIN", mZzRejoin);
        if (mZzRejoin) {
            retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_OWNER", mZzOwner);
            retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_ID", mZzId);
        } 
        else {
            retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_INVITE_UID", mZzInviteUid);
            retryIntent.putExtra("com.motorola.zap.EXTRA_ZZ_PIN", mZzPin);
        }
        if (isRetry()) {
            retryIntent = null;
        }
        return retryIntent;
    }

    @Override
    public void run() {
        if (DBG) {
            Log.d(TAG, "Running Join Zap Zone Request" + (isRetry() ? " retry" : ""));
        }

        // A false result means setFields has already reported through sendOk or sendError, so
        // run() only stops.
        if (!setFields()) {
            return;
        }

        ZzState.ZzInfo info = mZzState.getInfo();
        // Compares against the owner and id setFields just filled in; a match reports success
        // without contacting the server.
        if (info.isActive() && TextUtils.equals(info.getOwner(), mZzOwner) && TextUtils.equals(info.getId(), mZzId)) {
            if (DBG) {
                Log.d(TAG, "Zap Zone already joined - zzId: " + info.getId());
            }
            // The invite is removed even though no request is sent, as the zone is already joined;
            // in rejoin mode mZzInviteUid is -1 here.
            ZzInviteStore.remove(mZzInviteUid);
            sendOk(null);
            return;
        }
        
        if (!authenticate()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Authentication error");
            }
            sendError(2);
            return;
        }

        // Rejoin skips the location, so mLocation stays null, no lat/lng is sent and onZoneStarted
        // later gets null.
        if (!mZzRejoin) {
            mLocation = getCurrentLocation();
            if (mLocation == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Could not acquire accurate location");
                }
                sendError(3);
                return;
            }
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
            // An exception here is only logged; it leaves responseStr null and ends in
            // sendError(1).
            responseStr = ConnectivityUtils.sendPostRequest(UrlHelper.joinZapZone(), requestData, mUserToken, mUserId, true);
        }
        catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception sending request to server: " + e.toString());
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

    private boolean setFields() {
        if (mZzRejoin) {
            Cursor cursor = null;
            // The cursor is closed in finally on both the found and not-found paths.
            try {
                cursor = new HistoryHandler().getZzCursor(mZzOwner, mZzId);
                if (!cursor.moveToNext()) {
                    sendError(10); // the zone is not in the history: no request to build
                    return false;
                }
                // Only the first matching history row is read.
                mZzName = TCH.getZzName(cursor);
                mZzThumbnail = TCH.getThumbnail(cursor);
                // In rejoin mode the PIN comes from stored history, not from the caller.
                mZzPin = TCH.getPin(cursor);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else {
            // A missing invite is reported with sendOk(null) rather than an error, and run() then
            // stops.
            ZzInvite invite = ZzInviteStore.get(mZzInviteUid);
            if (invite == null) {
                Log.d(TAG, "Could not get invite details - mZzInviteUid: " + mZzInviteUid);
                sendOk(null);
                return false;
            }
            // The PIN stays the one the caller passed; the invite supplies owner, id, name and
            // thumbnail.
            mZzOwner = invite.zzOwner;
            mZzId = invite.zzId;
            mZzName = invite.zzName;
            mZzThumbnail = invite.zzThumbnail;
        }

        return true;
    }

    private String createRequestData() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("from", AccountHelper.getAccount());
            jsonParams.put("zzOwner", mZzOwner);
            jsonParams.put("zzid", mZzId);
            // Only in invite mode, where run() has already ensured mLocation is non-null.
            if (!mZzRejoin) {
                jsonParams.put("lat", mLocation.getLatitude());
                jsonParams.put("lng", mLocation.getLongitude());
            }
            jsonParams.put("version", AppConfig.getVersionCode());
            jsonParams.put("appType", AppConfig.getAppType().getValue());
            jsonParams.put("settingsVersion", S.SETTINGS_VERSION.read());
            // Rejoin sends neither publicShare nor pin. In invite mode "" gives publicShare true,
            // while "42" gives publicShare false with pin "42".
            if (!mZzRejoin) {
                if (TextUtils.isEmpty(mZzPin)) {
                    jsonParams.put("publicShare", true);
                }
                else {
                    jsonParams.put("publicShare", false);
                    jsonParams.put("pin", mZzPin);
                }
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
            if (DBG) {
                Log.d(TAG, "Server Response:");
                LogUtils.dump(TAG, responseJson);
            }
            // A missing status key or a body that is not JSON raises JSONException, reported as
            // 11; owner and id stay null when absent.
            responseCode = BlastConstants.StatusCode.codeOf(responseJson.getString("status"));
            if (responseJson.has("zzOwner")) {
                zzOwner = responseJson.getString("zzOwner");
            }
            if (responseJson.has("zzid")) {
                zzId = responseJson.getString("zzid");
            }
        }
        catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception parsing JSON response: " + e);
            }
            sendError(11);
            return;
        }

        String error = null;
        switch (responseCode) {
            case OK:
                if (!ZzState.isValidZz(zzOwner, zzId)) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Missing mandatory params: zzOwner: "  + 
                                LogUtils.obfuscate(zzOwner) + "; zzId: " + zzId);
                    }
                    sendError(11);
                    return;
                }
                // The invite is removed on any valid OK reply, before the feature flag check, so a
                // reply turned into error 4 still uses up the invite.
                if (!mZzRejoin) {
                    ZzInviteStore.remove(mZzInviteUid);
                }
                if (!S.FEATURE_ENABLED.read().booleanValue()) {
                    if (DBG) {
                        Log.d(TAG, "Feature disabled!");
                    }
                    sendError(4);
                    return;
                }
                // Owner and id from the reply, name, thumbnail and PIN from setFields, and a null
                // location on rejoin; unlike creation, no invite is sent afterwards.
                onZoneStarted(zzOwner, zzId, mZzName, mZzPin, mZzThumbnail, mLocation);
                if (DBG) {
                    Log.d(TAG, "Zap Zone joined - zzId: " + zzId);
                }
                sendOk(null);
                return;
            case ERR_009:
                if (!isRetry()) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Still in an active zone, quitting it first");
                    }
                    // Leaves the zone named in the ERR_009 reply, then queues a clone with isRetry
                    // true so a second ERR_009 reaches the default case.
                    ZzHandler.getInstance().leaveZone(new ZzLeaveUiHandler(), zzOwner, zzId);
                    ZzHandler.getInstance().retry(getClone(this, true));
                    return;
                }
                // a failed retry is reported like any other error
            default:
                error = responseCode.toString();
                break;
        }

        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "Request failed with status: " + error);
        }
        // Any reported failure of a rejoin passes false to setLeftZz for the requested owner and
        // id; invite joins leave history untouched. The leave-and-retry path returns before this
        // point.
        if (mZzRejoin) {
            new HistoryHandler().setLeftZz(mZzOwner, mZzId, false);
        }
        sendError(statusToError(responseCode));
    }
}
