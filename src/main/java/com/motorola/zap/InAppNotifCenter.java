package com.motorola.zap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import java.util.Vector;

/**
 * This Class implements a basic notification  mechanism that can be used to post non-blocking UI based events
 * within different components in the application that needs to be communicated to
 * different active components as well as large number of inactive components.
 * It gives ability to clients to register/deregister for events
 *
 */
public class InAppNotifCenter {
    /**
     * Verbose logging here is controlled by BlastConstants.IS_DEBUGGABLE.
     */
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;
    private static final String TAG = "InAppNotifCenter";

    /**
     * Lazily created shared instance. It is only assigned inside the synchronized
     * getInAppNotifCenter().
     */
    private static InAppNotifCenter sInAppNotificationCenter = null;

    /**
     * Vector makes each add, remove and elementAt call synchronized on its own. The loops over it
     * are not atomic as a whole.
     */
    private final Vector<ICallbacks> mCallbackList = new Vector<ICallbacks>();
    /**
     * Bound to the main looper, so every posted event reaches distributeEvent on the main thread.
     * It arrives there in the order it was sent from any one thread.
     */
    private final Handler mEventDispatcher = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            distributeEvent(msg);
        }
    };
    /**
     * Ongoing transfers keyed by notification id. SparseArray keeps keys sorted ascending, which
     * getLatestProgressEvent relies on.
     */
    private final SparseArray<ProgressEvent> mProgressEventList = new SparseArray<ProgressEvent>();

    /* different types of InApp Zap events
     */
    public static final int EVENT_ZAP_SEND_START = 0;
    public static final int EVENT_ZAP_RECEIVE_START = 1;
    public static final int EVENT_ZAP_SEND_END = 2;
    public static final int EVENT_ZAP_RECEIVE_END = 3;
    public static final int EVENT_ZAP_SEND_CANCELED = 4;
    public static final int EVENT_ZAP_RECEIVE_CANCELED = 5;
    public static final int EVENT_ZAP_SEND_CANCEL = 6;
    public static final int EVENT_ZAP_RECEIVE_CANCEL = 7;
    public static final int EVENT_ZAP_PROGRESS = 8;
    public static final int EVENT_ZAP_CANCEL_ALL = 9;
    public static final int EVENT_ZZ_BEGIN = 10;
    public static final int EVENT_ZZ_END = 11;

    /**
     * Snapshot of one ongoing send or receive, built from the extras of a *_START event.
     */
    public static class ProgressEvent {
        public String mMimeType = null;
        public int mNotifId = -1;
        public long mTimeStamp = -1L;
        public boolean mIsSendEvent = false;

        ProgressEvent(int id, String mimeType, boolean isSent, long timestamp) {
            mNotifId = id;
            mMimeType = mimeType;
            mTimeStamp = timestamp;
            mIsSendEvent = isSent;
        }
    }

    // Callback interface that client classes will implement to handle the broadcast
    // event for which it registered
    public interface ICallbacks {
        void eventChanged();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized InAppNotifCenter getInAppNotifCenter() {
        if (sInAppNotificationCenter == null) {
            sInAppNotificationCenter = new InAppNotifCenter();
        }
        return sInAppNotificationCenter;
    }

    /**
     * Adds a callback only if no equal one is registered yet. A duplicate registration is a no-op
     * and gets no refresh call.
     */
    public void registerForEvents(ICallbacks callbackObject) {
        // register for call backs
        try {
            int i = 0;
            for (; i < mCallbackList.size(); i++) {
                if (mCallbackList.elementAt(i).equals(callbackObject)) {
                    break;
                }
            }
            if (i == mCallbackList.size()) {
                // The refresh runs synchronously on the caller's thread, not through the
                // main-thread dispatcher.
                mCallbackList.add(callbackObject);
                // send a refresh event as an initial response
                callbackObject.eventChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes entries equal to the given callback. Passing one that was never registered changes
     * nothing.
     */
    public void deregisterForEvents(ICallbacks callbackObject) {
        // de-register for call backs
        try {
            for (int i = 0; i < mCallbackList.size(); i++) {
                if (mCallbackList.elementAt(i).equals(callbackObject)) {
                    mCallbackList.removeElementAt(i);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Post an event using the event dispatcher so that the the event is
     * received by the active instance of the client of the specific event
     */
    public void postEvent(int event) {
        Message eventMsg = new Message();

        eventMsg.what = event;
        eventMsg.obj = null;

        // Returns at once. The event is handled later on the main thread.
        mEventDispatcher.sendMessage(eventMsg);
    }

    /**
     * Post an event using the event dispatcher so that the the event is
     * received by the active instance of the client of the specific event
     */
    public void postEvent(int event, Bundle data) {

        Message eventMsg = new Message();

        eventMsg.what = event;
        // The bundle travels as Message.obj and is cast back to Bundle in distributeEvent.
        eventMsg.obj = data;

        mEventDispatcher.sendMessage(eventMsg);
    }

    /**
     * Hands a dispatched message on to eventReceived on the main thread.
     */
    private void distributeEvent(Message msg) {
        Bundle data = (Bundle) msg.obj;
        eventReceived(msg.what, data);
    }

    /**
     * Returns null when nothing is in progress. Synchronized with eventReceived, so it never sees
     * a half-applied update.
     */
    public synchronized ProgressEvent getLatestProgressEvent() {
        ProgressEvent event = null;
        if (mProgressEventList.size() > 0) {
            event = mProgressEventList.valueAt(mProgressEventList.size() - 1); // highest id, the newest
            if (DBG) {
                Log.i(TAG, "getLatestProgressEvent Id=" + event.mNotifId);
            }
        } else {
            if (DBG) {
                Log.i(TAG, "No onGoing ProgressEvents");
            }
        }
        return event;
    }

    // Tracks ongoing progress events and notifies all registered callbacks
    private synchronized void eventReceived(int event, Bundle data) {
        // Only the start, end and canceled events change the tracked set. Every event, including
        // unknown codes, still triggers eventChanged on all callbacks below.
        switch (event) {
            case EVENT_ZAP_SEND_START:
                if (null == data) {
                    // Nothing to track without data.
                } else {
                    String mimeType = data.getString("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE");
                    int id = data.getInt("com.motorola.gs.EXTRA_NOTIFICATION_ID");
                    long timestamp = data.getLong("com.motorola.gs.EXTRA_REPORT_TIMESTAMP");
                    InAppNotifCenter.ProgressEvent progEvent = new InAppNotifCenter.ProgressEvent(id, mimeType, true,
                            timestamp);

                    if (DBG) {
                        Log.i("InAppNotifCenter", "Got send Zap id =" + id);
                    }
                    // A second start with the same notification id replaces the earlier entry
                    // rather than adding one.
                    mProgressEventList.put(id, progEvent);
                }
                break;

            case EVENT_ZAP_RECEIVE_START:
                if (null == data) {
                    // Nothing to track without data.
                } else {
                    String mimeType = data.getString("com.motorola.gs.EXTRA_MEDIA_MIME_TYPE");
                    int id = data.getInt("com.motorola.gs.EXTRA_NOTIFICATION_ID");
                    long timestamp = data.getLong("com.motorola.gs.EXTRA_REPORT_TIMESTAMP");
                    InAppNotifCenter.ProgressEvent progEvent = new InAppNotifCenter.ProgressEvent(id, mimeType, false,
                            timestamp);

                    if (DBG) {
                        Log.i("InAppNotifCenter", "Got Receive Zap id =" + id);
                    }
                    mProgressEventList.put(id, progEvent);
                }
                break;

            case EVENT_ZAP_SEND_END:
            case EVENT_ZAP_RECEIVE_END:
            case EVENT_ZAP_SEND_CANCELED:
            case EVENT_ZAP_RECEIVE_CANCELED:
                if (null == data) {
                    // Nothing to track without data.
                } else {
                    int id = data.getInt("com.motorola.gs.EXTRA_NOTIFICATION_ID");
                    if (DBG) {
                        Log.i("InAppNotifCenter", "Got cancel Zap event id =" + id);
                    }
                    // Deleting an id that is not tracked is a no-op, so a repeated end or cancel
                    // is harmless.
                    mProgressEventList.delete(id);
                }
                break;

            case EVENT_ZAP_PROGRESS:
            case EVENT_ZAP_CANCEL_ALL:
                break;
            case EVENT_ZZ_BEGIN:
            case EVENT_ZZ_END:
                break;
            default:
                break;
        }

        // Callbacks run on the main thread while this object's lock is held.
        for (ICallbacks callback : mCallbackList) {
            callback.eventChanged();
        }

    }
}
