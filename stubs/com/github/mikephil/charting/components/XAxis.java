/*
 * Stand-in for MPAndroidChart v2's x axis (com.github.mikephil.charting.components.XAxis),
 * which no registry serves: the size of the x labels drawn by the stand-in BarChart.
 */
package com.github.mikephil.charting.components;

public class XAxis {

    private float textSize = 10f;

    /**
     * Label size in dp.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
