package com.motorola.zap;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.motorola.zap.util.ConnectivityUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a fixed-size block from a device partition, Base64-encodes it and posts it to a server
 * with account and device details. Every outcome is only logged and nothing is returned to the
 * caller.
 */
public class CidValidator {
    private static final int CID_DB_LEN = 2630;
    private static final String CID_NOT_AVAILABLE = "CID_NOT_AVAILABLE";
    private static final String CID_PATH = "/dev/block/platform/msm_sdcc.1/by-name/cid";
    private static final String TAG = "MOTGS-CidValidator";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private Context mContext;
    private String mUserAccount;
    private String mUserToken;
    private String mUserId;
    private String mCid;

    public CidValidator(Context context) {
        mContext = context;
    }

    /**
     * Posting to the main looper means the AsyncTask is always created and started on the main
     * thread, whatever thread calls this. Each call starts a separate task on the thread pool, and
     * concurrent tasks write the same fields.
     */
    public void start(final String userAccount, final String userToken,
            final String userId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AsyncCidValidatorTask task = new AsyncCidValidatorTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        userAccount, userToken, userId);
            }
        });
    }

    private class AsyncCidValidatorTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            if (DBG) Log.d(TAG, "Executing Async CID Validator");

            // The parameters must be exactly account, token and id, in that order.
            if (params.length != 3) {
                throw new IllegalArgumentException("Invalid number of parameters passed!");
            }
            mUserAccount = params[0];
            mUserToken = params[1];
            mUserId = params[2];
            // Only the account is required; a null token or id is passed through to the request.
            if (mUserAccount == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - User account not set");
                }
                return null;
            }

            // read runs before post, and post sends whatever read stored in mCid.
            read();
            post();

            return null;
        }

        private void read() {
            DataInputStream dataInpStream = null;
            try {
                dataInpStream = new DataInputStream(new FileInputStream(new File(CID_PATH)));

                // readFully needs exactly CID_DB_LEN bytes. A shorter block throws EOFException,
                // which is an IOException and falls into the placeholder branch. 2630 bytes encode
                // to 4 * ceil(2630 / 3) = 3508 Base64 characters with no line breaks.
                byte[] cidBinArray = new byte[CID_DB_LEN];
                dataInpStream.readFully(cidBinArray);
                mCid = Base64.encodeToString(cidBinArray, Base64.NO_WRAP);
            } catch (IOException e) {
                // An unreadable block is still posted, with this placeholder in the "cid" field.
                mCid = CID_NOT_AVAILABLE;
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Exception occurs while reading CID block:", e);
                }
            } finally {
                if (dataInpStream != null) {
                    try {
                        dataInpStream.close();
                    } catch (IOException io) {
                        // ignore
                    }
                }
            }
        }

        private void post() {
            if (mCid == null) {
                return;
            }

            String url = UrlHelper.getCid();

            // App specific version code
            int version = AppConfig.getVersionCode();
            int settingsVersion = S.SETTINGS_VERSION.read();
            String imei = ConnectivityUtils.getImei(mContext);

            if (DBG) {
                // Only the first four characters reach the log, so "abcdef" shows as "abcd*".
                // Accounts of four or fewer characters show as "null".
                String account = (mUserAccount != null && mUserAccount.length() > 4)
                        ? mUserAccount.substring(0, 4) + '*'
                        : "null";
                Log.d(TAG, "---------------------");
                Log.d(TAG, "AsyncCidValidatorTask:");
                Log.d(TAG, "  - mUserAccount: " + account);
                Log.d(TAG, "  - mUserToken length: " +
                        (mUserToken != null ? mUserToken.length() : 0));
                Log.d(TAG, "  - mUserId length: " +
                        (mUserId != null ? mUserId.length() : 0));
                Log.d(TAG, "  - Version: " + version);
                Log.d(TAG, "  - Settings Version: " + settingsVersion);
                Log.d(TAG, "  - IMEI: " + imei);
                Log.d(TAG, "  - CID string size: " +
                        (mCid != null ? Integer.valueOf(mCid.length()) : null));
                Log.d(TAG, "---------------------");
            }

            // Prepare request
            JSONObject root = new JSONObject();
            try {
                root.put("version", version);
                root.put("from", mUserAccount);
                root.put(S.IMEI.name, imei);
                root.put(S.SETTINGS_VERSION.name, settingsVersion);
                root.put("cid", mCid);
            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error generating CID payload. " + e.toString());
                }
                return;
            }

            String payload = root.toString();

            // Send the request and receive server response
            String response = null;
            if (DBG) Log.d(TAG, "Sending CID data to server...");
            try {
                response = ConnectivityUtils.sendPostRequest(url, payload, mUserToken, mUserId, true);
            } catch (UnknownHostException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Exception sending CID request. " + e.toString());
                }
                return;
            } catch (ConnectivityUtils.ConnectionException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Exception sending CID request. " + e.toString());
                }
                return;
            }

            // Parse server response
            if (response == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Server response is null");
                }
            } else {
                if (DBG) Log.d(TAG, "post(): Server response: " + response);
                try {
                    JSONObject respObj = new JSONObject(response);
                    // getString throws JSONException when "status" is missing, and the catch below
                    // handles it.
                    BlastConstants.StatusCode serverStatus =
                            BlastConstants.StatusCode.codeOf(respObj.getString("status"));
                    if (DBG) Log.d(TAG, "Server status: " + serverStatus);
                    if (serverStatus == BlastConstants.StatusCode.OK) {
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "send CID data DONE!");
                        }
                    } else {
                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "ERROR - Invalid server status: " + serverStatus);
                        }
                        if (respObj.has("message")) {
                            String serverMessage = respObj.getString("message");
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "ERROR - Message from server: " + serverMessage);
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Exception parsing server response. " + e.toString());
                    }
                }
            }
        }
    }

}
