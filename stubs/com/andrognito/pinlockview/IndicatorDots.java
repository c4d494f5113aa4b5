/*
 * Stand-in for the PIN pad library's indicator (com.andrognito.pinlockview.IndicatorDots), which
 * no registry serves: one circle per PIN digit, filled for each digit typed.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class IndicatorDots extends View {

    public enum IndicatorType {
        /** Here each typed digit's dot is simply filled. */
        FILL_WITH_ANIMATION
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pinLength = 4;
    private int filled = 0;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The type is ignored here, while the library's IndicatorDots changes how its dots are drawn
     * to match it.
     */
    public void setIndicatorType(IndicatorType type) {
    }

    void setPinLength(int length) {
        pinLength = length;
        requestLayout();
        invalidate();
    }

    void updateDots(int count) {
        filled = count;
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (pinLength * dp(24)) + getPaddingLeft() + getPaddingRight();
        int height = (int) dp(24) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dp(6);
        float step = dp(24);
        float startX = (getWidth() - pinLength * step) / 2f + step / 2f;
        float y = getHeight() / 2f;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dp(1.5f));
        for (int i = 0; i < pinLength; i++) {
            float x = startX + i * step;
            if (i < filled) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, radius, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, radius, paint);
            }
        }
    }
}
