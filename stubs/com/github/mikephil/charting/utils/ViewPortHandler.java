/*
 * Stand-in for MPAndroidChart v2's view port (com.github.mikephil.charting.utils.ViewPortHandler),
 * which no registry serves: the type the stand-in BarChart hands to value formatters.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
