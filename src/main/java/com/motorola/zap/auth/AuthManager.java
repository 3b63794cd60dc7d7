/*
 * Obtains a Google OAuth token for the app's current account, checks it against a token-info
 * endpoint and caches it, answering every queued Callback with the result. The first authenticate
 * call while IDLE sets the state to BUSY and starts a worker thread; later calls only join the
 * requestor queue, which notifyOnResult answers once and then clears. Main-looper handler messages
 * show a progress toast after four seconds and answer waiting callers after sixty. When Google
 * needs user interaction, the state becomes USER_RECOVERY, the timers stop and
 * UserRecoveryActivity runs; its broadcast result either resumes the attempt or ends it.
 */
package com.motorola.zap.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.motorola.zap.AccountHelper;
import com.motorola.zap.App;
import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager{

	private static final String TAG = "MOTGS-AuthManager";
	private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	private static final String VALIDATION_URL = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=";

	/**
	 * Both delays are in milliseconds and restart from zero on every authenticate call, because
	 * startWaitingForAuthResult removes pending messages before posting new ones.
	 */
	private static long AUTH_REQUEST_TIMEOUT = 60000; //Notify caller that auth request timed out
	private static long AUTH_REQUEST_RUNNING = 4000; //Show a toast to indicate auth is in progress

	private static int WHAT_AUTH_TIMEOUT = 1;
	private static int WHAT_AUTH_RUNNING = 2;

	public enum Status{
		SUCCESS,
		ERROR_NETWORK,
		ERROR_NOT_AUTHORIZED,
		ERROR_GENERAL
	}

	/**
	 * IDLE lets a new attempt start, BUSY means a worker thread is running, and USER_RECOVERY
	 * means the flow waits on UserRecoveryActivity with no timers armed.
	 */
	private enum State{
		IDLE,
		BUSY,
		USER_RECOVERY
	}

	public static class TokenInfo{

		private String mAccount = null;
		private String mToken = null;
		private String mUserId = null;
		/**
		 * Wall-clock milliseconds after which isValid reports false; zero for an empty instance.
		 */
		private long mValidUntil = 0;

		private TokenInfo(){
			//Empty constructor
		}

		private TokenInfo(String account, String token, String userId, long validUntil){
			mAccount = account;
			mToken = token;
			mUserId = userId;
			mValidUntil = validUntil;
		}

		public String getAccount(){
			return mAccount;
		}

		public String getToken(){
			return mToken;
		}

		public String getUserId(){
			return mUserId;
		}

		public long getValidUntil(){
			return mValidUntil;
		}

		/**
		 * True when any of account, token or user id is missing; expiry is not checked here.
		 */
		public boolean isEmpty(){
			return (TextUtils.isEmpty(mAccount) || TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mUserId));
		}

		/**
		 * Valid only while the stored account still equals the one AccountHelper reports now, so
		 * an account switch drops the token, and only before mValidUntil.
		 */
		public boolean isValid(){
			String account = AccountHelper.getAccount();
			return (!TextUtils.isEmpty(account) && TextUtils.equals(account, mAccount) &&
					!TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mUserId) &&
					System.currentTimeMillis() < mValidUntil);
		}
	}

	/**
	 * Pairs a callback with the caller's data, which is passed back unchanged in onAuthComplete.
	 */
	private static class Requestor{

		Callback callback = null;
		Object data = null;

		private Requestor(Callback callback, Object data){
			this.callback = callback;
			this.data = data;
		}
	}

	public interface Callback{
		void onAuthComplete(Status status, TokenInfo tokenInfo, Object data);
	}

	private static AuthManager sInstance = null;
	private Context mContext = null;

	private State mAuthState = State.IDLE;
	private TokenInfo mTokenInfo = null;
	/**
	 * Set by authenticate with invalidateToken true and cleared in invalidateToken; the worker
	 * reads it to discard a token fetched before the refresh was asked for.
	 */
	private boolean mTokenRefreshRequested = false;

	/**
	 * Callers waiting on the current attempt, guarded by this object's lock and emptied after each
	 * notification.
	 */
	private final List<Requestor> mRequestors = new ArrayList<Requestor>();

	public static synchronized AuthManager getInstance(){
		if (sInstance == null){
			sInstance = new AuthManager(App.getContext());
		}
		return sInstance;
	}

	private AuthManager(Context context){
		mContext = context;
	}

	/**
	 * Returns the cached token only while isValid holds and null otherwise, so callers need not
	 * check expiry themselves.
	 */
	public synchronized TokenInfo getTokenInfo(){
		return ((mTokenInfo != null && mTokenInfo.isValid()) ? mTokenInfo : null);
	}

	public synchronized boolean hasTokenInfo(){
		return (getTokenInfo() != null);
	}

	public synchronized void authenticate(Callback callback, Object data){
		authenticate(callback, data, false);
	}

	/**
	 * A null callback still starts an attempt when IDLE but gets no answer. While BUSY or
	 * USER_RECOVERY the call only queues the caller and may set the refresh flag, and the running
	 * attempt answers it.
	 */
	public synchronized void authenticate(Callback callback, Object data, boolean invalidateToken){
		if (DBG) Log.d(TAG, "Got request to authenticate");

		if (invalidateToken){
			if (DBG) Log.d(TAG, "Token refresh requested");
			mTokenRefreshRequested = true;
		}

		if (callback != null){
			if (DBG) Log.d(TAG, "New requestor added");
			mRequestors.add(new Requestor(callback, data));
		}

		startWaitingForAuthResult();

		if (mAuthState == State.IDLE){
			mAuthState = State.BUSY;
			// Dropping the old token makes getTokenInfo return null until this attempt finishes;
			// passing true lets the worker open user recovery.
			mTokenInfo = null;
			authenticate(true);
		}
	}

	/**
	 * Bound to the main looper, so the toast and the timeout handling run on the UI thread rather
	 * than the worker.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			if (msg.what == WHAT_AUTH_RUNNING){
				onAuthTakingTooLong();
			} else if (msg.what == WHAT_AUTH_TIMEOUT){
				onAuthTimeout();
			}
		}
	};

	private synchronized void startWaitingForAuthResult(){
		stopWaitingForAuthResult();

		// No timers while recovering, since the user may stay on the recovery screen for any time;
		// onAuthUserRecoveryResult arms them again.
		if (mRequestors.size() > 0 && mAuthState != State.USER_RECOVERY){
			if (DBG) Log.d(TAG, "Number of requestors in waiting: " + mRequestors.size());
			mHandler.sendEmptyMessageDelayed(WHAT_AUTH_RUNNING, AUTH_REQUEST_RUNNING);
			mHandler.sendEmptyMessageDelayed(WHAT_AUTH_TIMEOUT, AUTH_REQUEST_TIMEOUT);
		}
	}

	private synchronized void stopWaitingForAuthResult(){
		mHandler.removeMessages(WHAT_AUTH_RUNNING);
		mHandler.removeMessages(WHAT_AUTH_TIMEOUT);
	}

	private BroadcastReceiver mActivityResultReceiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent){
			if (DBG) Log.d(TAG, "Received " + intent.getAction());

			if (intent.getAction().equals(UserRecoveryActivity.ACTION_RECOVERY_RESULT)){
				boolean granted = intent.getBooleanExtra(UserRecoveryActivity.EXTRA_AUTHORIZED, false);
				onAuthUserRecoveryResult(granted);
			}
		}
	};

	/**
	 * Called from the worker thread. The receiver is registered with a permission so only
	 * broadcasters holding it can deliver the result, and it is unregistered in
	 * onAuthUserRecoveryResult.
	 */
	private synchronized void startUserRecoveryActivity(Intent recoveryIntent){
		mAuthState = State.USER_RECOVERY;
		stopWaitingForAuthResult();

		IntentFilter filter = new IntentFilter();
		filter.addAction(UserRecoveryActivity.ACTION_RECOVERY_RESULT);
		mContext.registerReceiver(mActivityResultReceiver, filter, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION", null);

		Intent intent = new Intent(mContext, UserRecoveryActivity.class);
		intent.putExtra(UserRecoveryActivity.EXTRA_RECOVERY_INTENT, recoveryIntent);
		// Android requires this flag when the starting context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private synchronized void onAuthUserRecoveryResult(boolean authorized){
		if (DBG) Log.d(TAG, "Authentication user recovery got authorized: " + authorized);
		mContext.unregisterReceiver(mActivityResultReceiver);

		if (authorized){
			mAuthState = State.BUSY;
			startWaitingForAuthResult();
			// Passing false allows no second recovery: if Google still needs interaction, the
			// attempt ends with ERROR_NOT_AUTHORIZED instead of reopening the screen.
			authenticate(false);
		} else{
			onAuthComplete(Status.ERROR_NOT_AUTHORIZED, null);
		}
	}

	private synchronized void onAuthComplete(Status status, TokenInfo tokenInfo){
		if (DBG) Log.d(TAG, "Authentication completed with status: " + status);

		// Returning to IDLE lets the next authenticate call start a fresh attempt.
		mAuthState = State.IDLE;
		mTokenInfo = tokenInfo;
		if (DBG) Log.d(TAG, "New token available: " + (tokenInfo != null));

		notifyOnResult(status, tokenInfo);
	}

	private synchronized void onAuthTimeout(){
		if (DBG) Log.d(TAG, "Authentication timeout triggered");
		// Answers and clears the waiting callers but leaves mAuthState and the worker alone; the
		// worker's later result is still stored in mTokenInfo.
		notifyOnResult(Status.ERROR_NOT_AUTHORIZED, null);
	}

	private synchronized void onAuthTakingTooLong(){
		if (DBG) Log.d(TAG, "Authentication is taking to long, show toast");
		if (mRequestors.size() > 0 && mAuthState != State.USER_RECOVERY){
			NotificationsHandler.getInstance().showToastMessage(
				mContext.getString(R.string.toast_msg_auth_in_progress), Toast.LENGTH_SHORT, true, false);
		}
	}

	/**
	 * A network error shows the connection dialog; ERROR_NOT_AUTHORIZED and ERROR_GENERAL both
	 * show the generic Google-auth message.
	 */
	private void notifyUserOnError(Status status){
		if (status != Status.SUCCESS){
			if (status == Status.ERROR_NETWORK){
				NotificationsHandler.getInstance().showNetworkConnectionErrorDialog();
			} else{
				NotificationsHandler.getInstance().showDialogMessage(
						mContext.getString(R.string.dialog_title_generic),
						mContext.getString(R.string.dialog_msg_google_auth_error), true);
			}
		}
	}

	private synchronized void notifyOnResult(Status status, TokenInfo tokenInfo){
		stopWaitingForAuthResult();

		// Error dialogs appear only when someone was waiting, so a result with an empty queue
		// shows nothing.
		if (mRequestors.size() > 0){

			if (status != Status.SUCCESS){
				notifyUserOnError(status);
			}

			if (DBG) Log.d(TAG, "Number of requestors to respond: " + mRequestors.size());

			// Callbacks run while this object's lock is held, on whichever thread finished the
			// attempt.
			for (Requestor requestor : mRequestors){
				requestor.callback.onAuthComplete(status, tokenInfo, requestor.data);
			}

			mRequestors.clear();
		}
	}

	/**
	 * The loop makes at most two passes, and each pass may call getToken twice, so one attempt
	 * makes up to four fetches. Example: every token fails validation, so pass one fetches,
	 * invalidates, fetches and invalidates again; pass two fetches and invalidates, then fetches
	 * once more and keeps that last token, then stops.
	 */
	private void authenticate(final boolean retry){

		Thread thread = new Thread(new Runnable(){

			public void run(){

				String account = AccountHelper.getAccount();
				if (DBG) Log.d(TAG, "Authentication started for " + LogUtils.obfuscate(account));

				if (account != null){

					Status status = Status.ERROR_GENERAL;
					String token = null;
					boolean isRetry = false;
					TokenInfo tokenInfo = new TokenInfo();

					do{
						try{
							if (DBG) Log.d(TAG, "Requesting a token...");
							token = GoogleAuthUtil.getToken(mContext, account, SCOPE);
							if (DBG) Log.d(TAG, "Token obtained: " + LogUtils.obfuscate(token));

							// When a refresh was requested, validation is skipped so the cached
							// token is always invalidated; invalidateToken also clears the flag,
							// so the second fetch is validated normally.
							if (!shouldInvalidateToken() && (status = validateToken(account, token, tokenInfo)) == Status.SUCCESS){
								break;
							} else{
								invalidateToken(token);
							}

							if (DBG) Log.d(TAG, "Requesting a new token...");
							token = GoogleAuthUtil.getToken(mContext, account, SCOPE);
							if (DBG) Log.d(TAG, "New token obtained: " + LogUtils.obfuscate(token));
							if ((status = validateToken(account, token, tokenInfo)) == Status.SUCCESS){
								break;
							} else if (!isRetry){
								invalidateToken(token);
							}
						} catch (IOException exception){
							if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - Network or server problem. " + exception);
							status = Status.ERROR_NETWORK;
						} catch (UserRecoverableAuthException exception){
							if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "User interaction required. " + exception);

							// Only a call with retry true may open recovery. The worker then
							// returns without onAuthComplete, so the state stays USER_RECOVERY
							// until the broadcast arrives.
							if (retry){
								startUserRecoveryActivity(exception.getIntent());
								return;
							} else{
								status = Status.ERROR_NOT_AUTHORIZED;
								break;
							}
						} catch (GoogleAuthException exception){
							if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - Could not authenticate. " + exception.toString());
							status = Status.ERROR_NOT_AUTHORIZED;
							break;
						} catch (Exception exception){
							if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - Could not authenticate. " + exception.toString());
							status = Status.ERROR_NOT_AUTHORIZED;
							break;
						}

						if (isRetry){
							if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "All attempts to authenticate failed");
							break;
						} else{
							isRetry = true;
						}

						if (status == Status.ERROR_NETWORK){
							if (DBG) Log.d(TAG, "Network or server error, wait before retry");
							// Waits three seconds before the second pass, only when the first
							// ended on a network error.
							SystemClock.sleep(3000);
						}
					} while (true);

					if (status == Status.SUCCESS && shouldInvalidateToken()){
						/*
						 * This is a condition in which authentications were being executed sequentially and
						 * a token refresh was requested but the previous authentication didn't know that
						 * and got a new token that should not be used.
						 */
						if (DBG) Log.d(TAG, "Token refresh was requested but missed that, restarting...");
						// Starts a new worker with recovery allowed; the state stays BUSY and
						// queued callers keep waiting.
						authenticate(true);
						return;
					}

					if (status == Status.SUCCESS && tokenInfo.isEmpty()){
						//This should never happen but just in case
						status = Status.ERROR_GENERAL;
					}

					onAuthComplete(status, (status == Status.SUCCESS ? tokenInfo : null));
				} else{
					if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - User account is null");
					onAuthComplete(Status.ERROR_NOT_AUTHORIZED, null);
				}
			}
		});

		thread.start();
	}

	private void invalidateToken(String token){
		if (DBG) Log.d(TAG, "Invalidating token: " + LogUtils.obfuscate(token) + " ...");
		GoogleAuthUtil.invalidateToken(mContext, token);

		// The Google call runs outside the lock, and only the flag write is synchronized.
		synchronized (this){
			mTokenRefreshRequested = false;
		}
	}

	private synchronized boolean shouldInvalidateToken(){
		return mTokenRefreshRequested;
	}

	/**
	 * Accepts a token only if the response has a non-empty user_id and expires_in above 600
	 * seconds. Example: expires_in 3600 gives validUntil = now + 3000 s, ten minutes before real
	 * expiry, and expires_in 600 gives ERROR_NOT_AUTHORIZED. An empty account or token returns
	 * ERROR_GENERAL without any request.
	 */
	private Status validateToken(String account, String token, TokenInfo outTokenInfo){
		if (DBG) Log.d(TAG, "Validating token: " + LogUtils.obfuscate(token) + " ...");

		Status status = Status.ERROR_GENERAL;

		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)){
			String response = null;

			try{
				response = ConnectivityUtils.sendGetRequest(VALIDATION_URL + token, null, null, false);
			} catch (UnknownHostException exception){
				if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - Network or server problem. " + exception);
				// Unknown host and connection failures map to ERROR_NETWORK, which the worker loop
				// treats as retryable after a pause.
				return Status.ERROR_NETWORK;
			} catch (ConnectivityUtils.ConnectionException exception){
				if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - Network or server problem. " + exception +
															" - Status code: " + exception.getStatusCode());
				return Status.ERROR_NETWORK;
			}

			try{
				if (response != null){
					JSONObject jsonObject = new JSONObject(response);

					String userId = null;
					if (jsonObject.has("user_id")){
						userId = jsonObject.getString("user_id");
						if (DBG) Log.d(TAG, "Token userId: " + LogUtils.obfuscate(userId));
					}

					long expiresIn = 0;
					if (jsonObject.has("expires_in")){
						expiresIn = jsonObject.getLong("expires_in");
						if (DBG) Log.d(TAG, "Token expires in: " + expiresIn + " sec");
					}

					if (!TextUtils.isEmpty(userId) && expiresIn > 600){
						long validUntil = System.currentTimeMillis() + ((expiresIn - 600) * 1000);

						// The out-parameter is written only on success, so a failed validation
						// leaves it unchanged.
						if (outTokenInfo != null){
							outTokenInfo.mAccount = account;
							outTokenInfo.mToken = token;
							outTokenInfo.mUserId = userId;
							outTokenInfo.mValidUntil = validUntil;
						}

						status = Status.SUCCESS;
					} else{
						status = Status.ERROR_NOT_AUTHORIZED;
					}
				} else{
					if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - Got invalid response");
					status = Status.ERROR_GENERAL;
				}
			} catch (JSONException exception){
				if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "ERROR - Got unexpected response. " + exception);
				status = Status.ERROR_GENERAL;
			}
		}

		return status;
	}
}
