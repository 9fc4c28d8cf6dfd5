/*
 * Keeps two values, mMin ≤ mMax, inside 18..99. toX and toValue convert between values and
 * horizontal pixels. onDraw paints the track, the selected span, the two thumbs and their labels.
 * onTouchEvent picks a thumb on touch down, moves it during the drag and reports each change to
 * the listener. The setters and the touch code both clamp, so the thumbs never cross, and every
 * change triggers a redraw.
 */
package com.privelia.android.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privelia.android.R;

/**
 * Picks an age range between 18 and 99 with two thumbs dragged by touch; each thumb shows its
 * value above it. A touch moves the thumb nearer to it.
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue);

        /** The drag has ended with these values. */
        void onScrollFinished(RangeSeekBar bar, int minValue, int maxValue);
    }

    private static final int ABSOLUTE_MIN = 18;
    private static final int ABSOLUTE_MAX = 99;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    /**
     * The radius is 12dp, for example 36 px at density 3. It also insets both ends of the track so
     * that whole thumbs fit.
     */
    private final float mThumbRadius;
    private final int mColor;
    private int mMin = ABSOLUTE_MIN;
    private int mMax = ABSOLUTE_MAX;
    private boolean mDraggingMin;
    private OnRangeSeekBarChangeListener mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mThumbRadius = 12 * mDensity;
        mPaint.setTextSize(14 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mColor = getResources().getColor(R.color.colorPrimary);
    }

    public void setSelectedMinValue(int value) {
        // The value is clamped between 18 and the current maximum: 10 becomes 18, and 50 becomes
        // 40 while the maximum is 40. When raising both values, set the maximum first.
        mMin = Math.max(ABSOLUTE_MIN, Math.min(value, mMax));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        // The value is clamped between the current minimum and 99. When lowering both values, set
        // the minimum first.
        mMax = Math.min(ABSOLUTE_MAX, Math.max(value, mMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    private float toX(int value) {
        // This is a linear map with one thumb radius of margin at each end. With width 300 and
        // radius 12, 18 maps to x 12 and 99 to x 288, and each of the 81 steps spans 276/81 ≈ 3.4
        // px.
        return mThumbRadius + (value - ABSOLUTE_MIN) * (getWidth() - 2 * mThumbRadius) / (ABSOLUTE_MAX - ABSOLUTE_MIN);
    }

    private int toValue(float x) {
        // This is the inverse of toX, rounded to the nearest value and clamped, so a touch past
        // either end gives 18 or 99. With width 300 and radius 12, x 150 gives 18 +
        // round(138·81/276) = 18 + round(40.5) = 59.
        int value = ABSOLUTE_MIN + Math.round((x - mThumbRadius) * (ABSOLUTE_MAX - ABSOLUTE_MIN) / (getWidth() - 2 * mThumbRadius));
        return Math.max(ABSOLUTE_MIN, Math.min(value, ABSOLUTE_MAX));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the thumb diameter, plus the label text size, plus an 8dp gap, plus
        // vertical padding. The width is whatever the parent offers.
        int height = (int) (2 * mThumbRadius + mPaint.getTextSize() + 8 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The thumbs sit on a line one radius above the bottom padding. Their labels are drawn 4dp
        // above the tops of the thumbs.
        float y = getHeight() - getPaddingBottom() - mThumbRadius;
        float minX = toX(mMin);
        float maxX = toX(mMax);
        mPaint.setStrokeWidth(4 * mDensity);
        mPaint.setColor(Color.LTGRAY);
        // The full grey track is drawn first, so the selected span and the thumbs in the primary
        // colour paint over it.
        canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
        mPaint.setColor(mColor);
        canvas.drawLine(minX, y, maxX, y, mPaint);
        canvas.drawCircle(minX, y, mThumbRadius, mPaint);
        canvas.drawCircle(maxX, y, mThumbRadius, mPaint);
        mPaint.setColor(Color.DKGRAY);
        float textY = y - mThumbRadius - 4 * mDensity;
        canvas.drawText(String.valueOf(mMin), minX, textY, mPaint);
        canvas.drawText(String.valueOf(mMax), maxX, textY, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb on the touched side of the midpoint moves, so equal thumbs can part.
                mDraggingMin = event.getX() < (toX(mMin) + toX(mMax)) / 2;
                // This stops scrolling parents from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Fall through: the thumb jumps to the touch.
            case MotionEvent.ACTION_MOVE:
                // The moving thumb is clamped to the other thumb's value, so the two can meet but
                // never cross.
                int value = mDraggingMin ? Math.min(toValue(event.getX()), mMax) : Math.max(toValue(event.getX()), mMin);
                // The listener fires only when the value actually changes, not on every move
                // event.
                if (value != (mDraggingMin ? mMin : mMax)) {
                    if (mDraggingMin) mMin = value; else mMax = value;
                    invalidate();
                    if (mListener != null) mListener.onRangeSeekBarValuesChanged(this, mMin, mMax);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onScrollFinished(this, mMin, mMax);
                break;
        }
        // Returning true keeps the view receiving the move and up events of the gesture, even
        // those outside the thumbs.
        return true;
    }
}
