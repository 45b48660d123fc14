// Stand-in replacement for the external library class com.jaywei.PureVerticalSeekBar (not served by any registry).
package com.jaywei;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import news.jaywei.com.pureverticalseekbar.R;

/**
 * A vertical bar with a circular thumb; progress 0 at the bottom, 9 at the top.
 */
public class PureVerticalSeekBar extends View {

    public interface OnSlideChangeListener {
        void OnSlideChangeListener(View view, float progress);

        void onSlideStopTouch(View view, float progress);
    }

    private static final int MAX_PROGRESS = 9;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleRadius;
    private boolean dragable;
    private Drawable imageBackground;
    private int progress;
    private OnSlideChangeListener listener;

    public PureVerticalSeekBar(Context context) {
        this(context, null);
    }

    public PureVerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PureVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar, defStyle, 0);
        int circleColor = a.getColor(R.styleable.VerticalSeekBar_circle_color, 0xFFFF9800);
        circleRadius = a.getDimension(R.styleable.VerticalSeekBar_circle_radius, 10 * density);
        dragable = a.getBoolean(R.styleable.VerticalSeekBar_dragable, true);
        imageBackground = a.getDrawable(R.styleable.VerticalSeekBar_image_background);
        int verticalColor = a.getColor(R.styleable.VerticalSeekBar_vertical_color, Color.LTGRAY);
        a.recycle();
        circlePaint.setColor(circleColor);
        linePaint.setColor(verticalColor);
        linePaint.setStrokeWidth(Math.max(2 * density, circleRadius / 3));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSlideChangeListener(OnSlideChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = (int) (2 * circleRadius) + getPaddingLeft() + getPaddingRight();
        int h = (int) (200 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float trackTop() {
        return getPaddingTop() + circleRadius;
    }

    private float trackBottom() {
        return getHeight() - getPaddingBottom() - circleRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float top = trackTop();
        float bottom = trackBottom();
        if (imageBackground != null) {
            imageBackground.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            imageBackground.draw(canvas);
        } else {
            canvas.drawLine(cx, top, cx, bottom, linePaint);
        }
        float cy = bottom - (bottom - top) * progress / MAX_PROGRESS;
        canvas.drawCircle(cx, cy, circleRadius, circlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragable || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                float span = trackBottom() - trackTop();
                float ratio = span > 0 ? (trackBottom() - event.getY()) / span : 0;
                setProgress(Math.round(ratio * MAX_PROGRESS));
                if (listener != null) {
                    listener.OnSlideChangeListener(this, progress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onSlideStopTouch(this, progress);
                }
                break;
        }
        return true;
    }
}
