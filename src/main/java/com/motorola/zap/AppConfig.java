/*
 * Static helpers that answer device and build questions from platform state: whether the system
 * declares the full feature, which accounts exist, whether the device matches a configured legacy
 * list, build type, and version code. The production check hashes every signing certificate of the
 * app package with SHA-1, formats each as uppercase hex and compares it with a fixed fingerprint,
 * caching the answer after the first successful call. Many helpers read App.getContext, so
 * App.onCreate must have run first.
 */
package com.motorola.zap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.motorola.zap.util.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppConfig {
    private static final String TAG = "MOTGS-AppConfig";

    /**
     * Null means not yet computed; set once by isProductionBuild under the class lock.
     */
    private static Boolean sIsProductionBuild = null;

    /**
     * FULL maps to 0 and RECEIVE_ONLY to 1 through getValue.
     */
    public static enum AppType {
        FULL(0), RECEIVE_ONLY(1);

        private final int mValue;
        AppType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private final static String PRODUCTION_CERT_SHA1 = "D670D099A3A6E657BA839DCE0746FE1A31F4547E";

    /**
     * Any failure in the package lookup yields 0.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = App.getContext().getPackageManager().getPackageInfo(
                App.getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static boolean supportsFullFeature() {
        PackageManager pm = App.getContext().getPackageManager();
        // Depends on the system declaring this feature name, not on the app itself.
        return pm.hasSystemFeature("com.motorola.zap");
    }

    /**
     * True if any account of type "com.google" has a name ending with the fixed suffix; a null
     * context, manager or account list gives false.
     */
    public static boolean hasMotoAccount() {
        Context context = App.getContext();
        if (context != null) {
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            if (accountManager != null) {
                Account[] accountList = accountManager.getAccountsByType("com.google");
                if (accountList != null) {
                    for (Account acc : accountList) {
                        if (acc.name.endsWith("@corp.example")) {
                            return true;
                        }
                    }

                }
            }
        }

        return false;
    }

    /**
     * The setting is an uppercased, comma-separated list whose entries are matched as substrings
     * of the uppercase model or product. For example, list "xt10,foo" with model "XT1080" matches
     * through "XT10". Entries are not trimmed, so " XT10" needs the space. An empty entry, as in
     * "A,,B", matches every device, as does "ALL_MODELS" anywhere. A null or empty setting gives
     * false.
     */
    public static boolean isLegacyDroid() {
        String deviceModel = Build.MODEL != null ? Build.MODEL.toUpperCase() : "";
        String deviceProduct = Build.PRODUCT != null ? Build.PRODUCT.toUpperCase() : "";

        boolean legacyDroid = false;
        String maxDevice = S.LEGACY_DROIDS_DEVICES_LIST.read();
        if (maxDevice != null && !maxDevice.isEmpty()) {
            maxDevice = maxDevice.toUpperCase();
            if (maxDevice.contains("ALL_MODELS")) {
                legacyDroid = true;
            } else {
                String [] validDevices = maxDevice.split(",");
                for (String model: validDevices) {
                    if (deviceModel.contains(model) || deviceProduct.contains(model)) {
                        legacyDroid = true;
                        break;
                    }
                }
            }

        }
        return legacyDroid;

    }


    public static boolean supportsZapZoneCreation() {
        // Any one condition is enough; they are checked in this order and stop at the first true.
        return supportsFullFeature()  || isLegacyDroid()  || hasMotoAccount();
    }

    public static boolean supportVideoInZapZone() {
        return false;
    }

    public static AppType getAppType() {
        boolean fullFeatureSupported = AppConfig.supportsFullFeature();
        return fullFeatureSupported ? AppType.FULL : AppType.RECEIVE_ONLY;
    }



    /**
     * Gives "MANUFACTURER/PRODUCT/MODEL" with only the manufacturer uppercased, using the default
     * locale.
     */
    public static String getDeviceModelInfo() {
        StringBuilder str = new StringBuilder();
        str.append(Build.MANUFACTURER.toUpperCase());
        str.append("/");
        str.append(Build.PRODUCT);
        str.append("/");
        str.append(Build.MODEL);

        return str.toString();
    }

    /**
     * Locale.ROOT keeps the uppercasing independent of the device language.
     */
    public static boolean isMotoDebugBuild() {
        return Build.MANUFACTURER.toUpperCase(Locale.ROOT).contains("MOTOROLA") &&
            (Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug"));
    }

    /**
     * True if any signing certificate matches, compared case-insensitively. When the certificates
     * cannot be read it throws IllegalStateException without caching, so the next call tries
     * again.
     */
    public static synchronized boolean isProductionBuild() {
        if (sIsProductionBuild == null) {
            List<String> certsSHA1 = getCertificatesSHA1();
            if (certsSHA1 == null) {
                throw new IllegalStateException("Unable to read certificate");
            }

            sIsProductionBuild = false;
            for (String certSHA1 : certsSHA1) {
                if (PRODUCTION_CERT_SHA1.equalsIgnoreCase(certSHA1)) {
                    sIsProductionBuild = true;
                    break;
                }
            }

            if (LogUtils.IS_DEBUGGABLE) {
                Log.d(TAG, "Production build: " + sIsProductionBuild);
            }
        }
        return sIsProductionBuild;
    }


    /**
     * Returns one uppercase hex SHA-1 per signature, or null if the package lookup or digest
     * creation fails or there are no signatures.
     */
    private static List<String> getCertificatesSHA1() {
        Context context = App.getContext();
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e1) {
            return null;
        }

        MessageDigest md;
        List<String> certsSHA1 = null;
        try {
            md = MessageDigest.getInstance("SHA1");

        }
        catch (NoSuchAlgorithmException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Got exception: " + e);
            }
            return null;
        }

        certsSHA1 = new ArrayList<String>();
        for (Signature signature : packageInfo.signatures) {
            final byte[] rawCert = signature.toByteArray();
            // digest resets the MessageDigest, so the same instance serves each signature.
            byte[] sha1 = md.digest(rawCert);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < sha1.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed "FF", so a
                // 20-byte digest always gives 40 characters.
                sb.append(String.format("%02X", sha1[i] & 0xff));
            }

            if (LogUtils.IS_DEBUGGABLE) {
                Log.d(TAG, "Certificate SHA1: " + sb.toString());
            }

            certsSHA1.add(sb.toString());
        }

        // An empty list becomes null, so isProductionBuild treats it like an unreadable
        // certificate.
        if (certsSHA1.size() <= 0) {
            certsSHA1 = null;
        }

        return certsSHA1;
    }
}
