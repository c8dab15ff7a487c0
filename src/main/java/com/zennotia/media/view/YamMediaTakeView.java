/*
 * Draws a shutter button and turns taps into photo or video events for a listener. In type 2, each
 * tap flips a recording flag, then tells the listener whether recording starts or stops. Type 1
 * only reports a photo. Drawing follows the type and the flag, so every change to them calls
 * invalidate.
 */
package com.zennotia.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shutter. Take type 1 takes a photo on a tap; type 2 starts a video on the first tap and stops it
 * on the next. A white disc is the photo shutter, a red disc the video one, a red square a recording.
 */
public class YamMediaTakeView extends View implements View.OnClickListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTakeListener mListener = null;
    private int mTakeType = 1;
    private boolean mIsRecording = false;

    public YamMediaTakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnTakeListener(OnTakeListener listener) {
        mListener = listener;
    }

    public void setTakeType(int takeType) {
        mTakeType = takeType;
        // Changing the type clears the flag, so the next video tap always reports a start.
        mIsRecording = false;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (mTakeType == 2) {
            mIsRecording = !mIsRecording;
            invalidate();
            if (mListener != null) {
                mListener.onTakeVideo(mIsRecording);
            }
        } else if (mListener != null) {
            mListener.onTakePhoto();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The disc fills the shorter side. The recording square reaches half the radius each way
        // from the centre, so its side equals the radius.
        float radius = Math.min(cx, cy);
        mPaint.setColor(mTakeType == 2 ? Color.RED : Color.WHITE);
        if (mIsRecording) {
            canvas.drawRect(cx - radius / 2, cy - radius / 2, cx + radius / 2, cy + radius / 2, mPaint);
        } else {
            canvas.drawCircle(cx, cy, radius, mPaint);
        }
    }

    public interface OnTakeListener {
        void onTakeVideo(boolean isStart);

        void onTakePhoto();
    }
}
