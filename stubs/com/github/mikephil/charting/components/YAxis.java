/*
 * Stand-in for MPAndroidChart v2's y axis (com.github.mikephil.charting.components.YAxis),
 * which no registry serves. The stand-in BarChart draws no y-axis labels, the way the app sets
 * both axes.
 */
package com.github.mikephil.charting.components;

public class YAxis {

    public void setDrawLabels(boolean enabled) {
    }
}
