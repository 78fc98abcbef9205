/*
 * Draws a gauge as two blurred stroked arcs: a wider background arc covering 230 degrees from 155
 * degrees, and a foreground arc whose sweep is the displayed value's share of 200. setSpeed stores
 * a target, and calcSpeed moves the displayed value two units toward it and requests a redraw.
 * Because onDraw calls calcSpeed after each draw, the arc steps frame by frame until the displayed
 * value equals the target. The foreground turns red while the displayed value is above the
 * threshold.
 */
package com.talrora.activity.stb.fragment;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bradalia.R;

public class ArcsView extends View {
    private Paint mArcPaint;
    private Paint mArcBGPaint;
    /**
     * Recomputed on every draw from mIncSpeedValue, so the initial 80 is never drawn.
     */
    private float mSweep = 80;
    private int mSpeedMax = 200;
    /**
     * Equal to mSpeedMax, so red shows only for values above 200, whose sweep then passes the
     * background arc's end.
     */
    private int mThreshold = 200;
    private float mCenterX;
    private float mCenterY;
    private RectF mOval;
    /**
     * The value currently drawn; mCurrentSpeedValue is the target it steps toward.
     */
    private int mIncSpeedValue = 0;
    private int mCurrentSpeedValue = 0;
    /**
     * Field initializers run after the View constructor, so getContext() is available here, and
     * init reads this width for both paints.
     */
    private float mSpeedArcWidth = getContext().getResources().getDimension(R.dimen.s18);
    private final float SPEED_VALUE_INC =2.0f;

    private Canvas canvasGloble=null;
    public ArcsView(Context context) {
        super(context);
        init(context);
    }

    public ArcsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArcsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mSpeedArcWidth);
        mArcPaint.setColor(0xff81CCD6);
        BlurMaskFilter mBlur = new BlurMaskFilter(getContext().getResources().getDimension(R.dimen.s18), BlurMaskFilter.Blur.INNER);
        mArcPaint.setMaskFilter(mBlur);

        mArcBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcBGPaint.setStyle(Paint.Style.STROKE);
        mArcBGPaint.setStrokeWidth(mSpeedArcWidth + getContext().getResources().getDimension(R.dimen.s8));
        mArcBGPaint.setColor(0xff00B0F0);
        BlurMaskFilter mBGBlur = new BlurMaskFilter(getContext().getResources().getDimension(R.dimen.s8), BlurMaskFilter.Blur.INNER);
        mArcBGPaint.setMaskFilter(mBGBlur);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        mCenterX = w * 0.5f;
        mCenterY = h - mSpeedArcWidth;
        mOval = new RectF(mCenterX - mCenterY , mSpeedArcWidth , mCenterX + mCenterY , mCenterY * 2);

        float ovalEnd=getContext().getResources().getDimension(R.dimen.s400);
        float ovalStart=getContext().getResources().getDimension(R.dimen.s25);


        // Only this fixed square from resource dimensions is used for drawing, whatever the view
        // size.
        mOval = new RectF(ovalStart , ovalStart , ovalEnd , ovalEnd);


    }

    @Override
    protected void onDraw(Canvas canvas) {
    	canvasGloble=canvas;
        drawSpeed(canvas);
        calcSpeed();
    }

    private void drawSpeed(Canvas canvas) {
        canvas.drawArc(mOval , 155, 230, false, mArcBGPaint);
        // The cast makes this float division. For example, a displayed value of 100 gives
        // 100/200*230 = 115 degrees, and 200 fills the full 230.
        mSweep = (float) mIncSpeedValue / mSpeedMax * 230;

        if (mIncSpeedValue > mThreshold) {
            mArcPaint.setColor(0xffff0000);
        } else {
            mArcPaint.setColor(0xff81CCD6);
        }
        canvas.drawArc(mOval , 155, mSweep, false, mArcPaint);
    }

    // 每次重绘时让显示值向目标值逼近一步，直到相等
    private void calcSpeed() {
        if (mIncSpeedValue < mCurrentSpeedValue) {
            // Compound assignment narrows the float step back to int. For example, stepping from 0
            // toward 5 gives 2, 4, then 5 after the clamp.
            mIncSpeedValue += SPEED_VALUE_INC;
            if (mIncSpeedValue > mCurrentSpeedValue)
                mIncSpeedValue = mCurrentSpeedValue;
            invalidate();
        } else if (mIncSpeedValue > mCurrentSpeedValue) {
            mIncSpeedValue -= SPEED_VALUE_INC;
            if (mIncSpeedValue < mCurrentSpeedValue)
                mIncSpeedValue = mCurrentSpeedValue;
            invalidate();
        }
    }

    public void setSpeed(int speed) {
        mCurrentSpeedValue = speed;
        refreshDrawableState();
        // Takes the first step at once, and its invalidate starts the draw-and-step cycle through
        // onDraw.
        calcSpeed();
    }
}
