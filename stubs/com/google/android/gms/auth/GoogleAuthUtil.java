/*
 * Stand-in for Google sign-in (Google Play services' GoogleAuthUtil), which can't be had here.
 * It hands out one access token per account, "stub.<base64url of the account>.<n>", which the
 * local Zap server's /oauth2/v1/tokeninfo answers for. An account that a test marked with
 * setConsentRequired(account, true) gets UserRecoverableAuthException until the consent is given.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleAuthUtil {

    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
    public static final String KEY_ACCOUNT = "authAccount";

    private static final Map<String, String> sTokens = new HashMap<String, String>();
    private static final Set<String> sConsentRequired = new HashSet<String>();
    private static int sCount = 0;

    public static synchronized String getToken(Context context, String account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (TextUtils.isEmpty(account)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (sConsentRequired.contains(account)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(ACTION_CONSENT).putExtra(KEY_ACCOUNT, account));
        }
        String token = sTokens.get(account);
        if (token == null) {
            token = "stub." + Base64.encodeToString(account.getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + (++sCount);
            sTokens.put(account, token);
        }
        return token;
    }

    public static synchronized void invalidateToken(Context context, String token) {
        sTokens.values().remove(token);
    }

    /** Marks (true) or clears (false) the account's need for the user's consent. */
    public static synchronized void setConsentRequired(String account, boolean required) {
        if (required) {
            sConsentRequired.add(account);
        } else {
            sConsentRequired.remove(account);
        }
    }
}
