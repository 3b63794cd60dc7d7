package com.motorola.zap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    private TickerActionListener mTickerActionListener;
    private volatile boolean mIsTouching;
    private boolean mIsScrolling;
    private volatile long mLastScrollTime;
    private volatile int mLastScrollPosition;
    private Type mType;

    public interface TickerActionListener {
        public void onScrollStop(int xposition);
        public void onUserAction();
    }

    public enum Type {
        MAIN_IMAGE,
        TICKER
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mIsTouching = false;
        this.mIsScrolling = false;
        this.mLastScrollTime = 0;
        this.mLastScrollPosition = 0;
        this.mType = Type.MAIN_IMAGE;
        this.mTickerActionListener = null;
    }

    public void setScrollStopListener(TickerActionListener listener) {
        this.mTickerActionListener = listener;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    /**
     * Runs on its own thread and polls every 200 ms until the finger is up and no scroll event
     * arrived in the last 200 ms. The stop is reported 200–400 ms after the last movement, and
     * onScrollStop runs off the main thread.
     */
    private Runnable mScrollStopTask = new Runnable() {
        @Override
        public void run() {
            while (mIsTouching || System.currentTimeMillis() - mLastScrollTime < 200) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException consumed) {
                    // do nothing
                }
            }

            mIsScrolling = false;
            if (mTickerActionListener != null)
                mTickerActionListener.onScrollStop(mLastScrollPosition);
        }
    };

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        mLastScrollTime = System.currentTimeMillis();
        mLastScrollPosition = x;
        // Only one watcher thread runs at a time, and that thread clears the flag when it
        // finishes.
        if (!mIsScrolling) {
            mIsScrolling = true;
            new Thread(mScrollStopTask).start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
         // onUserAction fires on every down and move event, not once per gesture.
         if (event.getAction() == MotionEvent.ACTION_DOWN ||
                 event.getAction() == MotionEvent.ACTION_MOVE) {
            mIsTouching = true;
            if (mTickerActionListener != null) {
                mTickerActionListener.onUserAction();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP)
            mIsTouching = false;

         // A TICKER consumes every touch event. MAIN_IMAGE returns false even though the
         // superclass has already handled the event.
         return (mType == Type.TICKER) ? true : false;
    }
}
