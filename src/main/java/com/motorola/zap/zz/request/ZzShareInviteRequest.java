/*
 * Shares an invitation to the current zone from the device's location. Zone details are read from
 * the ZzInfo obtained at construction. checkPreconditions requires that the user owns the zone and
 * that a data connection exists. run() authenticates, blocks for a location, builds and posts the
 * JSON request, and then handles the returned status. On an expired zone it hands off to ZzHandler
 * instead of reporting ok or error itself.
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
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzExpiredUiHandler;
import com.motorola.zap.zz.ui.ZzUiHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ZzShareInviteRequest extends ZzRequest {
    private static final String TAG = "MOTGS-ZzShareInviteReq";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * All later reads of id, owner, pin and thumbnail go through this object, taken when the
     * request was built.
     */
    private ZzState.ZzInfo mZzInfo = null;

    public ZzShareInviteRequest(ZzUiHandler handler) {
        super(App.getContext(), handler, false);
        mZzInfo = mZzState.getInfo();
    }

    @Override
    public int getWhat() {
        // The "what" value of every UI message this request sends.
        return 2;
    }

    @Override
    public int checkPreconditions() {
        // Ownership is checked first, so a non-owner gets 22 even when offline. Passing both
        // checks falls through to the base result 0.
        if (!mZzInfo.isUserOwner()) {
            return 22;
        } else if (!isNetworkConnected()) {
            return 1;
        }
        return super.checkPreconditions();
    }

    @Override
    public Intent getRetryIntent() {
        // A first attempt offers an ACTION_ZZ_SHARE_INVITE intent for recovery. A request already
        // marked as retry returns null, so sendError attaches no further retry intent.
        Intent intent = new Intent("com.motorola.zap.ACTION_ZZ_SHARE_INVITE");
        if (isRetry()) intent = null;
        return intent;
    }

    @Override
    public void run() {
        if (DBG) Log.d(TAG, "Running Share Zap Zone Invite");

        // Must succeed before the POST, because the POST uses the token and user id that
        // authentication fills in.
        if (authenticate() == false) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Authentication error");
            sendError(2);
            return;
        }

        // Can block for up to the configured location retry limit, and null here is reported as
        // error 3.
        Location location = getCurrentLocation();
        if (location == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Could not acquire accurate location");
            sendError(3);
            return;
        }

        String input = createRequestData(location);
        if (input == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Failed to construct request");
            sendError(10);
            return;
        }

        String response = null;
        try {
            if (DBG) Log.d(TAG, "Sending request to server...");
            // Any exception leaves response null, which becomes error 1.
            response = ConnectivityUtils.sendPostRequest(UrlHelper.shareZoneInvite(), input, mUserToken, mUserId, true);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception sending request to server: " + e.toString());
            }
        }

        if (response == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Request to server failed.");
            sendError(1);
            return;
        }

        handleServerResponse(response);
    }

    /**
     * Adds publicShare true and no pin key when the pin is null or empty. Otherwise it adds
     * publicShare false plus the pin. For example, pin "1234" adds both keys. The thumbnail key is
     * added only when a thumbnail exists.
     */
    private String createRequestData(Location location) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("from", AccountHelper.getAccount());
            jsonObj.put("version", AppConfig.getVersionCode());
            jsonObj.put("zzid", mZzInfo.getId());
            jsonObj.put("zzOwner", mZzInfo.getOwner());
            jsonObj.put("lat", location.getLatitude());
            jsonObj.put("lng", location.getLongitude());
            jsonObj.put("distance", S.SHARE_DISTANCE.read());
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("imei", ConnectivityUtils.getImei(mContext));
            jsonObj.put("appType", AppConfig.getAppType().getValue());
            jsonObj.put("settingsVersion", S.SETTINGS_VERSION.read());

            String pin = mZzInfo.getPin();
            if (TextUtils.isEmpty(pin)) {
                jsonObj.put("publicShare", true);
            } else {
                jsonObj.put("publicShare", false);
                jsonObj.put("pin", pin);
            }

            String thumbnailString = mZzInfo.getThumbnail();
            if (thumbnailString != null) {
                jsonObj.put("thumbnail", thumbnailString);
            }

            if (DBG) {
                Log.d(TAG, "Server Request:");
                LogUtils.dump(TAG, jsonObj);
            }
        } catch (JSONException e) {
            // A null return makes run() send error 10, and this path logs nothing.
            return null;
        }
        return jsonObj.toString();
    }

    private void handleServerResponse(String response) {
        BlastConstants.StatusCode status;
        try {
            JSONObject jsonObj = new JSONObject(response);
            if (DBG) {
                Log.d(TAG, "Server Response:");
                LogUtils.dump(TAG, jsonObj);
            }
            status = BlastConstants.StatusCode.codeOf(jsonObj.getString("status"));
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception parsing JSON response: " + e);
            }
            sendError(11);
            return;
        }

        // OK records the invite time in ZzState. ERR_010 is reported as 22, the same code as the
        // ownership precondition, rather than 21 from statusToError. Other statuses use
        // statusToError.
        switch (status) {
            case OK:
                onZoneInviteSent();
                if (DBG) Log.d(TAG, "Zap Zone invite shared - zzId: " + mZzInfo.getId());
                sendOk(null);
                break;
            case INACTIVE: // Expired
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "Zone expired, quitting it");
                // Sends neither ok nor error through this request's handler, and leaves the
                // outcome to ZzHandler and the new expired-zone UI handler.
                ZzHandler.getInstance().handleZoneExpired(new ZzExpiredUiHandler());
                break;
            case ERR_010: // User is not zz owner
                sendError(22);
                break;
            default:
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Request failed with status: " + status);
                }
                sendError(statusToError(status));
                break;
        }
    }

}
