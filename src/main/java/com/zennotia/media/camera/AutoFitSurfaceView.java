/*
 * Sizes a camera preview to a set width-to-height ratio rather than to the space its parent
 * offers. Until both ratio parts are nonzero it measures like a plain SurfaceView. Each setter
 * requests a new layout, so the next measure uses the new value.
 */
package com.zennotia.media.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A preview that keeps the ratio given to setAspectRatio. Scale type 1 (photo) fits that ratio inside
 * the view; 2 (video) fills the view, cropping what overflows.
 */
public class AutoFitSurfaceView extends SurfaceView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    private int mScaleType = 1;

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    public void setScaleType(int scaleType) {
        mScaleType = scaleType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            return;
        }
        // Fitting keeps the side that is too short for the ratio; filling keeps the one too long.
        boolean widthLimits = width * mRatioHeight < height * mRatioWidth;
        // Example with ratio 720:1280 in a 1080x2000 space: 1080*1280 is less than 2000*720, so
        // the width limits. Type 2 then measures 1125x2000 and overflows the sides, while type 1
        // measures 1080x1920 and fits.
        if (widthLimits == (mScaleType == 2)) {
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        } else {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        }
    }
}
