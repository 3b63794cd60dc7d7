/*
 * Drives the drag-down hint circles and the swipe tutorial hints while a zap gesture runs on a
 * list of cards. The gesture callbacks track the vertical gesture point in window coordinates and
 * grow the circles downward from the start point, or hide them when the drag goes up. Outcomes are
 * saved as swipe success and failure flags in S. A main-looper handler runs a pending hide and an
 * inactivity timer. When the timer fires, these flags choose between sliding in the tutorial view
 * and showing tutorial text on the visible cards.
 */
package com.motorola.zap.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.database.Cursor;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.motorola.zap.BlastConstants;
import com.motorola.zap.ConcentricCircles;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapGestureTouchListener;
import com.motorola.zap.ZapTracker;
import com.motorola.zap.zz.ZzHandler;

public class DragZapAnimator implements ZapGestureTouchListener.AnimationCallback {

    private static final String TAG = "DragZapAnimator";
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;


    /**
     * Circle view that follows a downward drag; it is hidden again whenever a gesture completes or
     * is cancelled.
     */
    private ConcentricCircles mConcentricCircles = null;

    /**
     * Vertical window coordinate where the current gesture began, set in animateOnZapGestureStart
     * and used as the top of the drag-down circles.
     */
    private float mStartY = -1;
    private View mTutorialView = null;
    private int mTutorialVisibilityStatus = View.GONE;
    private ListView mListView = null;

    /**
     * Set while the tutorial view slides out, so a second HIDE_CIRCLE does not start an
     * overlapping slide before the first one's end listener runs.
     */
    boolean mHideAnimInProgress = false;
    /**
     * True from gesture start until complete or cancel; SHOW_CIRCLE shows nothing while it is set.
     */
    boolean isAnimating = false;

    private static final int SHOW_CIRCLE = 0;
    private static final int HIDE_CIRCLE = 1;
    float mScale = 1.0f;

    /**
     * Both messages read the swipe flags fresh from S on each delivery, so they act on the state
     * at the time the timer fires, not when it was scheduled.
     */
    Handler mTutorialHanlder = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            boolean isSwipeDownTutorialShown = S.SWIPE_DOWN_TUTORIAL_SHOWN.read();
            boolean lastSwipeDownSuccess = S.LAST_SWIPE_DOWN_SUCCESS.read();
            boolean lastSwipeUpSuccess = S.LAST_SWIPE_UP_SUCCESS.read();
            boolean lastSwipeDownFailed = S.LAST_SWIPE_DOWN_EVENT_FAILED.read();

            switch (msg.what) {
                case SHOW_CIRCLE: {
                    // Hints appear only with no locked content, the swipe-down tutorial flag set,
                    // no active zone and no gesture in progress.
                    if (ZapTracker.getInstance().getLockedContenAvailable() == false && isSwipeDownTutorialShown == true &&
                            ZzHandler.getInstance().isZoneActive() == false && isAnimating == false) {
                        //check for animation already going on in list view
                        //make sure to show only when one of them is not successful
                        if ((!lastSwipeDownSuccess || !lastSwipeUpSuccess)) {
                            // Child index i maps to adapter position firstPostion + i, so this
                            // walks every visible row; a row still showing progress or a timer
                            // drops this SHOW_CIRCLE entirely.
                            if (mListView != null) {
                                int firstPostion = mListView.getFirstVisiblePosition();
                                int endPostion = mListView.getLastVisiblePosition();
                                for (int i = 0;i <= (endPostion - firstPostion);i ++) {
                                    View view = mListView.getChildAt(i);
                                    if (view != null) {
                                        View progress = view.findViewById(R.id.progress);
                                        if (progress != null &&
                                                progress.getVisibility() == View.VISIBLE) {
                                            return;
                                        }
                                        View timer = view.findViewById(R.id.timer);
                                        if (timer != null &&
                                                timer.getVisibility() == View.VISIBLE) {
                                            return;
                                        }
                                    }
                                }
                            }
                            // After a failed swipe down the tutorial view slides in from a scaled
                            // -150 to -25; with scale 2 it starts at -300 and moves to -50 over
                            // one second.
                            if (lastSwipeDownFailed) {
                                mTutorialView.setVisibility(View.VISIBLE);
                                mTutorialView.setY(mScale * -150);
                                mTutorialView.animate().translationY(-25 * mScale).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                            } else {
                                setTutorialTextOnCards(View.VISIBLE);
                            }
                        }
                    }
                } break;
                case HIDE_CIRCLE:
                    // Hide runs only when the tutorial flag is set, and only for the hints whose
                    // swipe has not yet succeeded.
                    if (mHideAnimInProgress == false && isSwipeDownTutorialShown == true) {
                        if (!lastSwipeUpSuccess) {
                            setTutorialTextOnCards(View.INVISIBLE);
                        }
                        if (!lastSwipeDownSuccess) {
                            mHideAnimInProgress = true;
                            mTutorialView.animate().translationY(mScale * -150).setDuration(500).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Visibility changes and the in-progress flag clears only once
                                    // the 500 ms slide has finished.
                                    mTutorialView.setVisibility(View.INVISIBLE);
                                    mHideAnimInProgress = false;
                                }
                            });
                        }
                    }
                    break;
                default: break;
            }
        }
    };

    /**
     * The circles start invisible; they stay hidden until a downward move calls setDragDownYPoint.
     */
    DragZapAnimator(
        ConcentricCircles cc, 
        ConcentricCircles staticCircle,
        View tutorialView,
        ListView listView, float scale) {
        mConcentricCircles = cc;
        mConcentricCircles.setVisibility(View.INVISIBLE);
        mTutorialView = tutorialView;
        mListView = listView;
        mScale = scale;
    }

    /**
     * Removing with a null token drops every pending SHOW_CIRCLE and HIDE_CIRCLE, so no scheduled
     * hint reappears after this call.
     */
    public void cleanUpAllHandlerMessages() {
        mTutorialView.setVisibility(View.INVISIBLE);
        setTutorialTextOnCards(View.INVISIBLE);
        mTutorialHanlder.removeCallbacksAndMessages(null);
    }

    /**
     * Hiding applies to every visible card that has the tutorial text. Showing skips rows whose
     * cursor is null or closed, and rows whose top is above the list edge because they are partly
     * scrolled off.
     */
    private void setTutorialTextOnCards(int visiblilty) {
        //set all cards which are visible in list view
        if (mListView != null) {
            int firstPostion = mListView.getFirstVisiblePosition();
            int endPostion = mListView.getLastVisiblePosition();
            for (int i = 0;i <= (endPostion - firstPostion);i ++) {
                View view = mListView.getChildAt(i);
                if (view != null) {
                    View tv = view.findViewById(R.id.swipe_up_tutorial);
                    if (tv != null) {
                        if (visiblilty == View.VISIBLE) {
                            Cursor c = (Cursor) mListView.getAdapter().getItem(firstPostion + i);
                            if (c == null || c.isClosed()) {
                                continue;
                            }
                            int top = view.getTop();
                            if (top < 0) {
                                continue;
                            }
                        }
                        tv.setVisibility(visiblilty);
                    }
                }
            }
        }
    }

    /**
     * Default inactivity delay of five seconds.
     */
    public void resetInActivityTimer(){
        resetInActivityTimer(5000);
    }

    /**
     * Reschedules both messages so only one of each is pending: the hide runs about 10 ms later,
     * and the show runs after the given delay unless another reset comes first.
     */
    public void resetInActivityTimer(long time){
        mTutorialHanlder.removeMessages(HIDE_CIRCLE); //we dont want to wait for hide circle to finish
        mTutorialHanlder.sendEmptyMessageDelayed(HIDE_CIRCLE, 10);

        mTutorialHanlder.removeMessages(SHOW_CIRCLE); //reset inactivity timer
        mTutorialHanlder.sendEmptyMessageDelayed(SHOW_CIRCLE, time);
    }

    private void hideDragIcons() {
        mConcentricCircles.setVisibility(View.GONE);
    }

    /**
     * Puts the circles back at the top with one circle width visible; callers hide or reset them
     * right after.
     */
    private void moveIntoDragDownMode() {
        mConcentricCircles.setVisibility(View.VISIBLE);
        mConcentricCircles.setY(0);
        mConcentricCircles.setVisibleHeight(mConcentricCircles.getCircleWidth());
        mConcentricCircles.setDirection(false);
        mConcentricCircles.invalidate();
    }

    /**
     * Places the circles one circle width above y and reveals height pixels of them, so the
     * drawing grows downward as the drag lengthens.
     */
    private void setDragDownYPoint(float y, int height) {
        mConcentricCircles.setVisibility(View.VISIBLE);
        mConcentricCircles.setY(y - mConcentricCircles.getCircleWidth());
        mConcentricCircles.setVisibleHeight(height);
        mConcentricCircles.setDirection(false);
        mConcentricCircles.invalidate();
    }

    @Override
    public void animateOnZapGestureInit(View v, View cardGestureListenerView, PointF circleCenter) {
        return;
    }

    @Override
    public void animateOnZapGestureStart(View v, View cardGestureListenerView, PointF midPoint, PointF circleCenter) {
        isAnimating = true;
        float pointOnScreen = 0;
        if (v != null) {
            int[] location = new int[2];
            v.getLocationInWindow(location);
            pointOnScreen = location[1];
        }
        // Takes the point halfway between the two y values: with midPoint.y 100 and circleCenter.y
        // 300 this is 100 + 100 = 200, then v's window offset is added.
        float Y = midPoint.y<circleCenter.y?midPoint.y:circleCenter.y;
        Y = Y + Math.abs(midPoint.y - circleCenter.y)/2;
        Y = Y + pointOnScreen;
        mStartY = Y;
        if(DBG) Log.d(TAG, "animateOnZapGestureStart,  mStartY -" + mStartY);
        onGestureStart();
    }

    boolean mIsAnimatingUp = true;

    @Override
    public void animateOnZapGestureMove(View v, View cardGestureListenerView, boolean isAnimatingUp, PointF midPoint, PointF circleCenter) {
        // Saved so a later cancel knows whether the last move went downward.
        mIsAnimatingUp = isAnimatingUp;
        float pointOnScreen = 0;
        if (v != null) {
            int[] location = new int[2];
            v.getLocationInWindow(location);
            pointOnScreen = location[1];
        }
        float Y = midPoint.y<circleCenter.y?midPoint.y:circleCenter.y;
        Y = Y + Math.abs(midPoint.y - circleCenter.y)/2;
        if(DBG) Log.d(TAG, "animateOnZapGestureMove, Y : " + Y);

        Y = Y + pointOnScreen;

        // A move above the start point, or one flagged as upward, clears the swipe-up success and
        // swipe-down failure flags and hides the circles. Otherwise the circles cover the drag
        // distance: start 200 and Y 260 give a visible height of 60.
        if (((mStartY - Y) > 0) || isAnimatingUp) {
            S.LAST_SWIPE_UP_SUCCESS.write(false);
            S.LAST_SWIPE_DOWN_EVENT_FAILED.write(false);
            hideDragIcons();
        } else {
            setDragDownYPoint(mStartY, (int)Math.abs(mStartY - Y));
        }
    }

    @Override
    public void animateOnZapGestureComplete(
        View v, 
        View cardGestureListenerView, 
        final boolean isAnimatingUp, 
        float velocity,
        final ZapGestureTouchListener.OnAnimationEndListener animationEndCallback) {

        if(DBG) Log.i(TAG, "DragZapAnimator::animateOnZapGestureComplete");
        // Resets the circles to their top position, then hides them at once.
        moveIntoDragDownMode();
        hideDragIcons();

        if (animationEndCallback != null) {
            // Only a downward completion runs the end callback and records a swipe-down success;
            // an upward one records nothing here.
            if (!isAnimatingUp) {
                if(DBG) Log.e(TAG, "DragZapAnimator just completed my animation");
                animationEndCallback.onAnimationEnd();
                S.LAST_SWIPE_DOWN_SUCCESS.write(true);
                S.LAST_SWIPE_DOWN_EVENT_FAILED.write(false);
            }
        }
        // Reset to the upward default so the next gesture's cancel does not record a failure
        // unless a downward move happens first.
        mIsAnimatingUp = true;
        onGestureComplete(true);
    }

    @Override
    public void animateOnZapGestureCancel(View v, View cardGestureListenerView) {
        moveIntoDragDownMode();
        onGestureComplete(false);
        // A cancel after a downward move counts as a failed swipe down, which later makes
        // SHOW_CIRCLE slide the tutorial view in.
        if (!mIsAnimatingUp) {
            S.LAST_SWIPE_DOWN_SUCCESS.write(false);
            S.LAST_SWIPE_DOWN_EVENT_FAILED.write(true);
        }
        mIsAnimatingUp = true;
    }

    private void onGestureStart() {
        // Clearing pending messages first keeps a hint from appearing mid-gesture; the visibility
        // read next is the value a cancelled gesture restores.
        cleanUpAllHandlerMessages();
        if (mTutorialView != null) {
            mTutorialVisibilityStatus = mTutorialView.getVisibility();
            mTutorialView.setVisibility(View.GONE);
        }
    }

    private void onGestureComplete(boolean isComplete) {
        isAnimating = false;
        mConcentricCircles.setVisibility(View.GONE);
        if (isComplete) {
            // A completed gesture waits 15 seconds before hints may return; a cancel reschedules
            // after only 50 ms.
            resetInActivityTimer(15000);
        } else {
            resetInActivityTimer(50); //exit immediatly to remove animation
        }
        if (mTutorialView != null && !isComplete) {
            mTutorialView.setVisibility(mTutorialVisibilityStatus);
        }
    }
}
