/*
 * Stand-in for MPAndroidChart v2's view port (com.github.mikephil.charting.utils.ViewPortHandler),
 * which no registry serves: the area the stand-in BarChart draws its bars in, handed to value
 * formatters.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
