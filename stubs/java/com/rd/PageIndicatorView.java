// Stand-in for the PageIndicatorView library (com.rd), which is not served: a plain view that draws one dot per page, the selected one filled.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a row of gray dots, one per page, with only the selected dot filled; unlike the library,
 * this stub reads no XML attributes and never animates.
 */
public class PageIndicatorView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mSelection;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
        requestLayout();
    }

    public int getSelection() {
        return mSelection;
    }

    public void setSelection(int selection) {
        mSelection = selection;
        invalidate();
    }

    /**
     * Dots of 8dp, one per 16dp slot.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(2 * dot * mCount, widthMeasureSpec), resolveSize(dot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f - 1;
        for (int i = 0; i < mCount; i++) {
            mPaint.setStyle(i == mSelection ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(getHeight() * (2 * i + 1), getHeight() / 2f, radius, mPaint);
        }
    }
}
