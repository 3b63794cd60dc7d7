/*
 * Reports app events, exceptions and zone sessions to Google Analytics through one shared tracker.
 * getInstance builds a single instance from the application context. Its initialize step picks the
 * property ID, turns on IP anonymization, and sets the dispatch period, log level and dry-run
 * flag. It then applies the user's opt-in through updateConfig. Each log method builds a hit with
 * MapBuilder, adds custom dimensions keyed by the index constants, and sends it on that tracker.
 * logZapContext and logSettingsLaunchPoint send nothing.
 */
package com.motorola.zap.instrumentation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import static com.google.analytics.tracking.android.Fields.customDimension;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;
import com.motorola.zap.App;
import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants.TransferStatus;
import com.motorola.zap.BlastTransaction;
import com.motorola.zap.S;
import com.motorola.zap.zz.ZzState;

import java.util.Map;

class GoogleCheckin implements CheckinInterface {
    private static final String TAG = "MOTGS-GoogleCheckin";

    /**
     * isSupported returns this constant, so unlike a backend that checks its library at runtime,
     * this one always reports itself as available.
     */
    private static final boolean GA_IS_SUPPORTED = true;
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
    /**
     * When true, updateConfig treats the user as opted in whatever the stored setting says.
     */
    private static final boolean GA_IS_FORCED_OPTIN = false;
    /**
     * Passed straight to setDryRun in initialize; when true the library builds hits but does not
     * send them.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final int GA_DISPATCH_PERIOD = 60; // 0 is synchronous, otherwise in seconds
    /**
     * Stored on the tracker as "&aip" with the value "true", so every hit from this tracker asks
     * for IP anonymization.
     */
    private static final boolean GA_ANONYMIZE_IP = true;

    private static final String GA_STG_PROPERTY_ID = "UA-00000000-2";
    private static final String GA_PRD_PROPERTY_ID = "UA-00000000-1";

    //custom dimension indicies
    private final static int ERROR_TYPE_INDEX = 1;
    private final static int ERROR_TEXT_INDEX = 2;

    /**
     * Each index has to match a custom dimension slot set up in the analytics property.
     * customDimension(n) turns the index into the field key used in builder.set.
     */
    private final static int PRIVACY_INDEX = 3;
    private final static int TRANSFER_MODE_INDEX = 4;
    private final static int NETWORK_TYPE_INDEX = 5;
    private final static int LOCATION_PROVIDER_INDEX = 6;
    private final static int MODALITY_TYPE_INDEX = 7;
    private final static int MIME_TYPE_INDEX = 8;
    private final static int ABUSE_TYPE_INDEX = 9;
    private final static int SHARE_ID_INDEX = 10;
    private final static int LOCATION_ACCURACY_INDEX = 11;
    private final static int LOCATION_AGE_INDEX = 12;

    /**
     * Both are created once in initialize and shared by every log method, and every hit goes out
     * through mTracker.
     */
    private GoogleAnalytics mGa = null;
    private Tracker mTracker = null;
    private static GoogleCheckin sInstance = null;
    private Context mContext = null;

    public static boolean isSupported() {
        return GA_IS_SUPPORTED;
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances and run initialize twice.
     */
    public static synchronized GoogleCheckin getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleCheckin(App.getContext());
        }
        return sInstance;
    }

    private GoogleCheckin(Context context) {
        mContext = context;
        initialize();
    }

    private void initialize() {
        mGa = GoogleAnalytics.getInstance(mContext);
        // Production builds report to the production property and every other build to the staging
        // one.
        mTracker = mGa.getTracker(AppConfig.isProductionBuild() ? GA_PRD_PROPERTY_ID : GA_STG_PROPERTY_ID);
        mTracker.set("&aip", Boolean.toString(GA_ANONYMIZE_IP));
        // Hits are queued locally and flushed by the service manager every GA_DISPATCH_PERIOD
        // seconds (60 here). A value of 0 would send each hit at once.
        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        mGa.setDryRun(GA_IS_DRY_RUN);
        // Runs last, so the opt-out flag is applied before this instance sends any hit.
        updateConfig();
    }


    @Override
    public void updateConfig() {
        // The stored setting decides the result, and GA_IS_FORCED_OPTIN (false here) can only
        // force it to true. initialize reads the setting once, so this has to be called again
        // after the setting changes.
        boolean isOptedIn = S.SEND_GOOGLE_ANALYTICS_REPORTS.read() || GA_IS_FORCED_OPTIN;
        // While opted out, the library drops hits, so the log methods below still build and send
        // but nothing leaves the device.
        mGa.setAppOptOut(!isOptedIn);
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i (TAG, "User opt-in: " + isOptedIn);
        }
    }
    
    @Override
    public void logException(Thread uncaughtExceptionThread, Throwable e, boolean fatal) {
        // The parser combines the thread name and the throwable into the description string
        // carried by the exception hit.
        StandardExceptionParser exceptionParser = new StandardExceptionParser(mContext, null);
        String exceptionDescription = exceptionParser.getDescription(uncaughtExceptionThread.getName(), e);

        Map<String, String> params = MapBuilder.createException(exceptionDescription, fatal).build();
        mTracker.send(params);
    }

    @Override
    public void logZapContext(BlastTransaction trans) {
    }
    
    @Override
    public void logZapEvent(BlastTransaction trans) {
        // Only the three terminal states produce an event; any other status returns here before a
        // builder is created.
        if (trans.status != TransferStatus.SUCCESS && trans.status != TransferStatus.FAIL &&
                trans.status != TransferStatus.CANCELED) {
            //don't send event
            return;
        }

        // The event value is the media size only on success. Failed and canceled transfers send a
        // null value, so summed values cover completed transfers only.
        Long fileSize = null;
        if (trans.status == TransferStatus.SUCCESS) {
            fileSize = new Long(trans.mediaSize);
        }

        // Category "Zap", with the transfer type as the action and the status as the label, both
        // in readable form.
        MapBuilder builder = MapBuilder.createEvent("Zap",
                trans.type.humanReadable(),
                trans.status.humanReadable(), fileSize);

        String privacyMode = "Unknown";

        // Zone membership wins over the private flag, so a zone transfer is reported as "Zone"
        // even when isPrivate is set. Outside a zone, null maps to "Unknown", TRUE to "Private"
        // and FALSE to "Public".
        if (trans.isInZone) {
            privacyMode = "Zone";
        } else {
            if (trans.isPrivate == null) {
                privacyMode = "Unknown";
            } else if (trans.isPrivate == Boolean.TRUE) {
                privacyMode = "Private";
            } else {
                privacyMode = "Public";
            }
        }

        builder.set(customDimension(PRIVACY_INDEX), privacyMode);

        if (trans.isInZone) {
            // Auto or Manual is sent only for zone transfers; outside a zone this dimension stays
            // unset.
            builder.set(customDimension(TRANSFER_MODE_INDEX), trans.isAuto ? "Auto" : "Manual");
        }

        //NOTE: optional fields. Sent only when valid

        //network type
        if (isNotEmpty(trans.networkType)) {
            // capitalize upper-cases the first letter and lower-cases the rest, so "WIFI" becomes
            // "Wifi". The isNotEmpty guard keeps it from being called with an empty string.
            builder.set(customDimension(NETWORK_TYPE_INDEX), capitalize(trans.networkType));
        }

        //location data
        if (isNotEmpty(trans.locProvider)) {
            String populatedProvider = capitalize(trans.locProvider);
            builder.set(customDimension(LOCATION_PROVIDER_INDEX), populatedProvider);
        }

        // An accuracy of zero or less counts as missing. The value is formatted to one decimal, so
        // 12.345 becomes "12.3", and String.format uses the default locale for the decimal
        // separator.
        if (trans.locAccuracy > 0) {
            String formattedAccuracy = String.format("%.1f", trans.locAccuracy);
            builder.set(customDimension(LOCATION_ACCURACY_INDEX), formattedAccuracy);
        }

        if (trans.locAge > 0) {
            // Integer division by 1000 truncates, so an age of 2500 is sent as "2" and any age
            // under 1000 as "0".
            String formattedAge = Long.toString(trans.locAge/1000L);
            builder.set(customDimension(LOCATION_AGE_INDEX), formattedAge);
        }

        //modality
        if (isNotEmpty(trans.locModality)) {
            // The "MODALITY_" prefix is stripped before capitalizing, so "MODALITY_ABC" is sent as
            // "Abc".
            String formattedModality = capitalize(trans.locModality.replace("MODALITY_", ""));
            builder.set(customDimension(MODALITY_TYPE_INDEX), formattedModality);
        }

        //file type
        if (isNotEmpty(trans.mediaMimeType)) {
            builder.set(customDimension(MIME_TYPE_INDEX), trans.mediaMimeType);
        }
        
        if (isNotEmpty(trans.shareId)) {
            builder.set(customDimension(SHARE_ID_INDEX), trans.shareId);
        }

        if (trans.status == TransferStatus.FAIL) {
            // errorType is dereferenced here, so it must be non-null whenever status is FAIL.
            builder.set(customDimension(ERROR_TYPE_INDEX), trans.errorType.humanReadable());
            builder.set(customDimension(ERROR_TEXT_INDEX), trans.getErrorText());
        }

        mTracker.send(builder.build());
    }


    @Override
    public void logZzEvent(ZzState.ZzInfo zzInfo) {
        // The value is 1 for the owner and 0 for a guest, so summing values counts only owner
        // sessions.
        long count = zzInfo.isUserOwner() ? 1 : 0;

        // The action says whether the user left or the zone expired, and the label says whether
        // the user was owner or guest.
        MapBuilder builder = MapBuilder.createEvent("Zap Zone",
                zzInfo.isStoppedByUser() ? "Leave" : "Expire",
                zzInfo.isUserOwner() ? "Owner" : "Guest", count);

        // A zone whose PIN is null or empty is reported as Public, and one with any PIN as
        // Private.
        String privacyMode = TextUtils.isEmpty(zzInfo.getPin()) ? "Public" : "Private";
        builder.set(customDimension(PRIVACY_INDEX), privacyMode);

        mTracker.send(builder.build());
    }


    @Override
    public void logZapCancelShare(BlastTransaction trans) {
        MapBuilder builder = MapBuilder.createEvent("Zap",
                trans.type.humanReadable(),
                trans.status.humanReadable(), null);

        // Set even when shareId is empty, unlike logZapEvent, which skips an empty share ID.
        builder.set(customDimension(SHARE_ID_INDEX), trans.shareId);

        //NOTE: optional fields. Sent only when valid
        //network type
        if (isNotEmpty(trans.networkType)) {
            builder.set(customDimension(NETWORK_TYPE_INDEX), capitalize(trans.networkType));
        }

        //on failure extract some error details
        if (trans.status == TransferStatus.FAIL) {
            builder.set(customDimension(ERROR_TYPE_INDEX), trans.errorType.humanReadable());
            builder.set(customDimension(ERROR_TEXT_INDEX), trans.getErrorText());
        }

        mTracker.send(builder.build());
    }

    @Override
    public void logZapAbuse(BlastTransaction trans) {
        // abuseType is read unconditionally below, so it must be non-null for every abuse report.
        MapBuilder builder = MapBuilder.createEvent("Zap",
                trans.type.humanReadable(),
                trans.status.humanReadable(), null);

        //abuse type
        builder.set(customDimension(ABUSE_TYPE_INDEX), trans.abuseType.humanReadable());

        if (isNotEmpty(trans.shareId)) {
            builder.set(customDimension(SHARE_ID_INDEX), trans.shareId);
        }
        
        //on failure extract some error details
        if (trans.status == TransferStatus.FAIL) {
            builder.set(customDimension(ERROR_TYPE_INDEX), trans.errorType.humanReadable());
            builder.set(customDimension(ERROR_TEXT_INDEX), trans.getErrorText());
        }

        mTracker.send(builder.build());
    }


    @Override
    public void logSettingsSync(BlastTransaction trans) {
        // Grouped under the "Settings" category with a null value; error dimensions are added only
        // on FAIL.
        MapBuilder builder = MapBuilder.createEvent("Settings",
                trans.type.humanReadable(),
                trans.status.humanReadable(), null);

        if (trans.status == TransferStatus.FAIL) {
            builder.set(customDimension(ERROR_TYPE_INDEX), trans.errorType.humanReadable());
            builder.set(customDimension(ERROR_TEXT_INDEX), trans.getErrorText());
        }

        mTracker.send(builder.build());
    }

    @Override
    public void logZapFeatureOptIn(boolean optIn) {
        // Label and value are null, so the hit carries only the category and the opt-in or opt-out
        // action.
        Map<String, String> params = MapBuilder.createEvent("Setup", optIn ? "Opt-in" : "Opt-out", null, null).build();
        mTracker.send(params);
    }

    @Override
    public void logZapEnabledEvent(boolean enabled) {
        Map<String, String> params = MapBuilder.createEvent("Settings",
                "Feature Toggle", enabled ? "On" : "Off", null).build();
        mTracker.send(params);
    }

    @Override
    public void logWifiEnabledEvent(boolean enabled) {
        Map<String, String> params = MapBuilder.createEvent("Settings",
                "WiFi Only Mode", enabled ? "On" : "Off", null).build();
        mTracker.send(params);
    }

    @Override
    public void logSettingsLaunchPoint(String source) {
    }

    @Override
    public void logShareAppEvent(boolean pressed) {
        Map<String, String> params = MapBuilder.createEvent("Settings",
                "Share App", pressed ? "Send Link" : "View", null).build();
        mTracker.send(params);
    }

    /**
     * Treats null and "" alike, which is what keeps every optional dimension above unset when its
     * field is missing.
     */
    private static boolean isNotEmpty(String in) {
        return !TextUtils.isEmpty(in);
    }

    private static String notNull(String in) {
        return (null == in) ? "" : in;
    }

    /**
     * Returns null for null input. An empty string throws, because substring(0, 1) needs at least
     * one character, so callers check isNotEmpty first.
     */
    private static String capitalize(String str) {
        return str != null ? str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase() : null;
    }
}
