/*
 * Sends a settings-sync request to the server on a background thread and applies any newer
 * settings the server returns. start moves to the main looper and runs an AsyncTask on the thread
 * pool executor. doInBackground stores the account, token and id in the outer fields, then post
 * builds a JSON body, sends it with ConnectivityUtils.sendPostRequest and parses the reply. Each
 * outcome fills a SETTINGS_SYNC BlastTransaction with a status and error fields and passes it to
 * CheckinManager.logSettingsSync. On an OK status, updateSettings checks the returned settings
 * version against the stored one and writes each recognised setting before storing the new
 * version.
 */
package com.motorola.zap;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.motorola.zap.BlastConstants.BlastError;
import com.motorola.zap.BlastConstants.BlastErrorType;
import com.motorola.zap.BlastConstants.StatusCode;
import com.motorola.zap.BlastConstants.TransferStatus;
import com.motorola.zap.BlastTransaction.Type;
import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.ConnectivityUtils.ConnectionException;

import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class will handle settings download, asynchronously
 */
public class SyncableSettingsDownloader {

    private static final String TAG = "MOTGS-SyncSettingsDown";
    /**
     * Gates the debug logs, including the one that prints the server response and the IMEI.
     */
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;
    private Context mContext;
    /**
     * Written by doInBackground from its parameters at the start of each run, then read by post
     * when it builds and sends the request.
     */
    private String mUserAccount;
    private String mUserToken;
    private String mUserId;

    /**
     * The context is used only for the network type and IMEI lookups.
     */
    public SyncableSettingsDownloader(Context context) {
        this.mContext = context;
    }

    /**
     * Starts the downloader to sync the settings
     *
     * @param userAccount The account of the current user
     * @param userToken   The user authentication token
     * @param userId      The user id
     */
    public void start(final String userAccount, final String userToken, final String userId) {
        // An AsyncTask has to be created and executed on the main thread on Android, so posting
        // there lets start be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AsyncSyncableSettingsDownloaderTask asyncTask =
                        new AsyncSyncableSettingsDownloaderTask();
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing on the default serial executor; the argument order must match what
                // doInBackground reads.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userAccount, userToken, userId);
            }
        });
    }

    /**
     * Inner private Async implementation of the Async Task
     */
    private class AsyncSyncableSettingsDownloaderTask extends
            AsyncTask<String, Void, Void> {

        /**
         * @param params have the following order:
         *               - account of the current user
         *               - user authentication token
         *               - user id
         * @return always null
         */
        @Override
        protected Void doInBackground(String... params) {
            if (DBG) {
                Log.d(TAG, "Executing Async Syncable Settings Downloader");
            }
            // Any count other than three throws on the worker thread before a transaction is built
            // or logged.
            if (params.length != 3) {
                throw new IllegalArgumentException("Invalid number of parameters passed!");
            }

            mUserAccount = params[0];
            mUserToken = params[1];
            mUserId = params[2];

            BlastTransaction thisSync = new BlastTransaction(
                    Type.SETTINGS_SYNC);
            // Set up front so every logged outcome, success or failure, carries the network type.
            thisSync.networkType = ConnectivityUtils.getActiveNetworkType(mContext);

            // Only a null account is rejected here; an empty string still goes on to post.
            final boolean hasUserAccount = mUserAccount != null;
            if (!hasUserAccount) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "No user account");
                }
                thisSync.status = TransferStatus.FAIL;
                thisSync.errorType = BlastErrorType.CLIENT;
                thisSync.error = BlastError.NO_USER_ACCOUNT;
                CheckinManager.getInstance().logSettingsSync(thisSync);

            } else {
                /**
                 * Have valid account let's move along!
                 */
                post(thisSync);
            }
            return null;
        }

        /**
         * Runs on the worker thread. Each early return below comes after its failure has already
         * been logged, and the caller does not look at the outcome.
         */
        private void post(BlastTransaction thisSync) {

            String server = UrlHelper.getSettings();
            int appType = AppConfig.getAppType().getValue();
            int ver = AppConfig.getVersionCode();
            int settingsVersion = S.SETTINGS_VERSION.read();
            String imei = ConnectivityUtils.getImei(mContext);

            if (DBG) {

                String account = "null";

                // Masks the account for the logs: "abcdefg" becomes "abcd*", while an account of
                // four characters or fewer is shown as "null".
                if (mUserAccount != null && mUserAccount.length() > 4) {
                    account = mUserAccount.substring(0, 4) + "*";
                }

                Log.d(TAG, "---------------------");
                Log.d(TAG, "AsyncSyncableSettingsDownloaderTask:");
                Log.d(TAG, "  - URL: " + server);
                Log.d(TAG, "  - UserAccount: " + account);
                // Only the lengths of the token and id are logged, never their text.
                Log.d(TAG, "  - UserToken length: " + (mUserToken != null ? mUserToken.length() : 0));
                Log.d(TAG, "  - UserId length: " + (mUserId != null ? mUserId.length() : 0));
                Log.d(TAG, "  - AppType: " + appType);
                Log.d(TAG, "  - Version: " + ver);
                Log.d(TAG, "  - Settings Version: " + settingsVersion);
                Log.d(TAG, "  - IMEI: " + imei);
                Log.d(TAG, "---------------------");
            }

            // The body carries the account as "from", the app type and version code, plus the
            // current settings version and IMEI under the key names S.SETTINGS_VERSION.name and
            // S.IMEI.name.
            JSONObject json = new JSONObject();
            try {
                json.put("from", mUserAccount);
                json.put("appType", appType);
                json.put("version", ver);
                json.put(S.SETTINGS_VERSION.name, settingsVersion);
                json.put(S.IMEI.name, imei);

            } catch (JSONException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Generating Sync-Settings requst payload. " + e);
                }
                // A payload that cannot be built is recorded as a CLIENT failure, and nothing is
                // sent.
                thisSync.status = TransferStatus.FAIL;
                thisSync.errorType = BlastErrorType.CLIENT;
                thisSync.error = BlastError.REQUEST_ERROR;
                CheckinManager.getInstance().logSettingsSync(thisSync);
                return;
            }

            String request = json.toString();
            String response;
            try {
                // The token and id go with the request rather than in the JSON body; both
                // transport failures below log and return.
                response = ConnectivityUtils.sendPostRequest(server, request,
                        mUserToken, mUserId, true);

            } catch (UnknownHostException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Sending Sync-Settings request to server. " + e);
                }
                thisSync.status = TransferStatus.FAIL;
                // A failed host lookup is recorded as a TRANSPORT error without an HTTP status.
                thisSync.errorType = BlastErrorType.TRANSPORT;
                thisSync.error = BlastError.UNKNOWN_HOST_EXCEPTION;
                CheckinManager.getInstance().logSettingsSync(thisSync);
                return;

            } catch (ConnectionException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Sending Sync-Settings request to server. Status: "
                            + e.getStatusCode() + ". " + e);
                }
                thisSync.status = TransferStatus.FAIL;
                thisSync.errorType = BlastErrorType.TRANSPORT;
                thisSync.error = BlastError.CONNECTION_EXCEPTION;
                // Unlike a host failure, a connection failure also keeps the HTTP status code
                // carried by the exception.
                thisSync.httpStatusCode = e.getStatusCode();
                CheckinManager.getInstance().logSettingsSync(thisSync);
                return;
            }

            // A null reply counts as a SERVER error. An empty string instead fails in the JSON
            // parse below and is recorded as RESPONSE_NOT_PARSABLE.
            if (response == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Empty server response");
                }
                thisSync.status = TransferStatus.FAIL;
                thisSync.errorType = BlastErrorType.SERVER;
                thisSync.error = BlastError.EMPTY_RESPONSE;
                CheckinManager.getInstance().logSettingsSync(thisSync);

            } else {
                if (DBG) {
                    Log.d(TAG, "post(): Server response: " + response);
                }

                try {
                    JSONObject responseObj = new JSONObject(response);

                    StatusCode serverStatus = null;
                    // A missing "status" key throws JSONException and ends in the
                    // RESPONSE_NOT_PARSABLE branch.
                    String statusCode = responseObj.getString("status");
                    serverStatus = StatusCode.codeOf(statusCode);
                    if (DBG) {
                        Log.d(TAG, "Server satus: " + serverStatus);
                    }

                    // Success is logged before the settings are applied; errors inside
                    // updateSettings are caught there and do not reach the outer catch.
                    if (serverStatus == StatusCode.OK) {
                        thisSync.status = TransferStatus.SUCCESS;
                        CheckinManager.getInstance().logSettingsSync(thisSync);
                        if (DBG) {
                            Log.d(TAG, "send GetSettings DONE!");
                        }

                        if (responseObj.has("settingsUpdate")) {
                            // getString returns the value's JSON text even when the value is a
                            // nested object, so both a nested object and a string holding JSON
                            // parse here.
                            JSONObject settingsJson = new JSONObject(
                                    responseObj.getString("settingsUpdate"));
                            updateSettings(settingsJson);
                        }
                    } else {

                        if (Log.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "ERROR - Invalid server status: " + serverStatus);
                        }
                        // The optional server message is only logged; the recorded error carries
                        // the status name in errorExtra instead.
                        if (responseObj.has("message")) {
                            String message = responseObj.getString("message");
                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                Log.e(TAG, "ERROR - Message from server: " + message);
                            }
                        }
                        thisSync.status = TransferStatus.FAIL;
                        thisSync.errorType = BlastErrorType.SERVER;
                        thisSync.error = BlastError.INVALID_STATUS;
                        thisSync.errorExtra = serverStatus.name();
                        CheckinManager.getInstance().logSettingsSync(thisSync);
                    }
                } catch (JSONException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "ERROR - Response not parsable: " + e);
                    }
                    // Any JSON error while handling the reply, including a missing status, is
                    // recorded as a SERVER RESPONSE_NOT_PARSABLE failure.
                    thisSync.status = TransferStatus.FAIL;
                    thisSync.errorType = BlastErrorType.SERVER;
                    thisSync.error = BlastError.RESPONSE_NOT_PARSABLE;
                    CheckinManager.getInstance().logSettingsSync(thisSync);
                }
            }
        }

        /**
         * Decides whether a server version may replace the stored one. The string is parsed as an
         * int and must be strictly greater than S.SETTINGS_VERSION.read(). For example, server "7"
         * against stored 5 gives true, "5" against 5 gives false, and "abc" fails to parse and
         * gives false.
         */
        private boolean canUpdateSettings(String settingsVersion) {
            boolean canUpdate = false;
            int serverSettingsVersion = 0;
            int clientSettingsVersion = 0;

            try {
                serverSettingsVersion = Integer.parseInt(settingsVersion);
            } catch (NumberFormatException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Invalid settings version number. " + e.toString());
                }
                return canUpdate;
            }

            clientSettingsVersion = S.SETTINGS_VERSION.read();
            canUpdate = serverSettingsVersion > clientSettingsVersion;
            return canUpdate;
        }

        /**
         * Applies a settingsUpdate object. Nothing changes unless it carries a version newer than
         * the stored one; in that case each entry under "settings" whose name S.forName matches is
         * written, and the version itself is stored last.
         */
        private void updateSettings(JSONObject settingsJson) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Updating settings received from server");
            }

            try {
                // Without a version key the whole block is ignored, even if settings are present.
                if (settingsJson.has(S.SETTINGS_VERSION.name)) {
                    String newSettingsVersion = settingsJson.getString(S.SETTINGS_VERSION.name);
                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "New settings version from server: " + newSettingsVersion);
                        Log.i(TAG, "Current settings version in client: "
                                + S.SETTINGS_VERSION.read());
                    }
                    if (canUpdateSettings(newSettingsVersion)) {
                        if (settingsJson.has("settings")) {
                            JSONObject settings = new JSONObject(settingsJson
                                    .getString("settings"));
                            // An empty or absent settings object still lets the version advance
                            // below, so the stored version moves up with nothing else changed.
                            if (settings.length() != 0) {
                                Iterator<String> keys = settings.keys();
                                while (keys.hasNext()) {
                                    String name = keys.next();
                                    // getString also returns numbers and booleans as text; that
                                    // text is passed through setting.valueOf and the result is
                                    // written.
                                    String value = settings.getString(name);
                                    if (DBG) {
                                        Log.d(TAG, "updateSettings(): name="
                                                + name + " value=" + value);
                                    }
                                    S setting = S.forName(name);
                                    // Names that S.forName returns null for are skipped, so
                                    // unknown keys from the server do not stop the loop.
                                    if (setting != null) {
                                        setting.write(setting.valueOf(value));
                                    }


                                }
                            }
                        }
                        // the version counts once its settings are in, so a sync that fails on them is retried
                        S.SETTINGS_VERSION.write(S.SETTINGS_VERSION.valueOf(newSettingsVersion));
                    }
                } else {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "WARN - Settings version not found on server response - not updating");
                    }
                }
            } catch (JSONException e) {
                // A parse error partway through the loop leaves the entries already written in
                // place but skips the version write.
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Could not parser settings coming from server - "
                            + e.toString());
                }
            }
        }

    }
}
