/*
 * Keeps the app registered for movement-state ("modality") broadcasts from the system and reacts
 * to the state changes those broadcasts report. requestRegisterModality reads S.MODALITY_TYPE to
 * choose sensor-hub or network-location registration, unregisters the other kind and broadcasts
 * the register intent, at most once per five minutes unless forced. For network location after a
 * long idle spell, it first registers with a short update interval and starts a background task
 * that later re-registers with the normal interval. handleModalityUpdate stores each reported
 * state and decides whether the follow-up location request may use GPS. One lazily created
 * instance holds the timestamps these paths share.
 */
package com.motorola.zap;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.zap.util.ConnectivityUtils;

public class ModalityHelper {
    private static final String TAG = "MOTGS-ModalityHelper";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    /**
     * These are compared against the integer parsed from S.MODALITY_TYPE; any other value makes
     * requestRegisterModality log an error and send nothing.
     */
    public static int MODALITY_TYPE_SENSOR_HUB = 0;
    public static int MODALITY_TYPE_NETWORK_LOCATION = 1;

    private static final long REQUEST_INTERVAL = 5 * 60 * 1000; // 5 minutes

    private static ModalityHelper sInstance = null;
    private Context mContext = null;
    /**
     * Wall-clock time of the last register attempt that got past the throttle, forced or not; it
     * starts at 0, so the first call always passes.
     */
    private long mLastTimeRegisterSent = 0;
    /**
     * Set by the re-registration task just before it unregisters; handleModalityUpdate drops
     * updates that arrive within 10 s of it, and at 0 nothing is dropped.
     */
    private long mUpdateRegInitPeriodTime = 0;

    private ModalityHelper(Context context) {
        mContext = context;
    }

    /**
     * Creates the single instance on first call, bound to App.getContext().
     */
    public static ModalityHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ModalityHelper(App.getContext());
        }
        return sInstance;
    }

    /**
     * With force false, a call within REQUEST_INTERVAL of the last one returns early: last at t
     * and now t+120000 ms gives 120000 < 300000, so nothing is sent. The timestamp is updated
     * before the type is checked, so a call that ends in the invalid-type branch still starts a
     * new five-minute window.
     */
    public void requestRegisterModality(boolean force) {
        long timeNow = System.currentTimeMillis();
        if (!force && (timeNow - mLastTimeRegisterSent < REQUEST_INTERVAL)) {
            if (DBG) {
                Log.d(TAG, "Register Modality request already sent in last 5 min");
            }
            return;
        }
        mLastTimeRegisterSent = timeNow;

        int modalityType = Integer.parseInt(S.MODALITY_TYPE.read());
        if (DBG) {
            Log.d(TAG, "Current modality type: " + modalityType);
        }

        Intent intent;
        if (modalityType == MODALITY_TYPE_SENSOR_HUB) {
            if (DBG) {
                Log.d(TAG, "Registering for MODALITY_TYPE_SENSOR_HUB");
            }
            intent = new Intent("com.motorola.internal.intent.action.GS_REGISTER_SH_MODALITY");
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_SH_WALKING_EXPIRE",
                    S.REG_MODALITY_SH_WALKING_EXPIRE.read());
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_SH_RUNNING_EXPIRE",
                    S.REG_MODALITY_SH_RUNNING_EXPIRE.read());
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_SH_VEHICLE_EXPIRE",
                    S.REG_MODALITY_SH_VEHICLE_EXPIRE.read());
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_SH_START_DURATION",
                    S.REG_MODALITY_SH_START_DURATION.read());
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_SH_END_DURATION",
                    S.REG_MODALITY_SH_END_DURATION.read());
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_SH_REGISTER_ALL", false);

            // Clearing the location registration leaves only the sensor-hub kind active; the
            // register intent itself goes out at the end of the method.
            mContext.sendBroadcast(new Intent("com.motorola.internal.intent.action.GS_UNREGISTER_LOC_MODALITY"));
        } else if (modalityType == MODALITY_TYPE_NETWORK_LOCATION) {
            if (DBG) {
                Log.d(TAG, "Registering for MODALITY_TYPE_NETWORK_LOCATION");
            }

            // If the last blast action is older than the registration expiry, register
            // with a short update interval first.
            if (DBG) {
                Log.d(TAG, "Modality - last blast action: " + (timeNow - S.LAST_ACTION_TIME.read()) / 1000
                        + " secs ago");
            }

            long modalityLocUpdatesInterval = S.MODALITY_LOC_UPDATES_INTERVAL.read();

            // Taken when the gap since the last action exceeds the registration expiry, e.g.
            // expiry 3600000 ms and last action 4000000 ms ago; the short interval is then used
            // and the current registration is cleared first.
            if ((timeNow - S.LAST_ACTION_TIME.read()) > S.MODALITY_LOC_REG_EXPIRE.read()) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "Modality - Registering first time - short update interval");
                }
                modalityLocUpdatesInterval = S.MODALITY_LOC_SHORT_UPDATES_INTERVAL.read();

                // clear current registration
                requestUnregisterModality();
                // Blocks the calling thread for 300 ms between the unregister broadcasts and the
                // register broadcast sent below.
                SystemClock.sleep(300);

                // kick off a delayed task to make sure we upgrade to long interval after the initial period
                new Thread(mUpdateRegAfterInitialPeriodTask).start();
            }

            intent = new Intent("com.motorola.internal.intent.action.GS_REGISTER_LOC_MODALITY");
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_LOC_UPDATES_INTERVAL",
                    modalityLocUpdatesInterval);
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_LOC_MIN_VEHICLE_SPEED",
                    S.MODALITY_LOC_MIN_SPEED_VEHICLE.read());
            intent.putExtra("com.motorola.internal.intent.extra.GS_LOC_MODALITY_LOC_MIN_MOVING_SPEED",
                    S.MODALITY_LOC_MIN_SPEED_MOVING.read());
            intent.putExtra("com.motorola.internal.intent.extra.GS_MODALITY_LOC_REG_EXPIRE",
                    S.MODALITY_LOC_REG_EXPIRE.read());

            // Mirrors the sensor-hub branch by dropping the sensor-hub registration, so only
            // location modality stays registered.
            mContext.sendBroadcast(new Intent("com.motorola.internal.intent.action.GS_UNREGISTER_SH_MODALITY"));
        } else {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Invalid Modality type");
            }
            return;
        }

        // Recording now as the last action time lets the forced call from
        // mUpdateRegAfterInitialPeriodTask take the normal interval: by then the gap is about the
        // task's sleep, so the short-interval branch is skipped unless that sleep exceeds
        // MODALITY_LOC_REG_EXPIRE.
        S.LAST_ACTION_TIME.write(timeNow);

        mContext.sendBroadcast(intent);
    }

    /**
     * Runs on its own thread: waits the normal location interval, marks mUpdateRegInitPeriodTime,
     * unregisters, waits 300 ms and re-registers with force, so the five-minute throttle cannot
     * skip it.
     */
    private Runnable mUpdateRegAfterInitialPeriodTask = new Runnable() {

        @Override
        public void run() {
            // allow some initial period with short location interval
            SystemClock.sleep(S.MODALITY_LOC_UPDATES_INTERVAL.read());

            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Updating registration after initial period..");
            }

            // we can upgrade to long location interval after initial period passed
            if (DBG) {
                Log.d(TAG, "Unregistering current registration");
            }

            // Set before unregistering so that modality updates caused by this unregister/register
            // cycle fall inside handleModalityUpdate's 10 s ignore window.
            mUpdateRegInitPeriodTime = System.currentTimeMillis();
            requestUnregisterModality();
            SystemClock.sleep(300); // a small wait to let the system receive the unregister intent

            if (DBG) {
                Log.d(TAG, "Registering new registration");
            }

            requestRegisterModality(true);
        }
    };

    /**
     * Drops both kinds of registration and resets the stored state to MODALITY_NONE without
     * waiting for any reply.
     */
    public void requestUnregisterModality() {
        mContext.sendBroadcast(new Intent("com.motorola.internal.intent.action.GS_UNREGISTER_SH_MODALITY"));
        mContext.sendBroadcast(new Intent("com.motorola.internal.intent.action.GS_UNREGISTER_LOC_MODALITY"));

        S.MODALITY_STATE.write("MODALITY_NONE");
    }

    /**
     * Stores the reported state, then asks BlastLocationProvider for updates, with GPS allowed
     * only when the last action falls within S.USE_GPS_FOR_MODALITY_TIME_WINODW.
     */
    public void handleModalityUpdate(Intent intent) {
        long timeNow = System.currentTimeMillis();

        // An update arriving within 10 s of the re-registration task's mark, e.g. 4000 ms after
        // it, is dropped entirely.
        if (timeNow - mUpdateRegInitPeriodTime < 10000) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Ignoring state change after update reg for initial period");
            }

            return;
        }

        String newModalityState = intent.getStringExtra("com.motorola.internal.intent.action.GS_NEW_MODALITY");

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "New modality state: " + newModalityState);
        }

        // A missing extra leaves the stored state unchanged but still goes on to the location
        // request.
        if (newModalityState != null) {
            // An unregistered report stores MODALITY_NONE and returns before any location request.
            if (newModalityState.equals("MODALITY_UNREGISTERED")) {
                if (DBG) {
                    Log.d(TAG, "Updating local modality to MODALITY_NONE");
                }
                S.MODALITY_STATE.write("MODALITY_NONE");
                return;
            }

            S.MODALITY_STATE.write(newModalityState);
        }

        long lastTimeActionTime = S.LAST_ACTION_TIME.read();
        long lastActionTimeDiff = timeNow - lastTimeActionTime;
        if (DBG) {
            Log.d(TAG, "Last Blast action was " + lastActionTimeDiff / 1000 + " secs ago");
        }

        boolean isWifiConnected = ConnectivityUtils.isWifiConnected(mContext);
        boolean requestGps = false;

        // Outside the window requestGps stays false. Inside it, YES always asks for GPS,
        // ONLY_IF_NO_WIFI asks only when Wi-Fi is down, and any other setting leaves it false.
        if (lastActionTimeDiff < S.USE_GPS_FOR_MODALITY_TIME_WINODW.read()) {
            if (S.USE_GPS_ON_MODALITY_CHANGE.read() == BlastConstants.UseGpsOnModalityChange.YES.ordinal()) {
                requestGps = true;
            } else if (S.USE_GPS_ON_MODALITY_CHANGE.read() == BlastConstants.UseGpsOnModalityChange.ONLY_IF_NO_WIFI
                    .ordinal()) {
                requestGps = !isWifiConnected;
            }
        }

        if (DBG) {
            Log.d(TAG, "Requesting GPS: " + requestGps);
        }

        BlastLocationProvider.getInstance().requestUpdates(requestGps, true);
    }
}
