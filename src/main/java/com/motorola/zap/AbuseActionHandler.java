/*
 * Turns an abuse action for an account into an optional user notification and a flag telling the
 * caller whether to stop receiving. A lazily created singleton, bound to the application context,
 * handles each call under its own lock. A warning notifies only the first time for each account,
 * tracked by a marker key in a private shared-preferences file, while blocked-sending and
 * feature-disabled actions notify every time.
 */
package com.motorola.zap;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * this will be used to do any pre-processing required before showing notifications for abuse
 * action messages.
 */
public class AbuseActionHandler {

    private static final String PREF_FILE_NAME = "blast-pref";
    private static final String ABUSE_PREFIX = "ABUSED-USER:";

    private final Context mContext;
    /**
     * Created on the first getInstance call from App.getContext, so App.onCreate must already have
     * run or mContext stays null.
     */
    private static AbuseActionHandler sInstance;

    public static synchronized AbuseActionHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AbuseActionHandler(App.getContext());
        }
        return sInstance;
    }


    private AbuseActionHandler(Context context) {
        super();
        mContext = context;
    }


    /**
     * Returns whether receiving should be disabled: SENDING_BLOCKED returns isSending,
     * FEATURE_DISABLED returns true, WARNING returns false. Any other action, including null,
     * returns false before any notification is shown.
     */
    public synchronized boolean handleBlocking(String account, BlastConstants.BlastAbuseAction action,
            boolean isSending) {
        boolean disableReceiving = false;
        boolean notificationRequired;
        String title = null;
        String summary = null;
        if (action == BlastConstants.BlastAbuseAction.WARNING) {
            title = mContext.getString(R.string.notify_abuse_warning_title);
            summary = mContext.getString(R.string.notify_abuse_warning_summary);
            // Only the first warning for an account notifies; later warnings for it are silent.
            notificationRequired = isFirstWarning(account);
        }
        else if (action == BlastConstants.BlastAbuseAction.SENDING_BLOCKED) {
            title = mContext.getString(R.string.notify_abuse_blocked_title);
            summary = mContext.getString(R.string.notify_abuse_blocked_summary);
            notificationRequired = true;
            // Blocked sending disables receiving only when the abuse was reported on a send.
            disableReceiving = isSending;
        }
        else if (action == BlastConstants.BlastAbuseAction.FEATURE_DISABLED) {
            title = mContext.getString(R.string.notify_abuse_disabled_title);
            summary = mContext.getString(R.string.notify_abuse_disabled_summary);

            notificationRequired = true;
            disableReceiving = notificationRequired;
        }
        else {
            return false;
        }

        if (notificationRequired) {
            NotificationsHandler.getInstance().showAbuseActionNotification(account,
                title, summary);
        }
        return disableReceiving;
    }

    /**
     * Writes the marker on the first call for an account and returns true; every later call
     * returns false. The in-memory preferences update immediately even though apply writes
     * asynchronously, so a quick second call already sees the key. For account "a@b" the key is
     * "ABUSED-USER:a@b"; a null account becomes "ABUSED-USER:null".
     */
    private synchronized boolean isFirstWarning(String account) {
        boolean firstWarningRecevied = false;
        SharedPreferences pref = App.getContext().
            getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (pref.contains(ABUSE_PREFIX + account) == false) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(ABUSE_PREFIX + account, "firstWarningReceived");
            editor.apply();
            firstWarningRecevied = true;
        }
        return firstWarningRecevied;
    }
}
