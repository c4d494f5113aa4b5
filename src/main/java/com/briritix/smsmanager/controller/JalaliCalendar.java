package com.briritix.smsmanager.controller;

import com.briritix.smsmanager.global.G;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One day, readable and settable in the Jalali (Persian solar) and Gregorian calendars. A new
 * instance holds today. The day is kept as a Julian day number; Jalali leap years follow the
 * 33-year cycles between the break years below.
 */
public class JalaliCalendar {

    // Jalali years at which the 33-year leap pattern restarts.
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    private int julianDay;

    public JalaliCalendar() {
        Calendar today = Calendar.getInstance();
        setGregorian(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    public void setGregorian(int year, int month, int day) {
        julianDay = gregorianToDays(year, month, day);
    }

    public void setJalali(int year, int month, int day) {
        int[] cal = jalaliYearInfo(year);
        julianDay = gregorianToDays(cal[1], 3, cal[2]) + (month - 1) * 31 - (month / 7) * (month - 7) + day - 1;
    }

    public int jalaliYear() {
        return toJalali()[0];
    }

    public int jalaliMonth() {
        return toJalali()[1];
    }

    public int jalaliDay() {
        return toJalali()[2];
    }

    public int gregorianYear() {
        return daysToGregorian(julianDay)[0];
    }

    public int gregorianMonth() {
        return daysToGregorian(julianDay)[1];
    }

    public int gregorianDay() {
        return daysToGregorian(julianDay)[2];
    }

    public void addDays(int days) {
        julianDay += days;
    }

    public void subtractDays(int days) {
        julianDay -= days;
    }

    /**
     * The weekday's full name in the app's language (G.language).
     */
    public String weekdayName() {
        int[] g = daysToGregorian(julianDay);
        Calendar calendar = new GregorianCalendar(g[0], g[1] - 1, g[2]);
        return new SimpleDateFormat("EEEE", new Locale(G.language)).format(calendar.getTime());
    }

    private int[] toJalali() {
        int gy = daysToGregorian(julianDay)[0];
        int jy = gy - 621;
        int[] cal = jalaliYearInfo(jy);
        // Days since 1 Farvardin of jy; the first six months have 31 days, the next five 30.
        int k = julianDay - gregorianToDays(gy, 3, cal[2]);
        if (k >= 0) {
            if (k <= 185) {
                return new int[]{jy, 1 + k / 31, k % 31 + 1};
            }
            k -= 186;
        } else {
            // Still in the previous Jalali year, whose Esfand has 30 days when it is a leap year.
            jy -= 1;
            k += 179;
            if (cal[0] == 1) {
                k += 1;
            }
        }
        return new int[]{jy, 7 + k / 30, k % 30 + 1};
    }

    /**
     * Returns {years since the last leap year (0: jy is leap), the Gregorian year in which jy
     * starts, the day of March on which 1 Farvardin falls}.
     */
    private static int[] jalaliYearInfo(int jy) {
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm) {
                break;
            }
            leapJ += jump / 33 * 8 + jump % 33 / 4;
            jp = jm;
        }
        int n = jy - jp;
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4) {
            leapJ++;
        }
        int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
        int march = 20 + leapJ - leapG;
        if (jump - n < 6) {
            n = n - jump + (jump + 4) / 33 * 33;
        }
        int leap = ((n + 1) % 33 - 1) % 4;
        if (leap == -1) {
            leap = 4;
        }
        return new int[]{leap, gy, march};
    }

    private static int gregorianToDays(int year, int month, int day) {
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    private static int[] daysToGregorian(int julianDay) {
        int a = julianDay + 32044;
        int b = (4 * a + 3) / 146097;
        int c = a - 146097 * b / 4;
        int d = (4 * c + 3) / 1461;
        int e = c - 1461 * d / 4;
        int m = (5 * e + 2) / 153;
        return new int[]{100 * b + d - 4800 + m / 10, m + 3 - 12 * (m / 10), e - (153 * m + 2) / 5 + 1};
    }
}
