package com.motorola.zap;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for touch events and determines if a zap gesture is being formed from
 * user input
 * Returns true when touch events are handled, usually that means its participating in a zap
 * Returns false when touch events are not handled and are passed up view hierarchy
 */
public class ZapGestureTouchListener implements View.OnTouchListener {

    private static final String TAG = ZapGestureTouchListener.class.getSimpleName();

    // Below constants are used for zap gesture detection.
    // Distances are in pixels, velocities in pixels per second.
    private static final float MIN_LONG_DISTANCE = 300; // Minimum distance fingers need to travel for a slow zap
    private static final float MIN_SHORT_DISTANCE = 180; // Minimum distance fingers need to travel for a fast zap
    private static final float MIN_DISTANCE_PER_POINTER = 100; // Minimum distance each finger has to move to
    // count as a zap
    private static final float SHORT_DISTANCE_MIN_VELOCITY = 1000f; // Min velocity needed to vertical zap a
    // short distance
    private static final float LONG_DISTANCE_MIN_VELOCITY = 300f; // Min velocity needed to vertical zap over
    // a
    // long distance
    private static final double SWIPE_ANGLE_LIMIT_RADIANS =
            Math.toRadians(15); // Max allowed angle to interpret a zap gesture
    /**
     * Scaled for the device by ViewConfiguration, unlike the fixed pixel thresholds above, so it
     * differs between screens.
     */
    private final int mSlop; // Pixels user must move before triggering follow

    private AbsListView mListView; // Reference to list view

    // Tracking gesture
    private PointF mDownPoint1; // Location where user first touch the screen
    private PointF mDownPoint2; // Location where user starts zap gesture
    private boolean mSwiping; // Ensure two fingers are moving in similar manner
    Direction mDirection; // The direction the fingers are moving
    private boolean mIsValidZap; // To detect if zap gesture starts and ends
    private int mDownPositionId1; // The ID of the source of the first touchDown
    private int mDownPositionId2; // The ID of the source of the second touchDown
    /**
     * Set to -1 by resetZapGestureDetection and set again only when the second finger lands on the
     * item the first finger hit.
     */
    private int mDownPosition; // List position of the zapped list item
    private VelocityTracker mVelocityTracker; // Track velocity incase of zap

    // Registered UI elements to receive events
    private final List<ZapGestureListener> mZapGestureListenerList = new ArrayList<ZapGestureListener>();
    private final List<AnimationCallback> mAnimationCallbackList; // Supply animation callback
    private View mZapListItem; // Reference to the ListView item that was zapped
    private View mZapView; // Reference to the zap view
    private boolean mPaused; // Denotes whether current ZapGestureTouchListener is paused
    /**
     * Recorded on every onTouch call, including while paused; read back through getPointerCount.
     */
    private int mPointerCount = 0; // Stores the pointer count

    private int mScreenWidth = 0; // Denotes the width of mobile screen

    enum Direction {
        NONE, UP, DOWN
    }

    /**
     * Interface to receive callbacks when a user initiates a vertical or
     * horizontal zap
     */
    public interface ZapGestureListener {

        // User initiated a zap from left to right or right to left
        public void onHorizontalZap(boolean leftToRight);

        // User zapped from bottom to top (zapOut) or top to bottom (zapIn)
        public void onVerticalZap(boolean goingUp, View card, int position);
    }

    public interface AnimationCallback {

        // Called when the gesture is initialized (onTouch of the first pointer)
        public void animateOnZapGestureInit(View zappedView, View zapListItem, PointF point1);

        // Called when the second finger is added, and the gesture is started.
        public void animateOnZapGestureStart(View zappedView, View zapListItem, PointF point1, PointF point2);

        // Called on movement of finger
        // The full-screen cardView is moving out or in the direction indicated,
        // by a distance indicated by the y values of the points.
        public void animateOnZapGestureMove(View zappedView, View zapListItem, boolean goingUp, PointF point1,
                PointF point2);

        // velocity is used to speed up flight if flick happens.
        public void animateOnZapGestureComplete(View zappedView, View zapListItem, boolean goingUp, float velocity,
                OnAnimationEndListener animateEndCallback);

        public void animateOnZapGestureCancel(View zappedView, View zapListItem);
    }

    /**
     * The result (card animation) is sent in to the animate* method and applied
     * when the animation is complete
     */
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Constructor
     *
     * Reads the touch slop and screen width used for zap detection
     *
     * @param context Context used to read view configuration and display metrics
     */
    public ZapGestureTouchListener(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // Read once here; a later rotation or size change does not update the half-width
        // horizontal zap threshold.
        mScreenWidth = d.widthPixels;
        mAnimationCallbackList = new ArrayList<AnimationCallback>();
    }

    /**
     * @param listView list view whose items can be zapped; it is told to cancel its own
     *                 touch handling while a zap is in progress
     */
    public void setListView(AbsListView listView) {
        mListView = listView;
    }

    /**
     * Can accept multiple listeners, all of which are notified
     */
    public void registerZapGestureListener(ZapGestureListener listener) {
        mZapGestureListenerList.add(listener);
    }

    /**
     * Unregisters a zap gesture listener from receiving future events
     */
    public void unregisterZapGestureListener(ZapGestureListener listener) {
        mZapGestureListenerList.remove(listener);
    }

    /**
     * Registers an animation callback to receive screen sliding animation calls
     */
    public void registerAnimationCallback(AnimationCallback callback) {
        mAnimationCallbackList.add(callback);
    }

    /**
     * Unregisters an animation callback whose methods supply screen sliding
     * animation functionality
     */
    public void unregisterAnimationCallback(AnimationCallback callback) {
        mAnimationCallbackList.remove(callback);
    }

    /**
     * Enables or pauses zap gesture detection
     */
    public void setEnabled(boolean enabled) {
        // Pausing only stops gestures starting and moves being tracked; up and cancel events are
        // still handled, so a gesture in progress still finishes or cancels.
        mPaused = !enabled;
    }

    /**
     * Starts the zap gesture detection when the first finger is placed.
     */
    private boolean initZapGestureDetection(MotionEvent event) {
        // The pointer id is stored so later events can find this finger by id, because pointer
        // indexes shift as fingers go down and up.
        int index = MotionEventCompat.getActionIndex(event);
        mDownPositionId1 = MotionEventCompat.getPointerId(event, index);
        mDownPoint1 = new PointF(event.getX(index), event.getY(index));
        mDirection = Direction.NONE;

        if (BlastConstants.IS_DEBUGGABLE) {
            Log.d(TAG, "initZapGestureDetection - point1(" + mDownPoint1.x + "," + mDownPoint1.y + ")");
        }

        if (mListView != null) {
            // Find the correct child for this touch event
            Rect rect = new Rect();
            int childCount = mListView.getChildCount();
            int[] listViewCoordinates = new int[2];

            // Adjust raw coordinate to position in list coordinate
            int x = (int) mDownPoint1.x - listViewCoordinates[0];
            int y = (int) mDownPoint1.y - listViewCoordinates[1];

            // Search all the list view children and remember the one that was hit
            mZapListItem = null;
            // Only the first child whose hit rect contains the point is kept; mZapListItem stays
            // null when the touch lands between or outside children.
            for (int i = 0; i < childCount; i++) {
                View child = mListView.getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    mZapListItem = child;
                    break;
                }
            }
        }

        // Notify animation callbacks that a gesture may be starting
        animateOnZapGestureInit(mZapView, mZapListItem, mDownPoint1);

        // Always false, so onTouch never consumes ACTION_DOWN through this path.
        return false;
    }

    /**
     * Starts the zap gesture tracking when the second finger is placed.
     */
    private boolean startZapGestureTracking(MotionEvent event) {
        // Becomes true whenever a first finger was recorded, even when the second finger misses
        // the item and tracking is reset below, so onTouch still consumes that pointer-down.
        boolean gestureStarted = false;
        // Ignore second tap if first tap is uninitialized
        if (mDownPoint1 != null) {

            // Initialize second tap for tracking
            int index = MotionEventCompat.getActionIndex(event);
            mDownPositionId2 = MotionEventCompat.getPointerId(event, index);
            mDownPoint2 = new PointF(event.getX(index), event.getY(index));
            mIsValidZap = true;

            // Obtained only once a second finger lands; finishZapGestureTracking uses a missing
            // tracker to tell a one-finger gesture apart.
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);

            if (BlastConstants.IS_DEBUGGABLE) {
                Log.d(TAG, "startZapGestureTracking - point1(" + mDownPoint1.x + "," + mDownPoint1.y + "), point2("
                        + mDownPoint2.x + "," + mDownPoint2.y + ")");
            }

            boolean doAnimate = true;
            // Abort zap if second finger is not on the target list item
            if (mListView != null && mZapListItem != null) {
                // Both fingers must start on the same list item; with no list view or no item
                // under the first finger, tracking goes on without a list position.
                Rect rect = new Rect();
                int[] listViewCoordinates = new int[2];

                // Adjust raw coordinate to position in list coordinate
                int x = (int) mDownPoint2.x - listViewCoordinates[0];
                int y = (int) mDownPoint2.y - listViewCoordinates[1];

                // Try and find the pos associated with the zapped item
                mZapListItem.getHitRect(rect);
                if (rect.contains(x, y)) {
                    // Surround the following with try and catch for a potential null pointer
                    // and log the state of the listview at the time of the exception.
                    try {
                        // This position is what onVerticalZap later reports for the zapped item.
                        mDownPosition = mListView.getPositionForView(mZapListItem);
                    } catch (NullPointerException e) {
                        Log.w(TAG,
                                "A race condition with parent for mZapListItem becoming null, hence ignore the touch");
                        doAnimate = false;
                        // Dump out the state of the listview

                        int childCount = mListView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = mListView.getChildAt(i);
                            // Check whether the card we're working on is still here
                            if (child == mZapListItem) {
                                Log.w(TAG, "Card location = " + childCount);
                            }
                        }
                        // The tracker and points are released here, but gestureStarted below is
                        // still set to true.
                        resetZapGestureDetection();
                    }
                    if (BlastConstants.IS_DEBUGGABLE) {
                        Log.d(TAG, "startZapGestureTracking - list pos=" + mDownPosition);
                    }
                } else {
                    doAnimate = false;
                    // The second finger is outside the first finger's item, so the whole gesture
                    // is dropped.
                    resetZapGestureDetection();
                }
            }

            if (doAnimate) {
                // Notify animation callbacks that the gesture has started
                animateOnZapGestureStart(mZapView, mZapListItem, new PointF(mDownPoint1.x, mDownPoint1.y), new PointF(
                        mDownPoint2.x, mDownPoint2.y));
            }
            gestureStarted = true;
        }
        return gestureStarted;
    }

    /**
     * Processes the two-finger zap move. Will return true if an intent to zap is
     * detected, so that others can intercept the scroll
     */
    private boolean processZapGestureTracking(MotionEvent event) {

        boolean requiresListInterception = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }

        // Only exactly two fingers are tracked; moves with any other count feed the velocity
        // tracker and nothing else.
        if (event.getPointerCount() == 2 && mDownPoint1 != null && mDownPoint2 != null) {

            // Track the first finger to find the change in each axis in both X/Y
            int p1Index = event.findPointerIndex(mDownPositionId1);
            // Deltas are start minus current, and screen y grows downward, so a positive deltaY
            // means the finger moved up.
            float deltaX1 = mDownPoint1.x - event.getX(p1Index);
            float deltaY1 = mDownPoint1.y - event.getY(p1Index);

            // Track the second finger to find the change in each axis in both X/Y
            int p2Index = event.findPointerIndex(mDownPositionId2);
            float deltaX2 = mDownPoint2.x - event.getX(p2Index);
            float deltaY2 = mDownPoint2.y - event.getY(p2Index);

            // If distance in either axis is too small, don't report zap. Depending on
            // usage scenario, may be best to not enforce
            boolean travelledEnoughY1 = Math.abs(deltaY1) > mSlop && Math.abs(deltaY1) > Math.abs(deltaX1);
            // A finger qualifies only past the touch slop and when it has moved more vertically
            // than horizontally; both fingers must qualify on the same event.
            boolean travelledEnoughY2 = Math.abs(deltaY2) > mSlop && Math.abs(deltaY2) > Math.abs(deltaX2);
            if (travelledEnoughY1 && travelledEnoughY2) {
                mSwiping = true;

                // Set overall primary direction for the two fingers for the zap so we can
                // ensure both fingers are heading generally in the same direction
                if (mDirection == Direction.NONE) {
                    // The direction is fixed by the first qualifying move and never changed later;
                    // if the fingers disagree on that move it stays NONE and is tried again on the
                    // next one.
                    if (deltaY1 > 0 && deltaY2 > 0) { // Both are moving up
                        mDirection = Direction.UP;
                    } else if (deltaY1 < 0 && deltaY2 < 0) { // Both are moving down
                        mDirection = Direction.DOWN;
                    }
                }
                // Abort right away if the direction is not along primary zap direction
                else if (mDirection == Direction.UP && (deltaY1 < 0 || deltaY2 < 0)) {
                    // A reversal marks the zap invalid, but tracking and move animations go on;
                    // the release then only cancels.
                    mIsValidZap = false;
                } else if (mDirection == Direction.DOWN && (deltaY1 > 0 || deltaY2 > 0)) {
                    mIsValidZap = false;
                }

                // Since we got a good vertical swipe with 2 fingers, and we're going to
                // start doing a zap of some sort, we need to tell the list view
                // to ignore the current touch event stream. Since zap is happening,
                // we don't actually care about scroll/click type events from the list view
                if (null != mListView) {
                    requiresListInterception = true;

                    // don't allow the parent(s) to intercept - we want to keep getting our onTouch
                    // calls
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Long version of mListView.dispatchTouchEvent(MotionEvent.ACTION_CANCEL)
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // The list view gets a cancel copy so it drops any scroll or click already
                    // under way; the copy comes from the MotionEvent pool and is recycled right
                    // after.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
            }

            // Make sure both fingers are moving to continue on
            if (mSwiping) {
                if (BlastConstants.IS_DEBUGGABLE) {
                    Log.d(TAG, "processZapGestureTracking - point1(" + event.getX(p1Index) + ","
                            + event.getY(p1Index) + "), point2(" + event.getX(p2Index) + "," + event.getY(p2Index) + ")");
                }

                // Once mSwiping is set it stays true until reset, so later moves keep being
                // intercepted even if they no longer qualify; move animations wait until a
                // direction is fixed.
                if (mDirection != Direction.NONE) {
                    boolean goingUp = mDirection == Direction.UP;
                    animateOnZapGestureMove(mZapView, mZapListItem, goingUp, new PointF(event.getX(p1Index), event.getY(p1Index)), new PointF(
                            event.getX(p2Index), event.getY(p2Index)));
                }
                requiresListInterception = true;
            }
        }

        return requiresListInterception;
    }

    /**
     * Handle a single finger's up event. Will only process a zap if mIsValidZap
     * was flagged true by second pointer actually entering the screen
     */
    private boolean finishZapGestureTracking(MotionEvent event) {
        boolean eventCaptured = false;

        // Calculate differences on first finger when released
        if (mDownPoint1 != null) {
            // Collect X,Y for first finger up
            int eventIndex = event.findPointerIndex(mDownPositionId1);
            float upX1 = event.getX(eventIndex);
            float upY1 = event.getY(eventIndex);

            // Determine how far first finger would go on each axis
            float deltaX1 = Math.abs(mDownPoint1.x - upX1);
            float deltaY1 = Math.abs(mDownPoint1.y - upY1);

            // Start of zap. Need to check if zap was a success and how successful
            if (mIsValidZap && mVelocityTracker != null) {

                mVelocityTracker.addMovement(event); // Add final movement to tracker
                // A unit of 1000 ms gives pixels per second, the unit of the velocity constants.
                mVelocityTracker.computeCurrentVelocity(1000);
                // Calculate differences on the second finger when released
                eventIndex = event.findPointerIndex(mDownPositionId2);
                float upX2 = event.getX(eventIndex);
                float upY2 = event.getY(eventIndex);
                // Determine how far second finger would go on each axis
                float deltaX2 = Math.abs(mDownPoint2.x - upX2);
                float deltaY2 = Math.abs(mDownPoint2.y - upY2);

                // Angle of each finger's path away from the vertical
                double deltaAngle1 = Math.abs(Math.atan2(deltaX1, deltaY1));
                // atan2(x, y) measures each path from the vertical: 50 px sideways over 300 px
                // vertically is about 9.5 degrees, inside the 15 degree limit.
                double deltaAngle2 = Math.abs(Math.atan2(deltaX2, deltaY2));

                // Applied to check if minimum zap has been reached
                float totalVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                // Average vertical travel of the two fingers, e.g. 200 and 220 px give 210 px.
                float totalDeltaY = (deltaY1 + deltaY2) / 2;
                boolean isZap = false;
                boolean zapOut = false;

                if (BlastConstants.IS_DEBUGGABLE) {
                    Log.d(TAG, "finishZapGestureTracking - " + "deltaX1=" + deltaX1 + " deltaY1=" + deltaY1
                            + " deltaX2=" + deltaX2 + " deltaY2=" + deltaY2 + " deltaAngle1="
                            + Math.toDegrees(deltaAngle1) + " deltaAngle2=" + Math.toDegrees(deltaAngle2)
                            + " velocityY=" + totalVelocityY);
                }
                // Each finger must also pass 100 px on its own, so one long stroke cannot carry a
                // short one through the average.
                boolean verticalMove = deltaY1 > MIN_DISTANCE_PER_POINTER && deltaY2 > MIN_DISTANCE_PER_POINTER;
                boolean angleCleared = deltaAngle1 <= SWIPE_ANGLE_LIMIT_RADIANS
                        && deltaAngle2 <= SWIPE_ANGLE_LIMIT_RADIANS;
                // At an average of 210 px only the short rule applies and needs over 1000 px/s; at
                // 320 px the long rule accepts anything over 300 px/s.
                boolean shortDistanceCleared = (totalDeltaY > MIN_SHORT_DISTANCE)
                        && (totalVelocityY > SHORT_DISTANCE_MIN_VELOCITY);
                boolean longDistanceCleared = (totalDeltaY > MIN_LONG_DISTANCE)
                        && (totalVelocityY > LONG_DISTANCE_MIN_VELOCITY);

                // Check for the range of angle and velocity in each finger to determine flick
                // of fingers was strong enough to be classified as a zap
                if (verticalMove && angleCleared && (shortDistanceCleared || longDistanceCleared)) {
                    isZap = true;

                    // NONE means the fingers never agreed on a direction during moves; then
                    // negative y velocity, movement up the screen, decides zap out.
                    if (mDirection == Direction.NONE) {
                        if (mVelocityTracker.getYVelocity() < 0) {
                            zapOut = true;
                        } else {
                            zapOut = false;
                        }
                    } else if (mDirection == Direction.UP) {
                        zapOut = true;
                    } else {
                        zapOut = false;
                    }
                }

                // If the conditions are met for zap, inform cards and remove
                if (isZap) {
                    if (BlastConstants.IS_DEBUGGABLE) {
                        Log.d(TAG, "Zap gesture complete");
                    }

                    // Copied into finals because resetZapGestureDetection below clears mZapView
                    // and mDownPosition before the animation end can run.
                    final int downPosition = mDownPosition;
                    final boolean isUp = zapOut;
                    final View zappedView = mZapView;
                    // Wait for animation to finish (if any) before notifying listeners
                    animateOnZapGestureComplete(mZapView, mZapListItem, zapOut, totalVelocityY,
                            new OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    notifyOnVerticalZap(isUp, zappedView, downPosition);
                                }
                            });
                } else {
                    // Tell cards we need to come back onto screen
                    animateCancelZapGestureTracking(mZapView, mZapListItem);
                }
                eventCaptured = true;
            } else if (!mIsValidZap && mVelocityTracker != null) {
                // Don't invoke the zap, just animate back to start
                animateCancelZapGestureTracking(mZapView, mZapListItem);
                eventCaptured = true;
            } else if (deltaX1 > deltaY1 && deltaX1 > mScreenWidth / 2) {
                // Reached only when no second finger went down: a mostly horizontal single-finger
                // travel longer than half the screen width, e.g. over 540 px on a 1080 px wide
                // screen.
                eventCaptured = true;

                // True when the finger ended to the right of where it started.
                notifyOnHorizontalZap(mDownPoint1.x < upX1);
            }

            // Reset on the first finger lifted, so the other finger's later up finds mDownPoint1
            // null and returns false.
            resetZapGestureDetection();
        }

        return eventCaptured;
    }

    private void notifyOnHorizontalZap(boolean isLeftToRight) {
        if (BlastConstants.IS_DEBUGGABLE) {
            Log.d(TAG, "notifyOnHorizontalZap - isLeftToRight: " + isLeftToRight);
        }
        // Tell cards a zap has occurred
        for (ZapGestureListener listener : mZapGestureListenerList) {
            listener.onHorizontalZap(isLeftToRight);
        }
    }

    private void notifyOnVerticalZap(boolean isUp, View zappedView, int downPosition) {
        if (BlastConstants.IS_DEBUGGABLE) {
            Log.d(TAG, "notifyOnVerticalZap - isUp: " + isUp);
        }
        // Tell cards a zap has occurred
        for (ZapGestureListener listener : mZapGestureListenerList) {
            listener.onVerticalZap(isUp, zappedView, downPosition);
        }
    }

    /**
     * Helper method for animation callbacks
     */
    private void animateOnZapGestureInit(View zappedView, View zapListItem, PointF point1) {
        for (AnimationCallback callback : mAnimationCallbackList) {
            callback.animateOnZapGestureInit(zappedView, zapListItem, point1);
        }
    }

    /**
     * Helper method for animation callbacks
     */
    private void animateOnZapGestureStart(View zappedView, View zapListItem, PointF point1, PointF point2) {
        for (AnimationCallback callback : mAnimationCallbackList) {
            callback.animateOnZapGestureStart(zappedView, zapListItem, point1, point2);
        }
    }

    /**
     * Helper method for animation callbacks
     */
    private void animateOnZapGestureMove(View zappedView, View zapListItem, boolean goingUp, PointF point1,
            PointF point2) {
        for (AnimationCallback callback : mAnimationCallbackList) {
            callback.animateOnZapGestureMove(zappedView, zapListItem, goingUp, point1, point2);
        }
    }

    /**
     * Helper method for animation callbacks
     */
    private void animateOnZapGestureComplete(View zappedView, View zapListItem, boolean goingUp, float velocity,
            OnAnimationEndListener animateEndCallback) {
        for (AnimationCallback callback : mAnimationCallbackList) {
            // Every callback gets the same end listener, so the vertical zap is reported once for
            // each callback that calls it.
            callback.animateOnZapGestureComplete(zappedView, zapListItem, goingUp, velocity, animateEndCallback);
        }

        // If there are no active callbacks, just return to the caller
        if (mAnimationCallbackList.size() == 0 && animateEndCallback != null) {
            // With no callbacks registered nothing else would call the end listener, so the zap is
            // reported at once.
            animateEndCallback.onAnimationEnd();
        }
    }

    /**
     * Helper method for animation callbacks
     */
    private void animateCancelZapGestureTracking(View zappedView, View zapListItem) {
        for (AnimationCallback callback : mAnimationCallbackList) {
            callback.animateOnZapGestureCancel(zappedView, zapListItem);
        }
    }

    /**
     * Resets tracking components
     */
    private void resetZapGestureDetection() {
        if (BlastConstants.IS_DEBUGGABLE) {
            Log.d(TAG, "resetZapGestureDetection");
        }
        // Cleared, recycled, then nulled so a recycled tracker is never reused; a fresh one is
        // obtained when a second finger lands.
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // mZapListItem and the pointer ids are not cleared here.
        mDownPoint1 = null;
        mDownPoint2 = null;
        mZapView = null;
        mDownPosition = -1;
        mSwiping = false;
        mIsValidZap = false;
        mDirection = Direction.NONE;
    }

    /**
     * Attach this ZapGestureTouchListener to any views which needs to support
     * zap_in and zap_out capabilities
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mPointerCount = event.getPointerCount();
        boolean requiresListInterception = false;
        // Taken from every event and passed to the animation callbacks as the zapped view.
        mZapView = v;

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                // First point down
                if (!mPaused && initZapGestureDetection(event)) {
                    v.onTouchEvent(event);
                    return true;
                }
                break;
            }
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                if (!mPaused) {
                    if (event.getPointerCount() == 2 && startZapGestureTracking(event)) {
                        v.onTouchEvent(event);
                        return true;
                    } else if (event.getPointerCount() > 3) {
                        // A third finger leaves tracking as it is; only a fourth or later cancels
                        // the animation and drops the gesture.
                        animateCancelZapGestureTracking(mZapView, mZapListItem);
                        resetZapGestureDetection();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Handled even while paused, so an interrupted gesture is always unwound.
                animateCancelZapGestureTracking(mZapView, mZapListItem);
                resetZapGestureDetection();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!mPaused) {
                    // Only moves can set the returned flag; true tells the caller the event stream
                    // belongs to the zap.
                    requiresListInterception = processZapGestureTracking(event);
                    if (requiresListInterception) {
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEventCompat.ACTION_POINTER_UP: {
                // Up events are processed even while paused, so a gesture begun before pausing
                // still ends.
                return finishZapGestureTracking(event);
            }
        }

        // When actions ACTION_POINTER_DOWN and ACTION_MOVE are false we do not use the
        // event
        // so we pass it along in case the gestures should be on an isolated view
        return requiresListInterception;
    }

    public int getPointerCount() {
        return mPointerCount;
    }
}
