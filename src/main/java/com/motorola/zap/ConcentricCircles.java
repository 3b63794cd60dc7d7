package com.motorola.zap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Draws two copies of a circle bitmap side by side, each over a slider drawable stretched to the
 * visible height mHeight.
 */
public class ConcentricCircles extends View {

    private static final int PADDING = 100;
    public static final int VIEW_MAX_HEIGHT = 290;

    private int mCircleRadius;

    private Paint mRectPaint = null;

    private Paint mCirPaint = null;

    /**
     * mCircleRadius is still 0 when fields are initialised, so this stays 0 until init sets it.
     */
    private int mHeight = mCircleRadius * 2;

    private int mCircleWidth = 0;

    private boolean mIsStaticSize = true;

    private boolean mIsFromGallery = false;

    Bitmap mCircleBm = null;

    Rect mSliderRect = null;
    NinePatchDrawable mSliderBitmap = null;

    int mCircle1XPosition = 0;

    int mCircle2XPosition = 0;

    private boolean mIsHeadTop = false; // This controls the direction of
                                        // slider.
    
    public ConcentricCircles(Context context) {
        super(context);
        init();
    }

    public ConcentricCircles(Context context, AttributeSet attrs){
        super(context,attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ConcentricCircles,
                0, 0);

        // If the attribute cannot be read, the view keeps the non-gallery default.
        try {
        	mIsFromGallery = a.getBoolean(R.styleable.ConcentricCircles_fromGallery, false);
        } catch (Exception e) {

        } finally {
            a.recycle();
        }
        
        init();
    }
    
    public ConcentricCircles(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public ConcentricCircles(Context context,boolean aIsStaticSize){
        super(context);
        this.mIsStaticSize = aIsStaticSize;
        init();
    }
    
    public boolean isFromGallery() {
		return mIsFromGallery;
	}

	public void setFromGallery(boolean aIsFromGallery) {
			mIsFromGallery = aIsFromGallery;
			init(); // the circle bitmap follows the mode
			invalidate();
			requestLayout();
	}
	
	/**
	 * Takes effect at the next measure pass.
	 */
	public void makeCirclesToStrech(boolean stretch){
	    this.mIsStaticSize = !(stretch);
	}

    /**
     * Each call decodes the bitmap again and resets mHeight to one full circle diameter. Switching
     * gallery mode therefore also resets the visible height.
     */
    private void init() {
        mRectPaint = new Paint();
        mRectPaint.setColor(0x88FFFFFF);
        mCirPaint = new Paint();
        mCirPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        if(isFromGallery()) {
        	mCircleBm = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_zap_circle_gallery);
        } else {
        	mCircleBm = BitmapFactory.decodeResource(getResources(),
        			R.drawable.ic_zap_circles);
        }
        mSliderBitmap = (NinePatchDrawable) getResources().getDrawable(R.drawable.ic_zap_slider);
        mSliderBitmap.setAlpha(0x88);
        mCircleRadius = mCircleBm.getWidth()/2;
        mSliderRect = new Rect();
        mCircleWidth = mCircleBm.getWidth();
        mHeight = mCircleRadius * 2;
    }

    public int getCircleWidth(){
    	return mCircleWidth;
    }

    @Override
    protected void onMeasure(int widthMeaureSpec,int heightMeasureSpec){
        super.onMeasure(widthMeaureSpec, heightMeasureSpec);
        final int h = getResources().getDisplayMetrics().heightPixels;
        final int w = getResources().getDisplayMetrics().widthPixels;
        float px = getResources().getDisplayMetrics().density;
        
        // Example: density 2, screen width 1080 and circle width 200 give a padding of 200 px.
        // firstPos is 1080 - 200 - 200 = 680, so circle 1 sits at 340 and circle 2 at 540. The
        // pair is centred with a 340 px gap on each side.
        float firstPos = PADDING * px;
        firstPos = w - firstPos - mCircleWidth;
        
        mCircle1XPosition = (int)(firstPos/2);
        mCircle2XPosition = (int)(mCircle1XPosition + (PADDING * px));
        
        // The measure specs passed in are ignored. Width is always the full screen, and height is
        // either one circle diameter or the full display height.
        if(mIsStaticSize){
            setMeasuredDimension(w, mCircleWidth);
        } else {
            setMeasuredDimension(w, h);
        }
    }
    
    public int getVisibleHeight(){
        return mHeight;
    }
    
    public void setVisibleHeight(int height){
        // Clamped to at least one circle diameter so the circle is never cut off; there is no
        // upper bound.
        if(height < getCircleWidth()){
            mHeight = getCircleWidth();
        } else {
            mHeight = height;
        }
    }
    
    @Override
    protected int getSuggestedMinimumWidth() {
        return  mCircleRadius*2;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return  mCircleRadius*2;
    }

    @Override
    public void onDraw(Canvas canvas){
        final float measuredHeight = getMeasuredHeight();
        // By default the slider grows down from the top and the circle sits at its lower end. For
        // example, mHeight 300 with radius 50 gives centerY 250 and the circle's top at 200. In
        // head-top mode the slider is anchored to the bottom and the circle sits at its upper end.
        float centerY = mHeight - mCircleRadius;
        if(mIsHeadTop){
            centerY = measuredHeight - mHeight + mCircleRadius;    
            mSliderRect.set(mCircle1XPosition, (int)measuredHeight-mHeight,
                    mCircle1XPosition+getCircleWidth(), (int)measuredHeight);
            mSliderBitmap.setBounds(mSliderRect);
            mSliderBitmap.draw(canvas);
            
            mSliderRect.set(mCircle2XPosition, (int)measuredHeight-mHeight,
                    mCircle2XPosition+getCircleWidth(), (int)measuredHeight);
            mSliderBitmap.setBounds(mSliderRect);
            mSliderBitmap.draw(canvas);
        } else {
            mSliderRect.set(mCircle1XPosition, 0,
                    mCircle1XPosition+getCircleWidth(), mHeight);
            mSliderBitmap.setBounds(mSliderRect);
            mSliderBitmap.draw(canvas);
            
            mSliderRect.set(mCircle2XPosition, 0,
                    mCircle2XPosition+getCircleWidth(), mHeight);
            mSliderBitmap.setBounds(mSliderRect);
            mSliderBitmap.draw(canvas);
        }
        
        canvas.drawBitmap(mCircleBm, mCircle1XPosition, centerY - mCircleRadius, mCirPaint);
        canvas.drawBitmap(mCircleBm, mCircle2XPosition, centerY - mCircleRadius, mCirPaint);
    }

    public void setDirection(boolean isTop){
        mIsHeadTop = isTop ;
    }

    public  Animation getCustomAnimation(int start,int end) {
            return  new DraggerViewAnimation(start,end);
    }
    
    /**
     * Interpolates mHeight from fromHeight to toHeight over 2 seconds.
     */
    public class DraggerViewAnimation extends Animation {
        int mFromHeight = 0;
        int mToHeight = 0;

        DraggerViewAnimation(int fromHeight,int toHeight){
            mFromHeight = fromHeight;
            mToHeight = toHeight;
            // This calls the enclosing view's setAnimation, so merely creating the animation
            // attaches it to this view.
            setAnimation(this);
            setDuration(2000);
            setRepeatMode(Animation.RESTART);
            setFillAfter(false);
            setFillBefore(true);
            setFillEnabled(false);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Example: from 100 to 300 at interpolatedTime 0.5 gives 200.
            mHeight = (int) (mFromHeight + ((mToHeight - mFromHeight) * interpolatedTime));
            requestLayout();
            // On the last frame the height snaps back to its start value, so the view returns to
            // where it began.
            if(interpolatedTime == 1.0f){
                mHeight = mFromHeight;
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
