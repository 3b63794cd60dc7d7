/*
 * Single entry point for analytics: each log call checks its input, then forwards it to every
 * reporting sink that is active. The sinks are chosen once, when the singleton is first built,
 * from each back end's own isSupported check. Zap send/receive events that happen in a zone also
 * update per-zone statistics through ZzHandler before they are forwarded.
 */
package com.motorola.zap.instrumentation;

import android.content.Context;
import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.BlastTransaction;
import com.motorola.zap.R;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzState;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the interface for register all our events
 * in both the checkin database and analytics
 *
 */
public class CheckinManager implements CheckinInterface {

    private static final String TAG = "MOTGS-" + CheckinManager.class.getSimpleName();

    /* singleton */
    private static CheckinManager sInstance = null;

    /* checkin Methods according to SDKs */
    private List<CheckinInterface> mSinks = null;

    /**
     * The sink list is built once and never changed, so a back end that becomes supported later is
     * not picked up until the process restarts. When neither back end is supported, every call
     * does nothing.
     */
    private CheckinManager() {
        mSinks = new ArrayList<CheckinInterface>();

        // Log events to all active reporting sinks
        if (isMotoCheckinSupported()) {
            mSinks.add(MotoCheckin.getInstance());
        }

        if (isGoogleCheckinSupported()) {
            mSinks.add(GoogleCheckin.getInstance());
        }

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Moto Checkin " + (isMotoCheckinSupported() ? "enabled" : "disabled"));
            Log.i(TAG, "Google Analytics " + (isGoogleCheckinSupported() ? "enabled" : "disabled"));
        }
    }

    public static boolean isMotoCheckinSupported() {
        return MotoCheckin.isSupported();
    }

    public static boolean isGoogleCheckinSupported() {
        return GoogleCheckin.isSupported();
    }

    /**
     * Reads the default from a boolean resource. Returns false when there is no application
     * context yet.
     */
    public static boolean getDefaultSendGoogleCheckinReports() {
        Context context = App.getContext();
        if (context != null) {
            return context.getResources().getBoolean(R.bool.send_ga_reports_default);
        }
        return false;
    }

    /**
     * Synchronized lazy creation ensures that concurrent first callers share a single instance and
     * a single sink list.
     */
    public synchronized static CheckinManager getInstance() {
        if (sInstance == null) {
            sInstance = new CheckinManager();
        }
        return sInstance;
    }

    @Override
    public void updateConfig() {
        for (CheckinInterface checkinSink : mSinks) {
            checkinSink.updateConfig();
        }
    }

    @Override
    public void logException(Thread thread, Throwable e, boolean fatal) {
        // A null thread is replaced with the calling thread, so the sinks always get a non-null
        // thread.
        if (thread == null) {
            thread = Thread.currentThread();
        }
        for (CheckinInterface checkinSink : mSinks) {
            checkinSink.logException(thread, e, fatal);
        }
    }

    @Override
    public void logZapContext(BlastTransaction trans) {
        // Only SEND and RECEIVE transactions are forwarded. Every other type is silently dropped.
        if (trans.type == BlastTransaction.Type.SEND || trans.type == BlastTransaction.Type.RECEIVE) {
            for (CheckinInterface checkinSink : mSinks) {
                checkinSink.logZapContext(trans);
            }
        }
    }

    @Override
    public void logZapEvent(BlastTransaction trans) {
        if (trans.type == BlastTransaction.Type.SEND || trans.type == BlastTransaction.Type.RECEIVE) {
            // Zone statistics are updated before the sinks are told, and only for transactions
            // made inside a zone.
            if (trans.isInZone) {
                incrementZzStatsCount(trans);
            }

            for (CheckinInterface checkinSink : mSinks) {
                checkinSink.logZapEvent(trans);
            }
        }
    }

    @Override
    public void logZzEvent(ZzState.ZzInfo zzInfo) {
        // Only finished sessions are logged: both the start and stop times must be positive, so a
        // session still running, with a stop time of 0, is skipped.
        if (zzInfo.getStartedTime() > 0 && zzInfo.getStoppedTime() > 0) {
            for (CheckinInterface checkinSink : mSinks) {
                checkinSink.logZzEvent(zzInfo);
            }
        }
    }

    @Override
    public void logZapCancelShare(BlastTransaction trans) {
        // Each transaction-specific method forwards only its own type, so calling one with the
        // wrong type has no effect.
        if (trans.type == BlastTransaction.Type.CANCEL_SHARE) {
            for (CheckinInterface checkinSink : mSinks) {
                checkinSink.logZapCancelShare(trans);
            }
        }
    }

    @Override
    public void logZapAbuse(BlastTransaction trans) {
        if (trans.type == BlastTransaction.Type.REPORT_ABUSE) {
            for (CheckinInterface checkinSink : mSinks) {
                checkinSink.logZapAbuse(trans);
            }
        }
    }

    @Override
    public void logSettingsSync(BlastTransaction trans) {
        if (trans.type == BlastTransaction.Type.SETTINGS_SYNC) {
            for (CheckinInterface checkinSink : mSinks) {
                checkinSink.logSettingsSync(trans);
            }
        }
    }

    @Override
    public void logZapFeatureOptIn(boolean optedIn) {
        for (CheckinInterface checkinSink : mSinks) {
            checkinSink.logZapFeatureOptIn(optedIn);
        }
    }

    @Override
    public void logZapEnabledEvent(boolean enabled) {
        for (CheckinInterface checkinSink : mSinks) {
            checkinSink.logZapEnabledEvent(enabled);
        }
    }

    @Override
    public void logWifiEnabledEvent(boolean enabled) {
        for (CheckinInterface checkinSink : mSinks) {
            checkinSink.logWifiEnabledEvent(enabled);
        }
    }

    @Override
    public void logSettingsLaunchPoint(String launchPoint) {
        for (CheckinInterface checkinSink : mSinks) {
            checkinSink.logSettingsLaunchPoint(launchPoint);
        }
    }

    @Override
    public void logShareAppEvent(boolean link) {
        for (CheckinInterface checkinSink : mSinks) {
            checkinSink.logShareAppEvent(link);
        }
    }

    /**
     * Helpers
     */

    private void incrementZzStatsCount(BlastTransaction trans) {
        // Maps status and direction to one counter. SEND+SUCCESS+auto gives AUTO_SENT,
        // RECEIVE+FAIL gives RECEIVING_ERRORS, and any other status leaves stat null and counts
        // nothing. Only SEND and RECEIVE reach this method, so every non-SEND here is a receive.
        ZzState.ZzStats stat = null;

        // update stats according to status
        switch (trans.status) {
            case SUCCESS:
                if (trans.type == BlastTransaction.Type.SEND) {
                    if (trans.isAuto) {
                        stat = ZzState.ZzStats.AUTO_SENT;
                    } else {
                        stat = ZzState.ZzStats.MANUALLY_SENT;
                    }
                } else {
                    if (trans.isAuto) {
                        stat = ZzState.ZzStats.AUTO_RECEIVED;
                    } else {
                        stat = ZzState.ZzStats.MANUALLY_RECEIVED;
                    }
                }
                break;
            case FAIL:
                if (trans.type == BlastTransaction.Type.SEND) {
                    stat = ZzState.ZzStats.SENDING_ERRORS;
                } else {
                    stat = ZzState.ZzStats.RECEIVING_ERRORS;
                }
                break;
            default:
                break;
        }

        if (stat != null) {
            // Adds exactly one to the chosen counter, keyed by the transaction's zone owner and
            // id.
            ZzHandler.getInstance().incrementStatsCount(stat, 1, trans.zzOwner, trans.zzId);
        }
    }
}
