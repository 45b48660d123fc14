/*
 * Turns a horizontal SeekBar on its side by swapping width and height in the measure and size
 * callbacks and rotating the canvas before the base class draws. It also maps touch Y positions to
 * progress itself. setProgress re-runs the size callback so the base class lays out the track and
 * thumb for the new value.
 */
package com.elvotro.nfc.customerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar drawn and dragged vertically: progress 0 at the bottom, max (9) at the top.
 */
public class MyVerticalSeekBar extends AppCompatSeekBar {

    private static final int MAX_PROGRESS = 9;

    public MyVerticalSeekBar(Context context) {
        super(context);
        setMax(MAX_PROGRESS);
    }

    public MyVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(MAX_PROGRESS);
    }

    public MyVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMax(MAX_PROGRESS);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with the specs swapped, then swapping the result back, makes the base class
        // size a horizontal bar whose length is this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class is handed the swapped size, so its track runs along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and shifting by the height puts the start of the bar at the
        // bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // keep the thumb in step with the rotated geometry
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes no touches.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Y grows downward, so the top gives max. Example: with a height of 900 and a
                // touch at y 300, 9 - (int)(9*300/900) = 9 - 3 = 6. Math.max avoids dividing by a
                // zero height before layout.
                int progress = getMax() - (int) (getMax() * event.getY() / Math.max(getHeight(), 1));
                // Clamps touches dragged past either end into 0..max.
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                invalidate();
                break;
        }
        // Returning true keeps the following move and up events coming to this view.
        return true;
    }
}
