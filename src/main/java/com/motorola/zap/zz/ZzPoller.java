/*
 * Runs a self-rescheduling poll loop while a zone is active, backing off through a table of
 * delays. start() clears the stored state, enables the receivers and sets an elapsed-realtime
 * wakeup alarm aimed at PollingReceiver. When the alarm fires, an ordered ACTION_ZZ_DO_POLL
 * broadcast goes out under a short wake lock, and its final result either schedules the next,
 * longer delay or stops polling. The timeout index and the waiting-for-network flag are read and
 * written through S rather than held in fields. Polling counts as active exactly while the alarm's
 * PendingIntent exists.
 */
package com.motorola.zap.zz;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.S;
import com.motorola.zap.ui.BlastSettings;
import com.motorola.zap.util.ConnectivityUtils;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.PackageUtils;
import com.motorola.zap.util.ZapUtils;

public class ZzPoller {
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;
    private static final boolean VERBOSE = false;

    private static final String TAG = "MOTGS-ZzPoller";

    private static final String ACTION_ZZ_POLLING_ALARM = "com.motorola.zap.ACTION_ZZ_POLLING_ALARM";
    private static final String ACTION_ZZ_DO_POLL       = "com.motorola.zap.ACTION_ZZ_DO_POLL";
    private static final String ACTION_ZZ_POLL_HINT     = "com.motorola.zap.ACTION_ZZ_POLL_HINT";

    private static final String EXTRA_ZZ_POLL_NOW = "com.motorola.zap.EXTRA_ZZ_POLL_NOW";

    /**
     * Created lazily under the class lock from App.getContext(); both receivers reach the poller
     * through getInstance() rather than holding their own copy.
     */
    private static ZzPoller sInstance = null;

    private Context             mContext = null;
    private AlarmManager        mAlarmManager = null;
    private PowerManager        mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    private ScreenReceiver      mScreenReceiver = null;

    /**
     * START and RESET store index 0 (2 s), RESET_SKIP_STEP stores index 1 (15 s), NEXT advances
     * the stored index, and RESUME uses the index 0 delay without changing the stored index.
     */
    private static enum SchedulerCommand {
        START,
        RESET,
        RESET_SKIP_STEP,
        NEXT,
        RESUME
    }

    /**
     * A reschedule hint only takes effect once the stored index is at least 2. After START (0) and
     * one single-step NEXT (1), a screen-on is ignored; after a second NEXT (2), it resets the
     * delay to 2 s.
     */
    private static final int MIN_POLLING_TIMEOUT_INDEX_FOR_RESET = 2;

    /**
     * Index 0 is 2 s, then each of 15 s, 30 s, 1 min, 2 min, 5 min, 10 min and 15 min appears four
     * times, giving 29 entries. capIndex holds any index above 28 at the last entry, so the loop
     * settles at 15 minutes.
     */
    private static final long[] POLLING_TIMEOUT = {
        2000, // 2sec
        15000, 15000, 15000, 15000,
        30000, 30000, 30000, 30000,
        60000, 60000, 60000, 60000,
        2 * 60000, 2 * 60000, 2 * 60000, 2 * 60000,
        5 * 60000, 5 * 60000, 5 * 60000, 5 * 60000,
        10 * 60000, 10 * 60000, 10 * 60000, 10 * 60000,
        15 * 60000, 15 * 60000, 15 * 60000, 15 * 60000
    };

    private ZzPoller(Context context) {
        mContext = context;
    }

    public synchronized static ZzPoller getInstance() {
        if (sInstance == null) {
            sInstance = new ZzPoller(App.getContext());
        }
        return sInstance;
    }

    public synchronized boolean isPollingSettingEnabled() {
        return S.ZZ_POLLING_ENABLED.read().booleanValue();
    }

    public synchronized void setPollingSettingEnabled(boolean enabled, boolean update) {
        S.ZZ_POLLING_ENABLED.write(enabled);
        if (update) {
            updateState();
        }
    }

    /**
     * When no zone is active, nothing is changed, so an already running poll loop is neither
     * started nor stopped here.
     */
    public void updateState() {
        if (ZzHandler.getInstance().isZoneActive()) {
            if (isPollingSettingEnabled()) {
                if (!isActive()) { // turn it on
                    start();
                }
            } else { // turn it off if active
                if (isActive()) {
                    stop();
                }
            }
        }
    }

    /**
     * enableReceivers must come before scheduleAlarm, because scheduleAlarm cancels instead of
     * scheduling when PollingReceiver is disabled.
     */
    public synchronized void start() {
        reset();
        enableReceivers();
        scheduleAlarm(SchedulerCommand.START);
    }

    public synchronized void stop() {
        reset();
        disableReceivers();
        cancelAlarm();
        releaseWakeLock(); // just in case
    }

    public synchronized boolean isActive() {
        // The PendingIntent stays alive after the alarm fires; only cancelAlarm cancels it, so
        // polling stays active between alarms until stop().
        return pendingIntentExists();
    }

    private void reset() {
        setWaitingNetworkConnected(false);
        setCurrentTimeoutIndex(0);
    }

    private boolean pendingIntentExists() {
        return getPendingIntent(true) != null;
    }

    /**
     * The same action, class and request code 0 always identify one PendingIntent. FLAG_NO_CREATE
     * returns null when none exists, while FLAG_UPDATE_CURRENT reuses or creates it.
     */
    private PendingIntent getPendingIntent(boolean dontCreate) {
        Intent alarmIntent = new Intent(ACTION_ZZ_POLLING_ALARM);
        alarmIntent.setClass(mContext, PollingReceiver.class);
        return PendingIntent.getBroadcast(mContext, 0, alarmIntent,
                dontCreate ? PendingIntent.FLAG_NO_CREATE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager getAlarmManager() {
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        }
        return mAlarmManager;
    }

    private void scheduleAlarm(SchedulerCommand command) {
        // Guards against scheduling while the component is disabled, which also clears any stale
        // alarm.
        if (!PollingReceiver.isEnabled(mContext)) {
            cancelAlarm();
            if (DBG) Log.d(TAG, "Polling receiver has been disabled, don't schedule polling alarm");
            return;
        }
        int timeoutIndex = 0;
        switch (command) {
            case START:
            case RESET:
                timeoutIndex = setCurrentTimeoutIndex(0);
                break;
            case RESET_SKIP_STEP:
                timeoutIndex = setCurrentTimeoutIndex(1);
                break;
            case NEXT:
                timeoutIndex = incrementCurrentTimeoutIndex();
                break;
            case RESUME:
                // The stored index stays untouched, so the next NEXT continues the backoff from
                // where it was.
                timeoutIndex = 0;
                break;
            default:
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Unknown scheduler command ignored");
                }
                return;
        }

        // Worked case: NEXT from stored index 3 with the screen off moves to 7, which maps to
        // 30000 ms, so the alarm is set for now + 30 s.
        long now = SystemClock.elapsedRealtime();
        long timeout = getTimeoutByIndex(timeoutIndex);
        long time = now + timeout;
        // set() is one-shot, so the loop continues only because each poll result calls
        // scheduleAlarm(NEXT) again.
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time,
                getPendingIntent(false));
        if (DBG) Log.d(TAG, "Next polling alarm scheduled in " + timeout / 1000 + " secs");
    }

    private void cancelAlarm() {
        PendingIntent pendingIntent = getPendingIntent(true);
        if (pendingIntent != null) {
            getAlarmManager().cancel(pendingIntent);
            // Cancelling the PendingIntent as well as the alarm makes getPendingIntent(true)
            // return null, so isActive() turns false.
            pendingIntent.cancel();
            if (DBG) Log.d(TAG, "Polling alarm canceled");
        }
    }

    private synchronized void handleAlarmTriggered() {
        // Alarm is fired, send polling request
        if (isNetworkConnected()) {
            sendPollingRequest();
            if (isWaitingNetworkConnected()) {
                setWaitingNetworkConnected(false);
            }
        } else { // wait for a network connection
            setWaitingNetworkConnected(true);
            if (DBG) Log.d(TAG, "No network connection, postpone");
        }

        // register screen on/off receiver to adapt poll intervals
        if (mScreenReceiver == null) {
            registerScreenReceiver();
        }
    }

    private synchronized void handleNetworkChanged() {
        // reset last delay only if previously sending polls was impossible
        if (isWaitingNetworkConnected() && isNetworkConnected()) {
            scheduleAlarm(SchedulerCommand.RESUME);
            setWaitingNetworkConnected(false);
        }
    }

    private synchronized void handlePollingRequestReceived(boolean canceled) {
        // Ends the wake lock taken in sendPollingRequest. If any receiver of the ordered broadcast
        // left RESULT_CANCELED, the whole loop is shut down.
        releaseWakeLock();
        if (canceled) {
            stop();
        } else {
            scheduleAlarm(SchedulerCommand.NEXT);
        }
    }

    private synchronized void handleRescheduleRequested(boolean requestNow) {
        if (canResetPollingNow()) {
            // reset but with slight skip to cover user when they enter the app
            scheduleAlarm(requestNow ? SchedulerCommand.RESET : SchedulerCommand.RESET_SKIP_STEP);
        }
    }

    private boolean canResetPollingNow() {
        return getCurrentTimeoutIndex() >= MIN_POLLING_TIMEOUT_INDEX_FOR_RESET;
    }

    private void sendPollingRequest() {
        acquireWakeLock();
        Intent intent = new Intent(ACTION_ZZ_DO_POLL);
        // Only receivers holding the named permission get the poll. A new PollingReceiver is the
        // final result receiver, so onReceive sees ACTION_ZZ_DO_POLL with the last result code.
        // The initial code -1 is Activity.RESULT_OK, so the loop stops only if a receiver sets
        // RESULT_CANCELED.
        mContext.sendOrderedBroadcast(intent, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION",
                new PollingReceiver(), null, -1, null, null);
    }

    private PowerManager getPowerManager() {
        if (mPowerManager == null) {
            mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        }
        return mPowerManager;
    }

    private void acquireWakeLock() {
        if (mWakeLock == null) {
            mWakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Without reference counting, repeated acquires don't stack, and one release frees the
            // lock. acquire(1000) also lets it lapse by itself after one second if no result
            // arrives.
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire(1000);
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private boolean isNetworkConnected() {
        // data connection required, and Wi-Fi if the Wi-Fi only setting is on
        boolean isConnected = ConnectivityUtils.hasDataConnection(mContext);
        if (isConnected) {
            // With Wi-Fi only on, a mobile data connection alone counts as disconnected.
            if (BlastSettings.getInstance().isWifiOnlyEnabled()) {
                isConnected = ConnectivityUtils.isWifiConnected(mContext);
            }
        }
        return isConnected;
    }

    private void setWaitingNetworkConnected(boolean enabled) {
        S.POLLING_WAITING_NETWORK_CONNECTED.write(enabled);
    }

    private boolean isWaitingNetworkConnected() {
        return S.POLLING_WAITING_NETWORK_CONNECTED.read().booleanValue();
    }

    private int capIndex(int timeoutIndex) {
        // Examples: -1 becomes 0, 40 becomes 28, and 5 stays 5.
        return (timeoutIndex < 0) ? 0
                : ((timeoutIndex >= POLLING_TIMEOUT.length) ? POLLING_TIMEOUT.length - 1
                        : timeoutIndex);
    }

    private int setCurrentTimeoutIndex(int timeoutIndex) {
        int index = capIndex(timeoutIndex);
        S.POLLING_CURRENT_TIMEOUT_INDEX.write(index);
        return index;
    }

    private int getCurrentTimeoutIndex() {
        return S.POLLING_CURRENT_TIMEOUT_INDEX.read().intValue();
    }

    private int incrementCurrentTimeoutIndex() {
        int index = getCurrentTimeoutIndex();
        // Steps one entry when the app is on top with the screen on. Otherwise it jumps four
        // entries, one full group, so from index 1 (15 s) it goes to 5 (30 s).
        if (ZapUtils.isZapAppOnTop() && getPowerManager().isScreenOn()) {
            ++index;
        } else { // speed things up a bit
            index += 4;
        }
        return setCurrentTimeoutIndex(index);
    }

    private long getTimeoutByIndex(int index) {
        return POLLING_TIMEOUT[capIndex(index)];
    }

    /**
     * PollingReceiver is switched at the component level, while ScreenReceiver is registered at
     * runtime on this context.
     */
    private void enableReceivers() {
        PollingReceiver.setEnabled(mContext, true);
        registerScreenReceiver();
    }

    private void disableReceivers() {
        PollingReceiver.setEnabled(mContext, false);
        unregisterScreenReceiver();
    }

    private void registerScreenReceiver() {
        if (mScreenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenReceiver = new ScreenReceiver();
            // Registered with the trigger permission, so only broadcasters holding it are
            // delivered.
            mContext.registerReceiver(mScreenReceiver, filter,
                    "com.motorola.blast.permission.TRIGGER_BLAST_ACTION", null);
            if (DBG) Log.d(TAG, "Screen receiver registered");
        }
    }

    private void unregisterScreenReceiver() {
        if (mScreenReceiver != null) {
            mContext.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
            if (DBG) Log.d(TAG, "Screen receiver unregistered");
        }
    }

    /**
     * On screen on, it asks for a reset to the 2 s delay when the backoff has passed index 2;
     * screen off only passes through the active check. When polling is inactive, stop() also
     * unregisters this receiver.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG) {
                Log.d(TAG, "Got " + action);
            }

            ZzPoller poller = getInstance();
            if (!poller.isActive()) {
                if (DBG) Log.d(TAG, "Polling is not active");
                poller.stop();
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                poller.handleRescheduleRequested(true); // speed things up
            }
        }
    }

    /**
     * Static, so it can be enabled or disabled as a component by name. It handles the alarm, the
     * poll result, poll hints and connectivity changes. When no alarm PendingIntent exists, it
     * calls stop() to tear down the receivers instead of acting.
     */
    public static class PollingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DBG) {
                Log.d(TAG, "Got " + action);
            }

            ZzPoller poller = getInstance();
            if (!poller.isActive()) {
                if (DBG) Log.d(TAG, "Polling is not active");
                poller.stop();
                return;
            }

            if (ACTION_ZZ_POLLING_ALARM.equals(action)) {
                poller.handleAlarmTriggered();
            } else if (ACTION_ZZ_DO_POLL.equals(action)) {
                // getResultCode() holds the final code left by the ordered poll broadcast; any
                // value other than RESULT_CANCELED continues polling.
                boolean canceled = getResultCode() == Activity.RESULT_CANCELED;
                poller.handlePollingRequestReceived(canceled);
            } else if (ACTION_ZZ_POLL_HINT.equals(action)) {
                // A hint without the extra counts as false, which resets to the 15 s step.
                boolean requestNow = intent.getBooleanExtra(EXTRA_ZZ_POLL_NOW, false);
                poller.handleRescheduleRequested(requestNow);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                poller.handleNetworkChanged();
            }
        }

        private static void setEnabled(Context context, boolean enabled) {
            ComponentName name = new ComponentName(context, PollingReceiver.class);
            boolean set = PackageUtils.setComponentEnabled(context, name, enabled);
            if (DBG && set) {
                Log.d(TAG, "Polling receiver " + (enabled ? "enabled" : "disabled"));
            }
        }

        private static boolean isEnabled(Context context) {
            ComponentName name = new ComponentName(context, PollingReceiver.class);
            return PackageUtils.isComponentEnabled(context, name);
        }
    }
}
