/*
 * Keeps one process-wide registry of BlastTransaction objects keyed by uid, plus four listener
 * sets that are notified of transfer progress, locked-content availability and wrong PINs, zap
 * events, and Zz participant counts. Every method is synchronized on the single instance, and
 * listeners are called on the caller's thread while that lock is held. The one exception is the
 * locked-content expiry, which runs later on the main looper.
 */
package com.motorola.zap;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ZapTracker {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ZapTracker sInstance;
    /**
     * Keyed by trans.uid, so putting a transaction whose uid is already stored replaces the
     * earlier one.
     */
    private final Map<Long, BlastTransaction> mTransactionMap = new HashMap<Long, BlastTransaction>();
    /**
     * Hash sets, so registering the same listener twice keeps one entry, and the order of
     * notification is unspecified.
     */
    private final Set<ProgressListener> mProgressListeners = new HashSet<ProgressListener>();
    private final Set<LockedContentListener> mLockedContentListeners = new HashSet<LockedContentListener>();
    private final Set<ZapListener> mZapListeners = new HashSet<ZapListener>();
    private final Set<ZzListener> mZzListeners = new HashSet<ZzListener>();
    private boolean mLockedContentAvailable;
    /**
     * Bound to the main looper, so the expiry runs on the main thread whichever thread set the
     * flag.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mExpireRunnable = new Runnable() {
        @Override
        public void run() {
            setLockedContentAvailable(false);
        }
    };

    /**
     * Synchronized on the class, so two threads racing on first use still get the same instance.
     */
    public static synchronized ZapTracker getInstance() {
        if (sInstance == null) {
            sInstance = new ZapTracker();
        }

        return sInstance;
    }

    private ZapTracker() {
    }

    public synchronized void put(BlastTransaction trans) {
        mTransactionMap.put(trans.uid, trans);
    }

    public synchronized BlastTransaction get(long uid) {
        return mTransactionMap.get(uid);
    }

    /**
     * Looks up by uid only, so it returns whatever transaction is stored under that uid, or null
     * if there is none.
     */
    public synchronized BlastTransaction remove(BlastTransaction trans) {
        return mTransactionMap.remove(trans.uid);
    }

    public synchronized void addListener(ProgressListener listener) {
        mProgressListeners.add(listener);
    }

    public synchronized boolean removeListener(ProgressListener listener) {
        return mProgressListeners.remove(listener);
    }

    public synchronized void addListener(LockedContentListener listener) {
        mLockedContentListeners.add(listener);
    }

    public synchronized boolean removeListener(LockedContentListener listener) {
        return mLockedContentListeners.remove(listener);
    }

    public synchronized void addListener(ZapListener listener) {
        mZapListeners.add(listener);
    }

    public synchronized boolean removeListener(ZapListener listener) {
        return mZapListeners.remove(listener);
    }

    public synchronized void addListener(ZzListener listener) {
        mZzListeners.add(listener);
    }

    public synchronized boolean removeListener(ZzListener listener) {
        return mZzListeners.remove(listener);
    }

    public synchronized void onProgressUpdate(BlastTransaction trans) {
        for (ProgressListener p : mProgressListeners) {
            p.onProgress(trans);
        }
    }

    public synchronized void setLockedContentAvailable(boolean available) {
        mLockedContentAvailable = available;

        for (LockedContentListener l : mLockedContentListeners) {
            l.onLockedContent(mLockedContentAvailable);
        }

        // Each true call cancels the pending expiry and schedules a new one, so the flag clears
        // two minutes after the latest true. For example, true at 0 and again at 1 minute clears
        // it at 3 minutes. Listeners are told before this, even when the value has not changed.
        if (mLockedContentAvailable) {
            mHandler.removeCallbacks(mExpireRunnable);
            mHandler.postDelayed(mExpireRunnable, TimeUnit.MINUTES.toMillis(2));
        } else {
            mHandler.removeCallbacks(mExpireRunnable);
        }
    }

    public synchronized void onWrongPin() {
        for (LockedContentListener l : mLockedContentListeners) {
            l.onWrongPin();
        }
    }

    public synchronized boolean getLockedContenAvailable() {
        return mLockedContentAvailable;
    }

    public synchronized void onZapEvent(String event) {
        for (ZapListener l : mZapListeners) {
            l.onZapEvent(event);
        }
    }

    public synchronized void onZzParticipantCountChange(int count) {
        for (ZzListener l : mZzListeners) {
            l.onZzParticipantCountChange(count);
        }
    }

    public interface ProgressListener {
        void onProgress(BlastTransaction transaction);
    }

    public interface LockedContentListener {
        void onLockedContent(boolean isLockedContentAvailable);
        void onWrongPin();
    }

    public interface ZapListener {
        void onZapEvent(String event);
    }

    public interface ZzListener {
        void onZzParticipantCountChange(int participantStackSize);
    }
}
