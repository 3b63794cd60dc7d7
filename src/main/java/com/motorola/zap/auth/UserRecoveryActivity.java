/*
 * Shows the Google recovery screen carried in EXTRA_RECOVERY_INTENT and reports the user's choice
 * to AuthManager as a permission-protected ACTION_RECOVERY_RESULT broadcast. onCreate launches
 * that screen only once, since mIsWaiting survives recreation through the saved state.
 * onActivityResult broadcasts true for RESULT_OK and false otherwise, then finishes.
 */
package com.motorola.zap.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.zap.util.LogUtils;

/**
 * <code>Activity</code> to trigger and execute user recovery when
 * authentications fail with <code>UserRecoverableAuthException</code>.
 */
public class UserRecoveryActivity extends Activity{

	private static final String TAG = "MOTGS-AuthUserRecovery";
	private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

	public static final String EXTRA_AUTHORIZED = "authorized";
	public static final String EXTRA_RECOVERY_INTENT = "recoveryIntent";

	public static final String ACTION_RECOVERY_RESULT = "com.motorola.zap.auth.ACTION_RECOVERY_RESULT";

	private static final String KEY_IS_WAITING = "isWaiting";

	private static final int REQUEST_CODE = 1;

	private Intent mRecoveryIntent = null;
	private boolean mIsWaiting = false;
	/**
	 * Set by sendResult so that onDestroy does not broadcast a second result.
	 */
	private boolean mResultSent = false;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		if (DBG) Log.d(TAG, "onCreate");

		Intent intent = getIntent();
		mRecoveryIntent = intent.getParcelableExtra(EXTRA_RECOVERY_INTENT);

		// With no recovery intent there is nothing to show, so a denial goes out at once and
		// AuthManager can answer its callers.
		if (mRecoveryIntent == null){
			if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "User recovery intent is missing");
			sendResult(false);
			finish();
		} else{
			if (savedInstanceState != null){
				mIsWaiting = savedInstanceState.getBoolean(KEY_IS_WAITING);
				if (DBG) Log.d(TAG, "isWaiting: " + mIsWaiting);
			}

			if (!mIsWaiting){
				startActivityForResult(mRecoveryIntent, REQUEST_CODE);
				mIsWaiting = true;
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState){
		if (DBG) Log.d(TAG, "onSaveInstanceState - isWaiting: " + mIsWaiting);
		outState.putBoolean(KEY_IS_WAITING, mIsWaiting);
		super.onSaveInstanceState(outState);
	}

	public void onDestroy(){
		if (DBG) Log.d(TAG, "onDestroy");

		// While the recovery screen is still pending, nothing is sent, so a recreated instance can
		// report later; otherwise an unreported close counts as a denial, which moves AuthManager
		// out of USER_RECOVERY.
		if (!mResultSent && !mIsWaiting){
			sendResult(false);
		}

		super.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		if (DBG) Log.d(TAG, "onActivityResult - requestCode: " + REQUEST_CODE + " - resultCode: " + resultCode);

		if (requestCode == REQUEST_CODE){
			mIsWaiting = false;
			sendResult(resultCode == Activity.RESULT_OK);
			finish();
		}
	}

	private void sendResult(boolean granted){
		if (DBG) Log.d(TAG, "sendResult - authorized: " + granted);
		mResultSent = true;
		Intent intent = new Intent(ACTION_RECOVERY_RESULT);
		intent.putExtra(EXTRA_AUTHORIZED, granted);
		sendBroadcast(intent, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
	}
}
