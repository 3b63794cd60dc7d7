/*
 * Tracks ongoing sends and receives, a zap-zone flag and a pending "sent" timer in one lazily
 * created instance. It broadcasts "com.motorola.blast.BLAST_STATE_CHANGED_ACTION" when a change
 * alters the state derived from them. Each public mutator reads getBlastState first, changes its
 * fields, then calls updateBlastState, which broadcasts only if the state differs. All instance
 * methods synchronize on the instance, and the timer runs on the main looper.
 */
package com.motorola.zap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Helper class to notify the app about Blast state changes. For example, when sending state ends
 * a "com.motorola.blast.BLAST_STATE_CHANGED_ACTION" intent is sent with the new state in the
 * "blast_state" extra
 */
public class TransferState {

    private static final String TAG = "BLAST-STATE";

    private static TransferState sTransferState;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int mSendingCount;
    private int mReceivingCount;
    /**
     * Non-null while the post-send timer is pending; outside a zap zone with no transfers, that
     * alone makes the state "sent" (2).
     */
    private Runnable mSentTimeoutHandler;
    private boolean mIsZz;

    public synchronized static TransferState getInstance() {
        if (sTransferState == null) {
            sTransferState = new TransferState();
        }
        return sTransferState;
    }

    private TransferState() {
    }

    public synchronized void setZz(Context context, boolean isZz) {
        int state = getBlastState();
        // Cancels any pending sent timer without a broadcast, so only the single comparison
        // against the state captured before counts.
        removeSent(context, false);
        mIsZz = isZz;
        updateBlastState(context, state);
    }

    public synchronized void addSending(Context context) {
        int state = getBlastState();
        removeSent(context, false);
        mSendingCount++;
        updateBlastState(context, state);
    }

    public synchronized void removeSending(final Context context, long serverAvailabityTimeout) {

        int state = getBlastState();

        mSendingCount--;
        // The timer starts only when both counts reach zero and the timeout is non-zero. For
        // example, when the last send ends with a timeout of 3000, no receives and no zap zone,
        // the state moves from 1 to 2 at once; after 3000 ms, removeSent clears it to 0 and
        // broadcasts.
        if (mSendingCount == 0
                && mReceivingCount == 0
                && serverAvailabityTimeout != 0) {
            mSentTimeoutHandler = new Runnable() {
                @Override
                public void run() {
                    removeSent(context);
                }
            };
            mHandler.postDelayed(mSentTimeoutHandler, serverAvailabityTimeout);
        }

        updateBlastState(context, state);
    }

    public synchronized void removeSent(Context context) {
        removeSent(context, true);
    }

    /**
     * With sendBroadcast false, the caller broadcasts afterwards itself, so cancelling the timer
     * sends no extra intent.
     */
    private synchronized void removeSent(Context context, boolean sendBroadcast) {

        int state = getBlastState();

        if (mSentTimeoutHandler != null) {
            mHandler.removeCallbacks(mSentTimeoutHandler);
            mSentTimeoutHandler = null;
        }

        if (sendBroadcast) {
            updateBlastState(context, state);
        }
    }

    public synchronized void addReceiving(Context context) {
        int state = getBlastState();
        removeSent(context, false);
        mReceivingCount++;
        updateBlastState(context, state);
    }

    public synchronized void removeReceiving(Context context) {
        int state = getBlastState();
        mReceivingCount--;
        updateBlastState(context, state);
    }

    private synchronized void updateBlastState(Context context, int prevState) {
        // This runs after the fields have changed, so without full-feature support the mutators
        // throw with the new values already stored.
        if (!AppConfig.supportsFullFeature()) {
            throw new UnsupportedOperationException("Cirlces widget is only supported in the full version");
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "updateBlastState: "
                    + "sending: " + mSendingCount
                    + ", receiving: " + mReceivingCount
                    + ", sent: " + (mSentTimeoutHandler != null));
        }
        int state = getBlastState();
        if (state != prevState) {

            Intent intent = new Intent("com.motorola.blast.BLAST_STATE_CHANGED_ACTION");
            intent.putExtra("blast_state", state);
            context.sendBroadcast(intent);
        }
    }

    /**
     * The checks run in priority order: a zap zone (4) hides everything, then sending (1),
     * receiving (3) and sent (2), else idle (0). For example, one send and one receive at once
     * give 1.
     */
    public synchronized int getBlastState() {
        int state = 0; // idle
        if (mIsZz) {
            state = 4; // zap zone
        } else if (mSendingCount != 0) {
            state = 1; // sending
        } else if (mReceivingCount != 0) {
            state = 3; // receiving
        } else if (mSentTimeoutHandler != null) {
            state = 2; // sent
        }
        return state;
    }
}
