/*
 * Checks SmsHelper's date helpers, which switch on the static G.language. With "fa",
 * formatJalaliDate converts a Gregorian date to Jalali in "read" mode and a Jalali date to
 * Gregorian in "write" mode, and toLocalDate turns a Gregorian string written with either
 * separator into a Jalali one, returning text it cannot parse unchanged. Other languages keep
 * Gregorian dates. tearDown puts G.language back to "en" so later tests are not left in Persian.
 */
package com.briritix.smsmanager.controller;

import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.G;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * Jalali dates as SmsHelper shows and reads them, through JalaliCalendar.
 */
@RunWith(RobolectricTestRunner.class)
public class JalaliDateFormatTest {

    @After
    public void tearDown() {
        G.language = "en";
    }

    @Test
    public void persianConvertsBothWaysOnKnownDates() {
        G.language = "fa";
        // Months are 1-based: 2020, 3, 20 is 20 March 2020, which reads as 1399-01-01.
        assertEquals("1399-01-01", SmsHelper.formatJalaliDate("read", 2020, 3, 20));
        assertEquals("2020-03-20", SmsHelper.formatJalaliDate("write", 1399, 1, 1));
        // Slash-separated input is accepted, and the output always uses dashes.
        assertEquals("1369-07-01", SmsHelper.toLocalDate("read", "1990/09/23"));
        assertEquals("1403-10-01", SmsHelper.toLocalDate("read", "2024-12-21"));
        // Leap years: 1399 and 1403 have an Esfand 30, 1401 ends on Esfand 29.
        assertEquals("1399-12-30", SmsHelper.toLocalDate("read", "2021-03-20"));
        assertEquals("2025-03-20", SmsHelper.formatJalaliDate("write", 1403, 12, 30));
        assertEquals("1404-01-01", SmsHelper.toLocalDate("read", "2025-03-21"));
        assertEquals("1401-12-29", SmsHelper.toLocalDate("read", "2023-03-20"));
        assertEquals("1402-01-01", SmsHelper.toLocalDate("read", "2023-03-21"));
        assertEquals("not a date", SmsHelper.toLocalDate("read", "not a date"));
    }

    @Test
    public void otherLanguagesKeepGregorianDates() {
        // In English, "read" only pads the Gregorian fields, giving 2020-03-05.
        assertEquals("2020-03-05", SmsHelper.formatJalaliDate("read", 2020, 3, 5));
        assertEquals("2020-03-20", SmsHelper.toLocalDate("read", "2020-03-20"));
    }

    @Test
    public void shiftDateCrossesLeapDayAndYearEnd() {
        // shiftDate moves by whole days in either direction: 2024 is a leap year, so the day
        // before 1 March is 29 February, while in 2023 it is the 28th, and 6 days after 31
        // December 2023 is 6 January 2024.
        assertEquals("2024-02-29", SmsHelper.shiftDate("2024-03-01", 1, "previous"));
        assertEquals("2023-02-28", SmsHelper.shiftDate("2023-03-01", 1, "previous"));
        assertEquals("2024-01-06", SmsHelper.shiftDate("2023-12-31", 6, "next"));
        // Text that cannot be parsed comes back unchanged.
        assertEquals("bad", SmsHelper.shiftDate("bad", 1, "next"));
    }

    @Test
    public void messageTimeShowsWeekdayThisWeekAndJalaliDateBefore() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        String weekday = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day.getTime());
        // A message from three days ago shows only its English weekday name, whatever the time of
        // day.
        assertEquals(weekday, SmsHelper.formatMessageTime(date + " 23:59", false));
        // Today's messages show just the time on a 12-hour clock.
        assertEquals("12:05 PM", SmsHelper.formatMessageTime(SmsHelper.getTodayDate() + " 12:05", false));

        G.language = "fa";
        assertEquals("جمعه", SmsHelper.getWeekdayName("2020-03-20"));
        // In Persian, an older date is shown as a Jalali date with Persian digits and slashes.
        assertEquals("۱۳۹۹/۰۱/۰۱", SmsHelper.formatMessageTime("2020-03-20 10:05", false));
    }
}
