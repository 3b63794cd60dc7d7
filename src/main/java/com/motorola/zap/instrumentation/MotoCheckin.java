/*
 * Records the same app events as structured check-in events that CheckinEventWrapper publishes
 * through the context's content resolver. Each log method creates an event in the ZAP_GROUP group
 * with an event name and version, sets attribute values, and calls logEvent. If the wrapper is not
 * initialized, createEvent returns null and the method does nothing. Booleans are encoded as "t"
 * or "f". The app version is looked up once and kept in a static field shared by all calls.
 * updateConfig and logException do nothing here.
 */
package com.motorola.zap.instrumentation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.zap.App;
import com.motorola.zap.AppConfig;
import com.motorola.zap.BlastConstants.TransferStatus;
import com.motorola.zap.BlastTransaction;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ZzState.ZzStats;

class MotoCheckin implements CheckinInterface {
    private static final String TAG = "MOTGS-MotoCheckin";
    /**
     * Every event from this class is published under this group; the event name and version set it
     * apart from the others.
     */
    private static final String ZAP_GROUP = "MOT_DROID_ZAP";
    /**
     * Shared by four settings events, each of which sets only one attribute: "opted_in",
     * "enabled", "wifi_enabled" or "settings_lp".
     */
    private static final String ZAP_SETTINGS_EVENT = "ZapSettings";

    private static final String ZAP_SEND_EVENT = "ZapSent";
    private static final String ZAP_RECEIVE_EVENT = "ZapReceived";
    private static final String ZAP_ABUSE_EVENT = "ZapAbuse";
    private static final String ZAP_ZONE_EVENT = "ZapZone";
    private static final String ZAP_SETTINGS_SYNC_EVENT = "ZapSettingsSync";
    private static final String ZAP_CONTEXT_EVENT = "ZapContext";
    private static final String ZAP_SHARE_APP_EVENT = "ZapShareApp";

    /**
     * Passed as each event's version: the zone and share-app events use 1.0, and all other events
     * use 1.1.
     */
    private static final String VERSION_10 = "1.0";
    private static final String VERSION_11 = "1.1";


    private static MotoCheckin sInstance = null;
    /**
     * Static, so once a value has been resolved (including the "NA" fallback) every later event
     * reuses it without asking the package manager again.
     */
    private static String sAppVersion = null;
    private Context mContext = null;


    /**
     * Depends on whether the check-in wrapper has been initialized, so unlike the analytics
     * backend this can be false at runtime.
     */
    public static boolean isSupported() {
        return CheckinEventWrapper.isInitialized();
    }

    public static synchronized MotoCheckin getInstance() {
        if (sInstance == null) {
            sInstance = new MotoCheckin(App.getContext());
        }
        return sInstance;
    }

    /**
     * Only stores the context, because whether events can be made is checked again each time
     * createEvent runs.
     */
    private MotoCheckin(Context context) {
        mContext = context;
    }

    @Override
    public void updateConfig() {
    }    

    @Override
    public void logException(Thread uncaughtExceptionThread, Throwable e, boolean fatal) {
    }

    @Override
    public void logZapContext(BlastTransaction trans) {
        // Only transfers outside a zone produce a context event. It carries raw coordinates plus
        // provider, accuracy, age and modality, and null provider or modality strings are sent as
        // "".
        if (!trans.isInZone) {
            CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_CONTEXT_EVENT, VERSION_11);

            if (event != null) {
                event.setValue("loc_long", trans.locLongitude);
                event.setValue("loc_lat", trans.locLatitude);
                event.setValue("loc_prov", notNull(trans.locProvider));
                event.setValue("loc_accy", trans.locAccuracy);
                event.setValue("loc_age", trans.locAge);
                event.setValue("loc_mod", notNull(trans.locModality));
                logEvent(event);
            }
        }
    }


    @Override
    public void logZapEvent(BlastTransaction trans) {
        //NOTE: canceled transfers and zone transfers are not logged here
        if (trans.status == TransferStatus.CANCELED || trans.isInZone) {
            return;
        }
        // Any type other than SEND is logged under the receive event name.
        String eventName = (trans.type == BlastTransaction.Type.SEND) ? ZAP_SEND_EVENT : ZAP_RECEIVE_EVENT;
        CheckinEventWrapper event = createEvent(ZAP_GROUP, eventName, VERSION_11);
        if (event != null) {
            event.setValue("app_ver", getAppVersion());
            // Three-way privacy: null becomes "unknown", TRUE "t" and FALSE "f".
            if (trans.isPrivate == null) {
                event.setValue("priv", "unknown");
            } else {
                event.setValue("priv", trans.isPrivate == Boolean.TRUE ? "t" : "f");
            }
            // The comparison ignores case, and a null networkType gives "f", because
            // equalsIgnoreCase returns false for a null argument.
            event.setValue("wifi", "wifi".equalsIgnoreCase(trans.networkType) ? "t" : "f");

            event.setValue("trig_ts", trans.triggeredTime);
            event.setValue("xfer_status", trans.status.toString());
            // Unlike the optional fields that follow, modality is set even when it is null.
            event.setValue("loc_mod", trans.locModality);

            //NOTE: optional fields. Sent only when valid
            if (isNotEmpty(trans.locProvider)) {
                event.setValue("loc_prov", trans.locProvider);
            }
            // Zero means unknown for these numeric fields, so they are left out rather than sent
            // as 0.
            if (trans.locAccuracy > 0) {
                event.setValue("loc_accy", trans.locAccuracy);
            }
            if (trans.locAge > 0) {
                event.setValue("loc_age", trans.locAge);
            }

            if (isNotEmpty(trans.mediaMimeType)) {
                // Size is sent only alongside a MIME type, so a transfer with no type reports no
                // size either.
                event.setValue("media_mime", trans.mediaMimeType);
                event.setValue("media_size", trans.mediaSize);
            }
            if (isNotEmpty(trans.shareId)) {
                event.setValue("share_id", trans.shareId);
            }
            if (trans.xferStartTime > 0) {
                event.setValue("xfer_start_ts", trans.xferStartTime);
            }
            if (trans.xferStopTime > 0) {
                event.setValue("xfer_stop_ts", trans.xferStopTime);
            }

            // Uses the enum's toString rather than humanReadable, so these values differ from the
            // ones the analytics backend sends.
            if (trans.status == TransferStatus.FAIL) {
                event.setValue("err_type", trans.errorType.toString());
                event.setValue("err_text", trans.getErrorText());
            }
            // The HTTP code is optional and is sent for any status, not only for failures.
            if (trans.httpStatusCode > 0) {
                event.setValue("http_code", trans.httpStatusCode);
            }
            logEvent(event);
        }
    }


    @Override
    public void logZzEvent(ZzState.ZzInfo zzInfo) {
        // Summarizes one zone session: privacy, ownership, whether the user stopped it, start and
        // stop times, and per-statistic counts.
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_ZONE_EVENT, VERSION_10);
        if (event != null) {
            event.setValue("app_ver", getAppVersion());
            event.setValue("dev_info", AppConfig.getDeviceModelInfo());
            event.setValue("priv", isNotEmpty(zzInfo.getPin()) ? "t" : "f");
            event.setValue("owner", zzInfo.isUserOwner() ? "t" : "f");
            event.setValue("man_stop", zzInfo.isStoppedByUser() ? "t" : "f");
            event.setValue("start_ts", zzInfo.getStartedTime());
            event.setValue("stop_ts", zzInfo.getStoppedTime());
            // Only statistics with a positive count are added, each under the attribute name its
            // ZzStats constant gives, so zero counts are absent rather than sent as 0.
            for (ZzStats v : ZzStats.values()) {
                int c = zzInfo.getStatsCount(v);
                if (c > 0) {
                    event.setValue(v.attribute(), c);
                }
            }
            logEvent(event);
        }
    }


    @Override
    public void logZapCancelShare(BlastTransaction trans) {
        // Logged under the send event name, so cancellations land in the same event type as sends.
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_SEND_EVENT, VERSION_11);
        if (event != null) {
            event.setValue("app_ver", getAppVersion());
            if (trans.isPrivate == null) {
                event.setValue("priv", "unknown");
            } else {
                event.setValue("priv", trans.isPrivate == Boolean.TRUE ? "t" : "f");
            }
            event.setValue("wifi", "wifi".equalsIgnoreCase(trans.networkType) ? "t" : "f");
            event.setValue("share_id", notNull(trans.shareId));

            event.setValue("trig_ts", trans.triggeredTime);
            event.setValue("loc_mod", trans.locModality);
            // A cancel request that succeeded is recorded as CANCELED; any other status is
            // recorded as it is.
            if (trans.status == TransferStatus.SUCCESS) {
                event.setValue("xfer_status", TransferStatus.CANCELED.toString());
            } else {
                event.setValue("xfer_status", trans.status.toString());
            }
            if (trans.status == TransferStatus.FAIL) {
                event.setValue("err_type", trans.errorType.toString());
                event.setValue("err_text", trans.getErrorText());
            }
            if (trans.httpStatusCode > 0) {
                event.setValue("http_code", trans.httpStatusCode);
            }
            logEvent(event);
        }
    }


    @Override
    public void logZapAbuse(BlastTransaction trans) {
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_ABUSE_EVENT, VERSION_11);
        if (event != null) {
            // A null share ID is sent as "". abuseType is dereferenced below, so it must be set
            // for every abuse report.
            event.setValue("share_id", notNull(trans.shareId));

            //common fields
            event.setValue("trig_ts", trans.triggeredTime);
            event.setValue("xfer_status", trans.status.toString());
            event.setValue("abuse_type", trans.abuseType.toString());

            if (trans.status == TransferStatus.FAIL) {
                //extra error attributes
                event.setValue("err_type", trans.errorType.toString());
                event.setValue("err_text", trans.getErrorText());
            }
            logEvent(event);
        }
    }

    @Override
    public void logSettingsSync(BlastTransaction trans) {
        // Records the network type, trigger time and status, plus error details on FAIL and the
        // HTTP code when it is above zero.
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_SETTINGS_SYNC_EVENT, VERSION_11);
        if (event != null) {
            event.setValue("app_ver", getAppVersion());
            event.setValue("wifi", "wifi".equalsIgnoreCase(trans.networkType) ? "t" : "f");
            event.setValue("trig_ts", trans.triggeredTime);
            event.setValue("xfer_status", trans.status.toString());
            if (trans.status == TransferStatus.FAIL) {
                event.setValue("err_type", trans.errorType.toString());
                event.setValue("err_text", trans.getErrorText());
            }
            if (trans.httpStatusCode > 0) {
                event.setValue("http_code", trans.httpStatusCode);
            }
            logEvent(event);
        }
    }

    @Override
    public void logZapFeatureOptIn(boolean optIn) {
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_SETTINGS_EVENT, VERSION_11);
        if (event != null) {
            event.setValue("opted_in", optIn ? "t" : "f");
            logEvent(event);
        }
    }

    @Override
    public void logZapEnabledEvent(boolean enabled) {
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_SETTINGS_EVENT, VERSION_11);

        if (event != null) {
            event.setValue("enabled", enabled ? "t" : "f");
            logEvent(event);
        }
    }

    @Override
    public void logWifiEnabledEvent(boolean enabled) {
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_SETTINGS_EVENT, VERSION_11);

        if (event != null) {
            event.setValue("wifi_enabled", enabled ? "t" : "f");
            logEvent(event);
        }
    }

    @Override
    public void logSettingsLaunchPoint(String source) {
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_SETTINGS_EVENT, VERSION_11);

        if (event != null) {
            // source is passed through unchanged, even when it is null.
            event.setValue("settings_lp", source);
            logEvent(event);
        }
    }

    @Override
    public void logShareAppEvent(boolean pressed) {
        // Uses its own event name and version 1.0; the value says whether send was pressed or the
        // screen was only viewed.
        CheckinEventWrapper event = createEvent(ZAP_GROUP, ZAP_SHARE_APP_EVENT, VERSION_10);

        if (event != null) {
            event.setValue("send_pressed", pressed ? "t" : "f");
            logEvent(event);
        }
    }


    /**
     * Checks initialization on every call, so events made before the wrapper is ready are dropped
     * instead of being built. The timestamp is the creation time in milliseconds since the epoch.
     */
    private CheckinEventWrapper createEvent(String group, String name, String version) {
        if (CheckinEventWrapper.isInitialized()) {
            return new CheckinEventWrapper(group, name, version, System.currentTimeMillis());
        } else {
            return null;
        }
    }


    /**
     * Publishes through the stored context's content resolver; the null check repeats the guard
     * every caller already applies.
     */
    private void logEvent(CheckinEventWrapper event) {
        if (event != null) {
            event.publish(mContext.getContentResolver());
        }
    }


    /**
     * On first use, reads this package's versionName. If the package cannot be found, "NA" is
     * cached, so the lookup is not retried.
     */
    private String getAppVersion() {
        if (sAppVersion == null) {
            try {
                PackageManager manager = mContext.getPackageManager();
                PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                sAppVersion = info.versionName;
            } catch (NameNotFoundException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    android.util.Log.e(TAG, "Failed to get the app version. ", e);
                }
                sAppVersion = "NA";
            }
        }
        return sAppVersion;
    }


    private static boolean isNotEmpty(String in) {
        return !TextUtils.isEmpty(in);
    }

    /**
     * Turns null into "" for attributes that are always sent, such as share_id, loc_prov and
     * loc_mod.
     */
    private static String notNull(String in) {
        return (null == in) ? "" : in;
    }

}
