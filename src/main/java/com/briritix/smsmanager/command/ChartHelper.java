/*
 * Builds a two-bar MPAndroidChart comparison of two counts, one for "you" and one for another
 * person, off the UI thread and then binds it to a BarChart. Callers set the public fields of
 * BarChartTask (chart, threadName, values and person colour) before calling execute. onPreExecute
 * resolves a colour clash, doInBackground builds the BarData, and onPostExecute, which AsyncTask
 * runs on the UI thread, attaches it with a thousands-grouped value format and starts the
 * animation.
 */
package com.briritix.smsmanager.command;

import android.graphics.Color;
import android.os.AsyncTask;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.briritix.smsmanager.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ChartHelper {

    public static final int[]
            colors = {
                    Color.rgb(0x87, 0xCE, 0xEB), // Skyblue
                    Color.rgb(0xFF, 0xD7, 0x00), // Gold
                    Color.rgb(0x99, 0x13, 0x00),
                    Color.rgb(0x26, 0x28, 0x35),
                    Color.rgb(0xD7, 0x3C, 0x37) };

    public static class BarChartTask extends AsyncTask<Void, Void, Void>{

        private BarData data;
        private ArrayList<String> labels;

        public BarChart chart;
        public String threadName;
        public String seriesName = "person";

        public int personValue = 0;
        public int youValue = 0;
        public int personColor = 0;
        /**
         * Default colour of the "you" bar; it is package-private, so only code in this package can
         * override it before execute.
         */
        int youColor = Color.parseColor("#3f5d7d");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Keeps the two bars distinguishable: if the caller picked the same colour as the
            // default, the "you" bar switches to a second fixed colour.
            if (personColor == youColor)
                youColor = Color.parseColor("#279B61");
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(threadName);
            labels = new ArrayList<>();

            ArrayList<BarEntry> personEntries = new ArrayList<>();
            ArrayList<BarEntry> youEntries = new ArrayList<>();

            // A single empty x label with both entries at x index 0 puts the two bars side by side
            // in one group with no axis caption.
            labels.add("");
            personEntries.add(new BarEntry(personValue, 0));
            youEntries.add(new BarEntry(youValue, 0));

            BarDataSet personSeries = new BarDataSet(personEntries, seriesName);
            personSeries.setColor(personColor);
            BarDataSet youSeries = new BarDataSet(youEntries, SmsHelper.getString(R.string.you));
            youSeries.setColor(youColor);

            ArrayList<BarDataSet> dataSets = new ArrayList<>();
            // Being first gives the "you" series data set index 0, so its bar and legend entry
            // come before the person's.
            dataSets.add(youSeries); // "you" series is added first
            dataSets.add(personSeries);

            data = new BarData(labels, dataSets);
            data.setValueTextSize(12);

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (data != null)
                data.setValueFormatter(new ThousandsFormatter());

            // The value labels drawn on the bars carry the numbers, so both y-axis scales are
            // hidden.
            chart.getAxisLeft().setDrawLabels(false);
            chart.getAxisRight().setDrawLabels(false);
            chart.setData(data);
            chart.setDescription(" ");

            // The x axis animates over 2000 ms and the y axis over 3000 ms.
            chart.animateXY(2000, 3000);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextSize(12f);
            chart.setExtraBottomOffset(8f);

            chart.invalidate(); // Refresh chart
        }
    }

    /**
     * Shows bar values as whole numbers with digit grouping. For example, 1234567f is shown as
     * "1,234,567" in a locale that uses commas, and any fraction is rounded away.
     */
    private static class ThousandsFormatter implements ValueFormatter {

        private DecimalFormat format;

        public ThousandsFormatter() {
            super();
            format = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler
                viewPortHandler) {
            return format.format(value);
        }
    }
}
