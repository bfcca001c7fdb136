package com.selvemex.android.util;

import android.content.Context;

import com.torvivex.smarthomemobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time text helpers. Every date text is "yyyy-MM-dd HH:mm:ss" in the phone's time zone, the form
 * the gateway, the message list and the JD timestamp use. In that form text order is time order.
 */
public class TimeUtil {

    private static final String FMT_DATE = "yyyy-MM-dd HH:mm:ss";

    /** now, e.g. "2019-09-18 14:24:20" */
    public static String currentdate() {
        return ms2date(System.currentTimeMillis());
    }

    public static String ms2date(long ms) {
        return date2fmt(ms, FMT_DATE);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss". Any other text throws IllegalArgumentException (unchecked:
     * WebJS calls this on names it has built itself, outside a catch for it).
     */
    public static long date2ms(String date) {
        try {
            return new SimpleDateFormat(FMT_DATE).parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + date, e);
        }
    }

    public static String date2fmt(long ms, String fmt) {
        return new SimpleDateFormat(fmt).format(new Date(ms));
    }

    /**
     * Re-formats a "yyyy-MM-dd HH:mm:ss" text, e.g. "2019-09-18 14:24:20" with "MM-dd HH:mm:ss"
     * gives "09-18 14:24:20". A text that does not parse is returned as it is.
     */
    public static String date2fmt(String date, String fmt) {
        try {
            return date2fmt(date2ms(date), fmt);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Greater than 0 when time1 is later than time2, 0 when equal, less than 0 when earlier. As in
     * BaseUtil.getInterval, a text that does not parse gives 0.
     */
    public static int compareTime(String time1, String time2) {
        try {
            return Long.compare(date2ms(time1), date2ms(time2));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The time as a message list shows it: today as fmt_todayhhmm with "HH:mm" (its one %s),
     * yesterday as the yesterday text plus " HH:mm", any other day as "MM-dd HH:mm". A text that
     * does not parse is returned as it is.
     */
    public static String getShowTime(Context context, String time) {
        try {
            long ms = date2ms(time);
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(ms);
            Calendar today = Calendar.getInstance();
            if (isSameDay(day, today)) {
                return String.format(context.getString(R.string.fmt_todayhhmm), date2fmt(ms, "HH:mm"));
            }
            today.add(Calendar.DAY_OF_YEAR, -1);
            if (isSameDay(day, today)) {
                return context.getString(R.string.yesterday) + " " + date2fmt(ms, "HH:mm");
            }
            return date2fmt(ms, "MM-dd HH:mm");
        } catch (Exception e) {
            return time;
        }
    }

    private static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
