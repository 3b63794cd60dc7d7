/*
 * ViewPager that claims every touch for itself and adds a velocity-scaled fling that can jump
 * several pages at once. dispatchTouchEvent records where each gesture starts and decides whether
 * the enclosing ListView may intercept. It forwards mostly vertical single-finger moves, plus
 * every non-move or multi-finger event, to the ZapGestureTouchListener. onTouchEvent then handles
 * pinch, taps, fast flings and the VelocityTracker's lifecycle before falling back to normal
 * paging. Until setAnimators is called, the list and the gesture listener stay null and are
 * skipped.
 */
package com.motorola.zap.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.motorola.zap.BlastConstants;
import com.motorola.zap.ZapGestureTouchListener;

public class CustomViewPager extends ViewPager {

    private static final String TAG = CustomViewPager.class.getSimpleName();
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    /**
     * These stay at -1 until the first ACTION_DOWN, which dispatchTouchEvent records; the tap and
     * pull checks measure from them.
     */
    float mLastTouchX = -1;
    float mLastTouchY = -1;

    /**
     * These are raw pixel distances compared with MotionEvent coordinates, with no density
     * scaling.
     */
    static final int CLICK_SENSISTIVITY = 5;
    static final int Y_AXIS_MIN_DEVIATION = 5;
    static final int X_AXIS_MAX_DEVIATION = 10; // max distance moved due to finger

    ListView mListView = null;
    ZapGestureTouchListener mZapGestureTouchListener = null;
    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    private VelocityTracker mVelocityTracker;

    public CustomViewPager(Context context, AttributeSet attrs) {
       super(context, attrs);
        init();
    }

    public CustomViewPager(Context context) {
        super(context);
        init();
    }

    private void init(){
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // The minimum is a fixed 5000 pixels per second, while the maximum comes from
        // ViewConfiguration. Both are in the same units as computeCurrentVelocity(1000, ...).
        mMinimumFlingVelocity = 5000; //If the fling velocity is this much it should be a quick fling
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAnimators(ListView listview,
            ZapGestureTouchListener.AnimationCallback animators,
            ZapGestureTouchListener.ZapGestureListener gestureDetector) {
        mListView = listview;
        // The new listener is both registered as this view's OnTouchListener and called directly
        // from dispatchTouchEvent.
        mZapGestureTouchListener = new ViewGroupZapGestureTouchListener(getContext());
        mZapGestureTouchListener.registerAnimationCallback(animators);
        mZapGestureTouchListener.registerZapGestureListener(gestureDetector);
        setOnTouchListener(mZapGestureTouchListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true for every event keeps all touches with the pager instead of its child
        // views.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            final int action = MotionEventCompat.getActionMasked(event);
            //allow pinch
            if (event.getPointerCount() >= 2) {
                // With two or more fingers the list is told not to intercept, and the event is
                // consumed before any paging logic runs.
                if (mListView != null) {
                    mListView.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            // handle edge case for no cards
            final PagerAdapter adapter = getAdapter();
            // With no adapter or no pages the event is left unconsumed.
            if (adapter == null || adapter.getCount() == 0) {
                return false;
            }

            // ACTION_DOWN obtains a tracker or clears the old one, and ACTION_MOVE feeds it, so
            // the tracker exists only once a DOWN has been seen.
            if (action == MotionEvent.ACTION_DOWN) {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(event);
            }

            if (action == MotionEvent.ACTION_MOVE) {
                mVelocityTracker.addMovement(event);
            }

            if (action == MotionEvent.ACTION_UP) {
                if (mListView != null) {
                    mListView.requestDisallowInterceptTouchEvent(false);
                }

                // Movement under 5 px on both axes since DOWN counts as a tap: the tap is clicked
                // and consumed, skipping both the fling and the ViewPager paging.
                if (Math.abs(event.getX() - mLastTouchX) < CLICK_SENSISTIVITY &&
                    Math.abs(event.getY() - mLastTouchY) < CLICK_SENSISTIVITY) {
                    if (DBG) Log.i(TAG, "Invoke Perform click");
                    performClick();
                    return true;
                }

                // Only a horizontal velocity above mMinimumFlingVelocity takes the multi-page
                // jump; slower releases fall through to super.onTouchEvent.
                int index = 0;
                VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                int initialVelocity = (int) velocityTracker.getXVelocity();
                // If the velocity is greater than a crude value,
                // user want to invoke fling. If the user moved their finger
                // very fast, we treat it as a quick fling.

                if (Math.abs(initialVelocity) > mMinimumFlingVelocity) {
                    int totalCounts = getAdapter().getCount();
                    int currentIndex = getCurrentItem();
                    // Negative x velocity (finger moving left) pages forward. For example, with 20
                    // pages, current 5, maximum 8000 and velocity -6000: cardCount = 20-5-1-2 =
                    // 12, jumpCount = (int)(2 + 6000*12/8000) = 11, so index is 16.
                    if (initialVelocity < 0) {
                        int cardCount = totalCounts - currentIndex - 1; //get count
                        cardCount = cardCount - 2; //buffer on ends.
                        int jumpCount = (int)(2 + (Math.abs(initialVelocity) * cardCount * 1.0f / mMaximumFlingVelocity));

                        index = currentIndex + jumpCount;

                        if (DBG) {
                            Log.i(TAG,"currentItem =" +
                                    currentIndex + "/" +
                                    totalCounts +
                                    "CardToFling =" + jumpCount +
                                    " MaxVel =" + mMaximumFlingVelocity +
                                    "MinVel =" + mMinimumFlingVelocity +
                                    " currentVel =" + initialVelocity);
                        }
                        // The bound compares jumpCount, not index, with totalCounts; when
                        // jumpCount reaches totalCounts the last page is chosen.
                        if (jumpCount< totalCounts) {
                            setCurrentItem(index, true);
                        } else {
                            setCurrentItem(totalCounts - 1, true);
                        }

                    } else {
                        // Moving backward scales the current index by the velocity ratio. For
                        // example, current 10 at 4000 of 8000 gives (int)(10 - 5) = 5, and a fling
                        // at full maximum velocity lands on 0.
                        int jumpCount = (int)(currentIndex - (Math.abs(initialVelocity) * currentIndex * 1.0f  / mMaximumFlingVelocity));

                        if (DBG) {
                            Log.i(TAG,"currentItem =" +
                                    currentIndex + "/" +
                                    totalCounts +
                                    "CardToFling =" + jumpCount +
                                    " MaxVel =" + mMaximumFlingVelocity +
                                    "MinVel =" + mMinimumFlingVelocity +
                                    " currentVel =" + initialVelocity);
                        }

                        index = jumpCount;
                        if (index >= 0) {
                            setCurrentItem(index, true);
                        } else {
                            setCurrentItem(0, true);
                        }
                    }
                    // After a handled fling the tracker is released and the event consumed, so
                    // ViewPager's own settling is not run.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    return true;
                }
            }
            // On cancel the tracker is released; the next DOWN obtains a new one.
            if (action == MotionEvent.ACTION_CANCEL) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }

            // Moves, slow releases and other actions get ViewPager's normal drag and snap.
            return super.onTouchEvent(event);
        } catch (Exception e) {
        }
        // Any exception thrown above is swallowed and the event is reported as consumed.
        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        // The start point is saved here, before onTouchEvent runs, so the tap test on UP measures
        // from it.
        if (action == MotionEvent.ACTION_DOWN) {
            mLastTouchX = event.getX(); // get the initial touch X
            mLastTouchY = event.getY(); // get the initial touch Y
        }
        // A single-finger move counts as a pull when it drifts more than 5 px vertically and less
        // than 10 px horizontally. A pull lets the list intercept again and passes the event to
        // the gesture listener; any other move forbids interception.
        if (event.getPointerCount() <= 1 && action == MotionEvent.ACTION_MOVE) {
            //pull
            if (
                    Math.abs(event.getY() - mLastTouchY) > Y_AXIS_MIN_DEVIATION &&
                    Math.abs(event.getX() - mLastTouchX) < X_AXIS_MAX_DEVIATION
                    ) {
                if (mListView != null) {
                    mListView.requestDisallowInterceptTouchEvent(false);
                }
                if (mZapGestureTouchListener != null) {
                    mZapGestureTouchListener.onTouch(this, event);
                }
            } else {
                if (mListView != null) {
                    mListView.requestDisallowInterceptTouchEvent(true);
                }

            }
        } else {
            if (mZapGestureTouchListener != null) {
                mZapGestureTouchListener.onTouch(this, event);
            }
        }
        // Every event still reaches onTouchEvent, after any gesture-listener handling above.
        return onTouchEvent(event);
    }
}
