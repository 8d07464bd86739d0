/*
 * Parses server timestamps and formats them for short display, labelling dates that fall today or
 * tomorrow. formatShortDate tests IsToday, then IsTomorrow, to pick a pattern; each test compares
 * calendar year and day-of-year with the current time in the default time zone, so time of day is
 * ignored.
 */
package cn.solrelix.driverapp.utils;

import android.content.Context;

import cn.solrelix.driverapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    /**
     * Returns null instead of throwing when the text does not match yyyy-MM-dd HH:mm:ss, so
     * callers must check the result.
     */
    public static Date parseDate(String date) {
        Date d = null;
        try {
            d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException ex)
        {
        }
        return d;
    }

    /**
     * A date today at 14:05 gives the today string, a space and 14:05. Any other day outside today
     * and tomorrow gives only month-day and time with no year, so dates exactly a year apart print
     * the same.
     */
    public static String formatShortDate(Context context, Date date, String errorText) {
        if (date == null) return errorText;
        if (IsToday(date)) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            return context.getString(R.string.today)+" "+df.format(date);
        } else if (IsTomorrow(date)) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            return context.getString(R.string.tomorrow)+" "+df.format(date);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
            return df.format(date);
        }
    }

    public static boolean IsToday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        Calendar pre = Calendar.getInstance();
        pre.setTime(date);

        int diffYear = pre.get(Calendar.YEAR)- cal.get(Calendar.YEAR);
        int diffDay = cal.get(Calendar.DAY_OF_YEAR)
                - pre.get(Calendar.DAY_OF_YEAR);
        return diffYear ==0 && diffDay == 0;
    }

    /**
     * Moving now forward one day before comparing lets the year roll over: on the last day of a
     * year, the shifted calendar holds the next year's first day.
     */
    public static boolean IsTomorrow(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Calendar pre = Calendar.getInstance();
        pre.setTime(date);

        int diffYear = pre.get(Calendar.YEAR)- cal.get(Calendar.YEAR);
        int diffDay = pre.get(Calendar.DAY_OF_YEAR)
                - cal.get(Calendar.DAY_OF_YEAR);
        return diffYear ==0 && diffDay == 0;
    }

    public static boolean IsYesterday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.add(Calendar.DAY_OF_YEAR, -1);
        Calendar pre = Calendar.getInstance();
        pre.setTime(date);

        int diffYear = pre.get(Calendar.YEAR)- cal.get(Calendar.YEAR);
        int diffDay = pre.get(Calendar.DAY_OF_YEAR)
                - cal.get(Calendar.DAY_OF_YEAR);
        return diffYear ==0 && diffDay == 0;
    }

}
