package com.briritix.smsmanager.controller.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a voice file as a row of bars, the played part in blue and the rest in gray, like the
 * track of a seek bar. The bars are the peaks of equal slices of the file's bytes.
 */
public class MeekBarWaveformView extends View {
    private static final int BARS = 48;
    private final float[] peaks = new float[BARS];
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress = 0f;

    public MeekBarWaveformView(Context context) {
        super(context);
        init();
    }

    public MeekBarWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeekBarWaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        playedPaint.setColor(Color.rgb(33, 150, 243));
        restPaint.setColor(Color.rgb(176, 176, 176));
    }

    public void setWaveform(byte[] data) {
        int slice = data == null ? 0 : data.length / BARS;
        for (int i = 0; i < BARS; i++) {
            int peak = 0;
            for (int j = i * slice; j < (i + 1) * slice; j++) {
                peak = Math.max(peak, Math.abs(data[j]));
            }
            // Empty files still show a flat line.
            peaks[i] = Math.max(0.08f, peak / 128f);
        }
        invalidate();
    }

    /**
     * Played share, 0 to 1.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float step = width / BARS;
        float middle = getPaddingTop() + height / 2;
        for (int i = 0; i < BARS; i++) {
            float left = getPaddingLeft() + i * step;
            float half = peaks[i] * height / 2;
            canvas.drawRect(left + step * 0.2f, middle - half, left + step * 0.8f, middle + half,
                    (i + 0.5f) / BARS <= progress ? playedPaint : restPaint);
        }
    }
}
