/*
 * Stand-in for MPAndroidChart v2's bar chart view (com.github.mikephil.charting.charts.BarChart),
 * which no registry serves. It draws the data's series as grouped bars from a zero base line,
 * each value above its bar, the x labels below, a legend of the series and the description, and
 * grows the bars when animated.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

public class BarChart extends View {

    private static final float LEGEND_TEXT_DP = 11f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final RectF content = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat defaultFormat = new DecimalFormat("0.#");

    private BarData data;
    private String description = "";
    private float extraBottomOffset = 0f;
    private float phaseX = 1f;
    private float phaseY = 1f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /**
     * The axes are kept, but only the x axis's text size is read when drawing; the library draws y
     * axis labels and grid lines, which never appear here.
     */
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /**
     * Text drawn in the bottom right corner.
     */
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        invalidate();
    }

    /**
     * Extra space in dp below the x labels.
     */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
        invalidate();
    }

    /**
     * Grows the bars: the x indexes appear over durationX ms and the heights rise over durationY ms.
     */
    public void animateXY(final int durationX, final int durationY) {
        final int duration = Math.max(1, Math.max(durationX, durationY));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, duration);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float elapsed = (Float) animation.getAnimatedValue();
                phaseX = durationX <= 0 ? 1f : Math.min(1f, elapsed / durationX);
                phaseY = durationY <= 0 ? 1f : Math.min(1f, elapsed / durationY);
                invalidate();
            }
        });
        phaseX = durationX <= 0 ? 1f : 0f;
        phaseY = durationY <= 0 ? 1f : 0f;
        animator.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Touch highlighting, dragging and zooming, which the library offers, are absent here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without data here, where the library shows its no-data text.
        if (data == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        List<BarDataSet> sets = data.getDataSets();
        int groups = data.getXVals().size();
        if (groups == 0 || sets.isEmpty()) {
            return;
        }

        float valueText = dp(data.getValueTextSize());
        float xText = dp(xAxis.getTextSize());
        float legendText = dp(LEGEND_TEXT_DP);
        content.set(getPaddingLeft() + dp(8), getPaddingTop() + valueText * 1.5f,
                getWidth() - getPaddingRight() - dp(8),
                getHeight() - getPaddingBottom() - legendText * 2f - xText * 1.5f - dp(extraBottomOffset));
        if (content.height() <= 0 || content.width() <= 0) {
            return;
        }

        float max = 0f;
        for (BarDataSet set : sets) {
            for (BarEntry entry : set.getEntries()) {
                max = Math.max(max, entry.getVal());
            }
        }
        if (max <= 0f) {
            max = 1f;
        }

        // Bars of one x index stand side by side in 80% of its slot.
        float groupWidth = content.width() / groups;
        float barWidth = groupWidth * 0.8f / sets.size();
        int visibleGroups = (int) Math.ceil(groups * phaseX);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            for (BarEntry entry : set.getEntries()) {
                if (entry.getXIndex() >= visibleGroups) {
                    continue;
                }
                float left = content.left + groupWidth * entry.getXIndex() + groupWidth * 0.1f + barWidth * s;
                // Negative values draw as empty bars at the base line here, while the library
                // draws them below zero.
                float value = Math.max(0f, entry.getVal());
                float top = content.bottom - content.height() * value / max * phaseY;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(left, top, left + barWidth, content.bottom, paint);

                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(entry.getVal(), entry, s, viewPortHandler)
                        : defaultFormat.format(entry.getVal());
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(valueText);
                canvas.drawText(text, left + barWidth / 2f, top - valueText * 0.3f, paint);
            }
        }

        // Base line and x labels
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(xText);
        for (int i = 0; i < data.getXVals().size(); i++) {
            canvas.drawText(data.getXVals().get(i), content.left + groupWidth * (i + 0.5f),
                    content.bottom + xText * 1.2f, paint);
        }

        // Legend: a colour square and the label of each series
        float y = getHeight() - getPaddingBottom() - legendText * 0.6f;
        float x = getPaddingLeft() + dp(8);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(legendText);
        for (BarDataSet set : sets) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - legendText * 0.8f, x + legendText * 0.8f, y, paint);
            x += legendText * 1.2f;
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setColor(Color.DKGRAY);
            canvas.drawText(label, x, y, paint);
            x += paint.measureText(label) + legendText;
        }

        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - getPaddingRight() - dp(8), y, paint);
    }
}
