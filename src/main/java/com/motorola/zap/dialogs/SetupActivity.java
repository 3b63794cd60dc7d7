/*
 * Runs the opt-in screen a user must pass before the feature can be used: a privacy agreement, a
 * signed-in account, and both GPS and network location. Pressing OK calls handleSetup, which fixes
 * the first missing requirement by opening the account picker or a location dialog. Before
 * leaving, it records what was set up and sets mIsActivityStarted. When the user comes back,
 * onResume runs setup again only if that record has changed. Once everything is in place,
 * continueSwipe finishes with RESULT_OK and replays any intent that was passed in, either by
 * rebroadcasting it or by showing a "no content" toast if it has expired.
 */
package com.motorola.zap.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.zap.AccountHelper;
import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants;
import com.motorola.zap.BlastLocationProvider;
import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.instrumentation.CheckinManager;
import com.motorola.zap.ui.BlastSettings;
import com.motorola.zap.ui.PrivacyPolicyActivity;
import com.motorola.zap.util.MediaUtils;

public class SetupActivity extends Activity {

    private final static String TAG = "MOTGS-" + SetupActivity.class.getSimpleName();
    private final static boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private static final String KEY_LOCATION_DIALOG = "loc";
    private static final String KEY_GPS_DIALOG = "gps";

    /**
     * Set just before leaving the screen for setup. The next onResume clears it, so setup is
     * re-checked only once per trip away.
     */
    private boolean mIsActivityStarted;
    /**
     * Snapshot taken by saveState before leaving. isStateChanged compares it with the live values.
     */
    private boolean mIsAccountSetup;
    private boolean mIsLocationSetup;
    private BlastLocationProvider mLoc;
    private Dialog mLocationDialog;
    private Dialog mGpsDialog;
    /**
     * Wall-clock start time, used by isExpiredReceive to age a pending swipe-down receive.
     */
    private long mOnCreateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOnCreateTime = System.currentTimeMillis();
        mLoc = BlastLocationProvider.getInstance();

        setContentView(R.layout.setup);
        TextView viewDetails = (TextView) findViewById(R.id.view_details);
        viewDetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SetupActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);
            }
        });

        Button picker = (Button) findViewById(R.id.setup_account_picker);
        picker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startAccountPickerActivity();
            }
        });

        View cancel = findViewById(R.id.setup_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Declining records the refusal both in settings and in check-in, then hands
                // RESULT_CANCELED back to the caller.
                BlastSettings.getInstance().savePrivacyAgreed(false);
                CheckinManager.getInstance().logZapFeatureOptIn(false);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        View ok = findViewById(R.id.setup_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Agreement is saved and logged before handleSetup runs, so it is kept even if
                // account or location setup is still incomplete.
                BlastSettings.getInstance().savePrivacyAgreed(true);
                CheckinManager.getInstance().logZapFeatureOptIn(true);
                handleSetup();
            }
        });

        // Restores a dialog that was showing when the state was saved. showGpsDialog may skip the
        // dialog entirely if GPS is already on.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_GPS_DIALOG)) {
            showGpsDialog();
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_LOCATION_DIALOG)) {
            showLocationDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Button picker = (Button) findViewById(R.id.setup_account_picker);
        // The label is refreshed on every resume, so an account picked elsewhere shows up here. On
        // Android, onActivityResult runs before onResume, so a new choice is already stored.
        String currentAccount = AccountHelper.getAccount();
        if (currentAccount == null) {
            picker.setText(R.string.setup_picker_empty_text);
        } else {
            picker.setText(currentAccount);
        }

        if (mIsActivityStarted) {
            mIsActivityStarted = false;
            // If the user came back without changing anything, for example by backing out of the
            // picker, setup is not re-run and the screen just waits.
            if (isStateChanged()) {
                handleSetup();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save if we have a dialog up
        if (mLocationDialog != null) {
            outState.putBoolean(KEY_LOCATION_DIALOG, true);
        }
        if (mGpsDialog != null) {
            outState.putBoolean(KEY_GPS_DIALOG, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismiss any dialog still showing and drop the reference; until then a dialog stays up
        // while the user is away, and is saved with the state (saved after onStop on newer platforms)
        if (mLocationDialog != null) {
            mLocationDialog.dismiss();
            mLocationDialog = null;
        }
        if (mGpsDialog != null) {
            mGpsDialog.dismiss();
            mGpsDialog = null;
        }
        super.onDestroy();
    }

    private void startAccountPickerActivity() {
        Intent intent;
        String action;
        // With full feature support, a vendor account action is used (add if there is no account,
        // settings otherwise). It is started without a result, so the account is only read back in
        // onResume. Otherwise the Android account chooser is limited to Google accounts,
        // pre-selects the current one and always prompts.
        if (AppConfig.supportsFullFeature()) {
            if (AccountHelper.getAccount() == null) {
                action = "com.motorola.ccc.sso.action.ADD_ACCOUNT";
            } else {
                action = "com.motorola.ccc.sso.action.SETTINGS";
            }
            intent = new Intent(action);
            startActivity(intent);
        } else {
            String current = AccountHelper.getAccount();
            Account account = current != null ? new Account(current, "com.google")
                    : null;
            intent = AccountManager.newChooseAccountIntent(account, null,
                    new String[] {"com.google"}, true, null, null, null, null);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DBG) {
            Log.d(TAG, "onActivityResult: " + requestCode);
        }
        // Only a confirmed choice with an account name is stored. Cancelling leaves the earlier
        // account untouched.
        if (resultCode == RESULT_OK) {
            String userAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (userAccount != null) {
                if (DBG) {
                    Log.d(TAG, "Saving account");
                }
                S.GOOGLE_ACCOUNT.write(userAccount);
            }
        }
    }

    private void handleSetup() {
        // Checks run in a fixed order, account first and then location, so only one prompt is open
        // at a time. saveState runs before leaving so that a later change can be detected.
        if (!isAccountSetup()) {
            mIsActivityStarted = true; // do not finish but re-check setup on return
            saveState();
            startAccountPickerActivity();
        } else if (!isLocationSetup()) {
            mIsActivityStarted = true; // do not finish but re-check setup on return
            saveState();
            showLocationDialog();
        } else {
            continueSwipe();
        }
    }

    private void continueSwipe() {
        // if everything is complete, we should never show this dialog again
        S.FIRST_SWIPE.write(false);
        setResult(RESULT_OK);
        finish();
        // The extras may carry the intent that triggered setup. It is rebroadcast with its action
        // and extras so the original request is handled now that setup is done.
        if (getIntent().getExtras() != null) {
            // If there is an original intent to process, now we can process it
            Intent originalIntent = (Intent) getIntent().getExtras()
                    .get("com.motorola.gs.EXTRA_ORIGINAL_INTENT");
            if (isExpiredReceive(originalIntent)) {
                NotificationsHandler.getInstance().showToastMessage(
                        getString(R.string.toast_msg_no_content_found),
                        MediaUtils.getReceiveToastIconId(), true, true);
            } else {
                Intent i = new Intent();
                i.setAction(originalIntent.getAction());
                i.putExtras(originalIntent);
                sendBroadcast(i);
            }
        }
    }

    // A swipe-down receive is considered expired two minutes after this screen was created
    private boolean isExpiredReceive(Intent intent) {
        String action = intent.getAction();
        // Example: created at t=0, a swipe-down replayed at t=150000 ms gives 150000 > 120000, so
        // it is expired and the toast is shown instead. Any other action is never expired.
        return action != null && action.equals("com.motorola.internal.intent.action.GS_SWIPE_DOWN")
                && (System.currentTimeMillis() - mOnCreateTime) > 120000L;
    }

    private boolean isAccountSetup() {
        return AccountHelper.getAccount() != null;
    }

    private boolean isLocationSetup() {
        // Both providers must be on. GPS alone does not count as location setup.
        return mLoc.isGpsLocationEnabled() && mLoc.isNetworkLocationEnabled();
    }

    private void saveState() {
        mIsAccountSetup = isAccountSetup();
        mIsLocationSetup = isLocationSetup();
    }

    /**
     * The cancel button only dismisses the dialog. With full feature support, OK continues in-app
     * through showGpsDialog; otherwise it opens the system location settings, and the re-check
     * happens on return through onResume.
     */
    private void showLocationDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.setup_enable_location_title);
        alert.setMessage(R.string.setup_enable_location_message);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (AppConfig.supportsFullFeature()) {
                    showGpsDialog();
                } else {
                    Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(i);
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        });
        mLocationDialog = alert.show();
        mLocationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (DBG) {
                    Log.d(TAG, "location dialog onDismiss");
                }
                // Clearing the reference here keeps onSaveInstanceState from restoring a dialog
                // the user has already closed.
                mLocationDialog = null;
            }
        });
    }
    private void showGpsDialog() {
        // If GPS is already on, the prompt is skipped and the flow goes straight to the network
        // step.
        if (mLoc.isGpsLocationEnabled()) {
            setupNetworkLocation();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.setTitle(R.string.setup_enable_gps_location_title);
            alert.setMessage(R.string.setup_enable_gps_location_message);
            alert.setPositiveButton(R.string.setup_agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Agreeing turns GPS on directly through secure settings, then moves on to the
                    // network provider.
                    Settings.Secure.setLocationProviderEnabled(getContentResolver(),
                            LocationManager.GPS_PROVIDER, true);
                    setupNetworkLocation();
                }
            });
            alert.setNegativeButton(R.string.setup_disagree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            });
            mGpsDialog = alert.show();
            mGpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if (DBG) {
                        Log.d(TAG, "gps dialog onDismiss");
                    }
                    mGpsDialog = null;
                }
            });
        }
    }
    private void setupNetworkLocation() {
        // Setup completes here only when network location is already on. Otherwise the provider is
        // switched on and the screen stays open without calling continueSwipe.
        if (mLoc.isNetworkLocationEnabled()) {
            continueSwipe();
        } else {
            Settings.Secure.setLocationProviderEnabled(getContentResolver(),
                    LocationManager.NETWORK_PROVIDER, true);
        }
    }

    private boolean isStateChanged() {
        // Example: saved as account=false, location=true; after the picker, account=true, so this
        // returns true and handleSetup moves on to the location step.
        return mIsAccountSetup != isAccountSetup() || mIsLocationSetup != isLocationSetup();
    }

}
