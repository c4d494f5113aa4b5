/*
 * Stand-in for MPAndroidChart v2's y axis (com.github.mikephil.charting.components.YAxis),
 * which no registry serves: whether the stand-in BarChart draws this side's value labels.
 */
package com.github.mikephil.charting.components;

public class YAxis {

    private boolean drawLabels = true;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
