/*
 * Stand-in for MPAndroidChart v2's bar entry (com.github.mikephil.charting.data.BarEntry), which
 * no registry serves: the value of one bar at an x index.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float value, int xIndex) {
        super(value, xIndex);
    }
}
