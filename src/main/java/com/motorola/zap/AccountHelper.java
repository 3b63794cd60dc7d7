/*
 * Picks the account name the app works under. With the full feature it takes the first account of
 * the SSO type from AccountManager; otherwise it takes the name stored in the GOOGLE_ACCOUNT
 * setting. The name is returned only if an account on the device currently has exactly that name;
 * a stored setting that fails the check is removed, and null is returned when nothing qualifies.
 */
package com.motorola.zap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.motorola.zap.ui.BlastSettings;

public class AccountHelper {
    private static final String TAG = "MOTGS-AccountHelper";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    private static final String SSO_ID_TYPE = "com.motorola.blur.service.bsutils.motorola";

    public static String getAccount() {
        if (AppConfig.supportsFullFeature()) {
            if (DBG)
                Log.d(TAG, "Full feature supported, using Motorola ID account");
            return getMotoIdAccount();
        }
        else {
            if (DBG)
                Log.d(TAG, "Full feature NOT supported, using local stored account");
            return getGoogleAccount();
        }
    }

    private static String getMotoIdAccount() {
        String account = null;
        AccountManager accountManager = AccountManager.get(App.getContext());
        // Only the first account of this type is considered; any further ones are ignored.
        Account[] accounts = accountManager.getAccountsByType(SSO_ID_TYPE);
        if (accounts.length != 0) {
            if (accountExists(accounts[0].name)) {
                account = accounts[0].name;
            }
        }
        return account;
    }

    private static String getGoogleAccount() {
        String account = null;
        BlastSettings set = BlastSettings.getInstance();
        account = S.GOOGLE_ACCOUNT.read();
        if (!accountExists(account)) {
            // An empty stored value is removed too, because accountExists rejects it.
            if (account != null) {
                set.remove(S.GOOGLE_ACCOUNT.name);
            }

            account = null;
        }

        return account;
    }

    /**
     * True only for a non-null, non-empty name equal, case-sensitively, to an account of any type
     * on the device.
     */
    private static boolean accountExists(String account) {
        boolean res = false;
        if (account != null && !"".equals(account)) {
            Account[] accounts = AccountManager.get(App.getContext()).getAccounts();
            for (Account acc : accounts) {
                if (acc.name.equals(account)) {
                    return true;
                }
            }
        }
        return res;
    }

}
