package com.jalrorix.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the server's day format, "yyyy-MM-dd", and local day starts.
 */
public class TimeUtil {
    private static final String[] MONTHS = {"1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月",
            "11月", "12月"};
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /** Today 00:00, local time. */
    public static long getDawnTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** 00:00 of the day "yyyy-MM-dd", local time; 0 when the text is no such day. */
    public static long getBlurTimeMillis(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(day).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The moment "yyyy-MM-dd HH:mm:ss" names, local time; 0 when the text is no such time. */
    public static long getTimeMillis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static String getDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /** The month's name; month0 is Calendar.MONTH (0 = January). */
    public static String getMonthString(int month0) {
        return MONTHS[month0];
    }

    /** The weekday's name; dayOfWeek is Calendar.DAY_OF_WEEK (1 = Sunday). */
    public static String switchDayOfWeek(int dayOfWeek) {
        return WEEKDAYS[dayOfWeek - 1];
    }
}
