/*
 * Leaves a zone on the server and locally. run() picks the zone, which is either the owner and id
 * given at construction or the zone current in ZzState when it runs. It marks that zone as leaving
 * and records it as left in history before it authenticates or contacts the server. It then posts
 * a JSON request and converts the returned status into a UI message. The sendOk and sendError
 * overrides also switch ZzLeaveTracker: success disables it, and any failure, including an early
 * discard, enables it.
 */
package com.motorola.zap.zz.request;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.zap.AccountHelper;
import com.motorola.zap.App;
import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants;
import com.motorola.zap.S;
import com.motorola.zap.UrlHelper;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.zz.ZzLeaveTracker;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzUiHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ZzLeaveRequest extends ZzRequest {
    private static final String TAG = "MOTGS-ZzLeaveRequest";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * Filled either by the first constructor or, when mLeaveCurrent is set, from ZzState at the
     * start of run().
     */
    private String mZzOwner = null;
    private String mZzId = null;
    private boolean mLeaveCurrent = false;
    private boolean mLeaveOnlyIfPending = false;

    /**
     * If either argument is empty the request falls back to leaving the current zone
     * unconditionally. For example, ("owner", "") behaves like the second constructor called with
     * onlyIfPending false.
     */
    public ZzLeaveRequest(ZzUiHandler handler, String zzOwner, String zzId) {
        super(App.getContext(), handler, false);
        if (TextUtils.isEmpty(zzOwner) || TextUtils.isEmpty(zzId)) {
            mLeaveCurrent = true;
            mLeaveOnlyIfPending = false;
        } else {
            mZzOwner = zzOwner;
            mZzId = zzId;
        }
    }

    /**
     * Always targets the current zone. With onlyIfPending true, run() discards the request unless
     * the zone is already marked as leaving.
     */
    public ZzLeaveRequest(ZzUiHandler handler, boolean onlyIfPending) {
        super(App.getContext(), handler, false);
        mLeaveCurrent = true;
        mLeaveOnlyIfPending = onlyIfPending;
    }

    @Override
    public int getWhat() {
        // Sent as the "what" value of every start, ok and error message this request posts to its
        // UI handler.
        return 4;
    }

    @Override
    public void run() {
        if (DBG) Log.d(TAG, "Running Leave Zap Zone Request");

        // The current zone is read when the request runs, not when it is built, so the request
        // acts on whatever zone is current at execution time.
        if (mLeaveCurrent) {
            ZzState.ZzInfo zzInfo = mZzState.getInfo();
            mZzOwner = zzInfo.getOwner();
            mZzId = zzInfo.getId();

            if (mLeaveOnlyIfPending && !zzInfo.isLeaving()) {
                if (DBG) Log.d(TAG, "Zap Zone is not pending to leave, discard request");
                // Goes through the override below, so even this discard re-enables ZzLeaveTracker.
                sendError(-1);
                return;
            }
        }

        // Applies to both explicit and current-zone requests. A pair that ZzState.isValidZz
        // rejects is treated as already left and ends with error -1.
        if (!ZzState.isValidZz(mZzOwner, mZzId)) {
            if (DBG) Log.d(TAG, "Zap Zone has been already left, discard request");
            sendError(-1);
            return;
        }

        // The local leave happens before authentication and the network call. ZzState is set to
        // leaving and the poller and camera watcher are stopped even if a later step fails with
        // sendError.
        onZoneLeaveRequested(mZzOwner, mZzId);

        HistoryHandler historyHandler = new HistoryHandler();
        historyHandler.setLeftZz(mZzOwner, mZzId, true);

        // May block the calling thread until the asynchronous authentication callback fires.
        if (authenticate() == false) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Authentication error");
            }
            sendError(2);
            return;
        }

        String input = createRequestData();
        if (input == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Failed to construct request");
            sendError(10);
            return;
        }

        String response = null;
        try {
            if (DBG) Log.d(TAG, "Sending request to server...");
            // Any exception leaves response null, which is reported below as error 1.
            response = ConnectivityUtils.sendPostRequest(UrlHelper.leaveZapZone(), input, mUserToken, mUserId, true);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Exception sending request to server: " + e.toString());
            }
        }

        if (response == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Request to server failed");
            sendError(1);
            return;
        }

        handleServerResponse(response);
    }

    /**
     * Returns null on JSONException, and run() turns that into error 10.
     */
    private String createRequestData() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("from", AccountHelper.getAccount());
            jsonObj.put("zzOwner", mZzOwner);
            jsonObj.put("version", AppConfig.getVersionCode());
            jsonObj.put("zzid", mZzId);
            jsonObj.put("imei", ConnectivityUtils.getImei(mContext));
            jsonObj.put("appType", AppConfig.getAppType().getValue());
            jsonObj.put("settingsVersion", S.SETTINGS_VERSION.read());
            if (DBG) {
                Log.d(TAG, "Server Request:");
                LogUtils.dump(TAG, jsonObj);
            }
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR generating Zap Zone JSON request");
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

        // Any other status goes through statusToError. For example, ERR_015 becomes error 23 and
        // an unmapped status becomes 11.
        switch (status) {
            // Statuses that all end with the zone being left locally
            case OK:
            case INACTIVE:
            case ERR_010:
            case ERR_012:
            case DISABLED:
                // Clears ZzState to inactive after the earlier leaving state, and deactivates the
                // poller and camera watcher again.
                onZoneStopped();
                if (DBG) Log.d(TAG, "Zap Zone left - zzId: " + mZzId);
                sendOk(null);
                break;
            default:
                if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Request failed with status: " + status);
                sendError(statusToError(status));
                break;
        }
    }

    @Override
    protected void sendOk(Bundle data) {
        super.sendOk(data);
        ZzLeaveTracker.setEnabled(false);
    }

    @Override
    protected void sendError(int error) {
        super.sendError(error);
        ZzLeaveTracker.setEnabled(true);
    }

}
