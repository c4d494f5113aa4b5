/*
 * Year, month and day wheels for the Persian (Jalali) calendar, opened at today's Jalali date. The
 * picker fields are static, so every instance overwrites them and the static getters read
 * whichever instance was built last. Changing the month resizes the day wheel to that month's
 * length, and each getter reads all three wheels into the selected fields before returning one of
 * them.
 */
package com.briritix.smsmanager.controller;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.briritix.smsmanager.R;

import net.simonvt.numberpicker.NumberPicker;

public class PersianDatpikerA extends LinearLayout {

	public static NumberPicker yearPicker, monthPicker, dayPicker;
	public static int selectedYear, selectedMonth, selectedDay;
	/**
	 * Shown in place of the month numbers 1 to 12, in order.
	 */
	private String[] monthNames = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

	public PersianDatpikerA(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PersianDatpikerA(Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.persian_datpiker_a, this, true);

		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// the first six months have 31 days, the next five 30, the last 29 (30 in a leap year)
				if (picker == monthPicker) {
					if (newVal <= 6) {
						dayPicker.setMaxValue(31);
					} else if (newVal < 12) {
						dayPicker.setMaxValue(30);
					} else {
						// For month 12 it sets day 30 and checks whether JalaliCalendar still
						// reports month 12; if so that month gets 30 days, otherwise 29.
						JalaliCalendar leap = new JalaliCalendar();
						leap.setJalali(yearPicker.getValue(), 12, 30);
						dayPicker.setMaxValue(leap.jalaliMonth() == 12 ? 30 : 29);
					}
				}

			}
		};

		yearPicker = (NumberPicker) findViewById(R.id.npYear);
		monthPicker = (NumberPicker) findViewById(R.id.npMonth);
		dayPicker = (NumberPicker) findViewById(R.id.npDay);
		monthPicker.setOnValueChangedListener(listener);

		// lets get current year, month and day;
		JalaliCalendar jCalendar = new JalaliCalendar();
		int currentYear = jCalendar.jalaliYear();
		int currentMonth = jCalendar.jalaliMonth();
		int currentDay = jCalendar.jalaliDay();

		// Years run from 1300 to 1900 and wrap around at the ends.
		yearPicker.setMinValue(1300);
		yearPicker.setMaxValue(1900);
		yearPicker.setWrapSelectorWheel(true);

		// Now we have to handle the months, they has to be 12
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setDisplayedValues(monthNames);

		dayPicker.setMinValue(1);
		dayPicker.setMaxValue(31);

		yearPicker.setValue(currentYear);
		monthPicker.setValue(currentMonth);
		// Run by hand with the current month so the day range fits it before the current day is
		// set; for month 8 the maximum becomes 30.
		listener.onValueChange(monthPicker, 1, currentMonth);
		dayPicker.setValue(currentDay);
	}

	/**
	 * Works only after an instance has set the static pickers, otherwise the picker fields are
	 * null. Returns the year widened to long and also refreshes selectedMonth and selectedDay.
	 */
	public static long getSelectedYear() {
		selectedYear = yearPicker.getValue();
		selectedMonth = monthPicker.getValue();
		selectedDay = dayPicker.getValue();


		JalaliCalendar jc = new JalaliCalendar();
		jc.setJalali(selectedYear, selectedMonth, selectedDay);

		Intent intent = new Intent();
		intent.putExtra("jYear", selectedYear);
		intent.putExtra("jMonth", selectedMonth);
		intent.putExtra("jDay", selectedDay);
		intent.putExtra("gYear", jc.gregorianYear());
		intent.putExtra("gMonth", jc.gregorianMonth());
		intent.putExtra("gDay", jc.gregorianDay());
		return selectedYear;
	}

	/**
	 * Same reading as getSelectedYear, returning the month as 1 to 12.
	 */
	public static long getSelectedMonth() {
		selectedYear = yearPicker.getValue();
		selectedMonth = monthPicker.getValue();
		selectedDay = dayPicker.getValue();


		JalaliCalendar jc = new JalaliCalendar();
		jc.setJalali(selectedYear, selectedMonth, selectedDay);


		Intent intent = new Intent();
		intent.putExtra("jYear", selectedYear);
		intent.putExtra("jMonth", selectedMonth);
		intent.putExtra("jDay", selectedDay);
		intent.putExtra("gYear", jc.gregorianYear());
		intent.putExtra("gMonth", jc.gregorianMonth());
		intent.putExtra("gDay", jc.gregorianDay());
		return selectedMonth;
	}

	/**
	 * Same reading as getSelectedYear, returning the day.
	 */
	public static long getSelectedDay() {
		selectedYear = yearPicker.getValue();
		selectedMonth = monthPicker.getValue();
		selectedDay = dayPicker.getValue();


		JalaliCalendar jc = new JalaliCalendar();
		jc.setJalali(selectedYear, selectedMonth, selectedDay);

		Intent intent = new Intent();
		intent.putExtra("jYear", selectedYear);
		intent.putExtra("jMonth", selectedMonth);
		intent.putExtra("jDay", selectedDay);
		intent.putExtra("gYear", jc.gregorianYear());
		intent.putExtra("gMonth", jc.gregorianMonth());
		intent.putExtra("gDay", jc.gregorianDay());
		return selectedDay;
	}


}
