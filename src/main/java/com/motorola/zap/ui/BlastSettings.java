/*
 * Lazily created singleton for a few user settings. It writes the privacy choice via
 * S.PRIVACY_AGREED and, when AppConfig reports full-feature support, also stores it as 1 or 0
 * under a MotorolaSettings key. It parses the self-share and connection-type values as integers
 * and compares them with the constants below. It also removes keys from the private "blast-pref"
 * SharedPreferences file.
 */
package com.motorola.zap.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.zap.App;
import com.motorola.zap.AppConfig;
import com.motorola.zap.MotorolaSettings;
import com.motorola.zap.S;

public class BlastSettings {

    public static final int RECEIVE_SELF_SHARE_NOT_ALLOWED = 0;
    public static final int RECEIVE_SELF_SHARE_ALLOWED = 1;

    public static final int DATA_CONNECTION_WIFI_AND_MOBILE_DATA = 0;
    public static final int DATA_CONNECTION_WIFI_ONLY = 1;

    private static BlastSettings sInstance;

    public static synchronized BlastSettings getInstance() {
        if (sInstance == null) {
            sInstance = new BlastSettings(App.getContext());
        }
        return sInstance;
    }

    static final String PREF_FILE_NAME = "blast-pref";

    private static final String PRIVACY_SETTING_NAME = "privacy_droid_blast";

    private Context mContext = null;

    private BlastSettings(Context context) {
        super();
        mContext = context;
    }

    public synchronized void savePrivacyAgreed(boolean isAccepted) {
        S.PRIVACY_AGREED.write(isAccepted);
        if (AppConfig.supportsFullFeature()) {
            int val = isAccepted ? 1 : 0;
            MotorolaSettings.getInstance().putInt(PRIVACY_SETTING_NAME, val);
        }
    }

    public synchronized boolean isReceiveSelfShareAllowed() {
        // Integer.parseInt throws NumberFormatException if the string read is not a decimal
        // integer. Only 1 gives true: "1" returns true and "0" returns false.
        int receiveSelfShare = Integer.parseInt(S.RECEIVE_SELF_SHARE.read());
        return (receiveSelfShare == RECEIVE_SELF_SHARE_ALLOWED);
    }

    public synchronized boolean isWifiOnlyEnabled() {
        // Only the value 1 means Wi-Fi only; 0 and any other number are reported as false.
        int useConnectionType = Integer.parseInt(S.USE_CONNECTION_TYPE.read());
        return (useConnectionType == DATA_CONNECTION_WIFI_ONLY);
    }

    private synchronized SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply commits the removal to memory at once and writes it to disk in the background.
     */
    public synchronized void remove(String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

}
