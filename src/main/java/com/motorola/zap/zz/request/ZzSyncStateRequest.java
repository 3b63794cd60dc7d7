/*
 * Asks the server which Zap Zone this account is in and brings local zone state in line with the
 * reply. The checks in run go in order: authentication, building the JSON body, the POST, then
 * parsing. Each failing step ends with sendError and a numeric code. A changed zone ends with
 * sendOk. A reply matching local state is only logged. The request uses what-code 8, the same code
 * ZzSyncStateUiHandler returns. checkPreconditions requires a network connection, and
 * getRetryIntent supplies a sync-state broadcast for retries.
 */
package com.motorola.zap.zz.request;

import android.content.Intent;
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
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzUiHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ZzSyncStateRequest extends ZzRequest {
	private static final String TAG = "MOTGS-ZzSyncStateReq";
	private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

	public ZzSyncStateRequest(ZzUiHandler uiHandler) {
		super(App.getContext(), uiHandler, false);
	}

	@Override
	public int getWhat() {
		return 8;
	}

	@Override
	public int checkPreconditions() {
		// The connectivity test runs before the base-class checks, so with no network the result
		// is 1 whatever those checks would say.
		if (!isNetworkConnected())
			return 1;

		return super.checkPreconditions();
	}

	@Override
	public Intent getRetryIntent() {
		Intent retryIntent = new Intent("com.motorola.zap.ACTION_ZZ_SYNC_STATE");

		// When isRetry() is true this returns null, so a run that is itself a retry yields no
		// further retry intent.
		if (isRetry()) //Already have a retry broadcast?
			retryIntent = null;

		return retryIntent;
	}

	@Override
	public void run() {
		if (DBG) Log.d(TAG, "Running Get My Zap Zone Info Request");

		//Authenticate first to make sure that userId and auth token are up to date
		if (!authenticate()) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "Request failed - Authentication error");

			// Code 2 reports an authentication failure; returning here keeps the request from
			// being posted with mUserToken and mUserId that authenticate() did not confirm.
			sendError(2);
			return;
		}

		String requestData = createRequestData();
		if (requestData == null) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "Failed to construct request");

			// Code 10 means the JSON body could not be built (createRequestData returned null).
			sendError(10);
			return;
		}

		//Send request to server
		String serverResponseStr = null;
		// A thrown exception is only logged and leaves serverResponseStr null, so it takes the
		// same error 1 path as a null response.
		try {
			if (DBG) Log.d(TAG, "Sending request to server...");

			serverResponseStr = ConnectivityUtils.sendPostRequest(UrlHelper.getMyZoneInfo(), requestData,
					mUserToken, mUserId, true);
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "Exception sending request to server: " + e.toString());
		}

		//Check response status
		if (serverResponseStr == null) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "Request to server failed");

			sendError(1);
			return;
		}

		//Handle server response and send status
		handleServerResponse(serverResponseStr);
	}

	/**
	 * Builds the request body from account, version code, current time in milliseconds, IMEI, app
	 * type and settings version; a JSONException returns null instead of a partial body.
	 */
	private String createRequestData() {
		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("from", AccountHelper.getAccount());
			jsonReq.put("version", AppConfig.getVersionCode());
			jsonReq.put("ts", System.currentTimeMillis());
			jsonReq.put("imei", ConnectivityUtils.getImei(mContext));
			jsonReq.put("appType", AppConfig.getAppType().getValue());
			jsonReq.put("settingsVersion", S.SETTINGS_VERSION.read());

			if (DBG) {
				Log.d(TAG, "Server Request:");
				LogUtils.dump(TAG, jsonReq);
			}
		} catch (JSONException e) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "ERROR generating Zap Zone JSON request");
			return null;
		}

		return jsonReq.toString();
	}

	/**
	 * Pulls status and zone fields from the reply. When zzid is present, zzOwner and zzName are
	 * required too, because getString throws JSONException for a missing key, which ends in error
	 * 11. pin and thumbnail are optional and stay null when absent.
	 */
	private void handleServerResponse(String response) {
		String zzOwnerId = null;
		String zzId = null;
		String zzName = null;
		String zzPin = null;
		String zzThumbnail = null;

		BlastConstants.StatusCode status;
		try {
			JSONObject jsonResp = new JSONObject(response);

			if (DBG) {
				Log.d(TAG, "Server Response:");
				LogUtils.dump(TAG, jsonResp);
			}

			// A missing status key also throws and gives error 11.
			status = BlastConstants.StatusCode.codeOf(jsonResp.getString("status"));

			if (jsonResp.has("zzid")) {
				zzOwnerId = jsonResp.getString("zzOwner");
				zzId = jsonResp.getString("zzid");
				zzName = jsonResp.getString("zzName");

				if (jsonResp.has("pin"))
					zzPin = jsonResp.getString("pin");

				if (jsonResp.has("thumbnail"))
					zzThumbnail = jsonResp.getString("thumbnail");
			}
		} catch (JSONException e) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "Exception parsing response JSON. " + e.toString());

			sendError(11);
			return;
		}

		// OK and ERR_012 both go through the same reconciliation; any other status is logged and
		// mapped through statusToError.
		switch (status) {
		case OK:
		case ERR_012:
			//Check if local state changed or not
			ZzState.ZzInfo localZzInfo = mZzState.getInfo();
			// TextUtils.equals treats two nulls as equal, so no local zone and no zzid in the
			// reply count as unchanged. Example: local owner "a", id "z1", reply without zzid
			// gives zzId null, which differs and is empty, so the zone is stopped.
			if ((TextUtils.equals(localZzInfo.getOwner(), zzOwnerId))
					&& (TextUtils.equals(localZzInfo.getId(), zzId))) {
				//Local state is already up to date
				if (DBG) Log.d(TAG, "Zap Zone state hasn't changed: " + (TextUtils.isEmpty(zzId) ? "not active" : ("active - zzId: " + zzId)));
            } else if (TextUtils.isEmpty(zzId)) {
				//Zap Zone no longer active
				onZoneStopped();

				if (DBG) Log.d(TAG, "Zap Zone left - zzId: " + zzId);
				sendOk(null);
			} else if (!S.FEATURE_ENABLED.read()) {
				if (DBG) Log.d(TAG, "Feature disabled!");

				// The feature flag is only consulted when the server reports a zone that differs
				// from local state; stopping a zone is not blocked by it.
				sendError(4);
			} else if (!ZzState.isValidZz(zzOwnerId, zzId)) {
				if (Log.isLoggable(TAG, Log.ERROR))
					Log.e(TAG, "Missing mandatory param: zzOwner: " + LogUtils.obfuscate(zzOwnerId) + "; zzId: " + zzId);

				// An owner/id pair that isValidZz rejects gets error 11, the same code as an
				// unparsable reply.
				sendError(11);
			} else {
				//Zap Zone started
				onZoneStarted(zzOwnerId, zzId, zzName, zzPin, zzThumbnail, null);

				if (DBG) Log.d(TAG, "Zap Zone restored by server info - zzId: " + zzId);
				sendOk(null);
			}
			break;

		default:
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "Request failed with status: " + status);

			sendError(statusToError(status));
			break;
		}
	}
}
