package com.elvotro.nfc.customerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar drawn and dragged vertically: progress 0 at the bottom, max (9) at the top.
 */
public class MyVerticalSeekBar extends AppCompatSeekBar {

    private static final int MAX_PROGRESS = 9;

    private OnSeekBarChangeListener changeListener;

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
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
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
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event.getY());
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void trackTouch(float y) {
        // after the -90 rotation the track runs from paddingLeft (bottom) to paddingRight (top)
        int max = getMax();
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        int progress;
        if (available <= 0) {
            progress = max - (int) (max * y / Math.max(getHeight(), 1));
        } else {
            progress = Math.round(max * (getHeight() - getPaddingLeft() - y) / available);
        }
        progress = Math.max(0, Math.min(max, progress));
        if (progress == getProgress()) {
            return;
        }
        // set without the framework callback, then report it ourselves as a user change
        super.setOnSeekBarChangeListener(null);
        setProgress(progress);
        super.setOnSeekBarChangeListener(changeListener);
        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, true);
        }
        invalidate();
    }
}
