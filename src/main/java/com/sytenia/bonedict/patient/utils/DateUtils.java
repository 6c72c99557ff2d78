/*
 * Formats, parses and does calendar arithmetic with a new SimpleDateFormat per call and
 * Calendar.getInstance(), so results follow the device's default locale as well as its zone.
 * getDateFromString turns a parse failure into null, and the week helpers built on it call getTime
 * on that result, so their strings must match the pattern. The week and month chart lists share
 * one private loop that starts days − 1 days before the given instant and steps forward one day at
 * a time.
 */
package com.sytenia.bonedict.patient.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具，全部按本地时区计算
 */
public class DateUtils {

    /** 未指定格式时使用的日期格式 */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * Indexed by Calendar.DAY_OF_WEEK − 1, because Calendar numbers Sunday 1 through Saturday 7.
     */
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /** 周、月曲线图显示的天数（均以当天结束） */
    private static final int DAYS_OF_WEEK = 7;
    private static final int DAYS_OF_MONTH = 30;

    /**
     * 按格式输出时间，pattern 为 null 时为 yyyy-MM-dd
     */
    public static String getFormatDate(String pattern, long millis) {
        return getFormatDate(pattern, new Date(millis));
    }

    public static String getFormatDate(String pattern, Date date) {
        if (pattern == null) {
            pattern = DEFAULT_PATTERN;
        }
        // A fresh formatter per call means no instance is shared between threads, which matters
        // because SimpleDateFormat is not thread-safe; a null date throws.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期，解析失败返回 null
     */
    public static Date getDateFromString(String date, String pattern) {
        try {
            // parse reads from the start of the string and ignores any text after a match; a null
            // date or pattern throws instead of returning null.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 星期几，如 "星期一"
     */
    public static String getWeekOfDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String getWeekOfDate(String date, String pattern) {
        // The string must match pattern: on a parse failure getDateFromString returns null and
        // getTime throws NullPointerException.
        return getWeekOfDate(getDateFromString(date, pattern).getTime());
    }

    /**
     * 某年 1 月 1 日 00:00:00 的毫秒时间戳
     */
    public static long getTimestampFrom1970(int year) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, which set(...) alone would leave at
        // the current time's value.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 日期是否在本周内（周一至周日）
     */
    public static boolean isBelongToCurrentWeek(String date, String pattern) {
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        monday.set(Calendar.MILLISECOND, 0);
        // 星期日算作一周的最后一天
        int offset = (monday.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Adding to DAY_OF_MONTH rolls across month and year borders.
        monday.add(Calendar.DAY_OF_MONTH, -offset);
        Calendar nextMonday = (Calendar) monday.clone();
        // The upper bound is exclusive, so the week runs from Monday 00:00 up to, but not
        // including, the next Monday 00:00; adding days rather than a fixed millisecond count
        // keeps midnight across daylight-saving changes.
        nextMonday.add(Calendar.DAY_OF_MONTH, 7);

        // Same precondition as getWeekOfDate: an unparsable string throws here.
        long millis = getDateFromString(date, pattern).getTime();
        return millis >= monday.getTimeInMillis() && millis < nextMonday.getTimeInMillis();
    }

    /**
     * 截止到 millis 当天的最近 7 天，yyyy-MM-dd，由早到晚
     */
    public static ArrayList<String> getBeforeStringDateOfWeek(long millis) {
        return getBeforeStringDates(millis, DAYS_OF_WEEK);
    }

    /**
     * 截止到 millis 当天的最近 30 天，yyyy-MM-dd，由早到晚
     */
    public static ArrayList<String> getBeforeStringDateOfMonth(long millis) {
        return getBeforeStringDates(millis, DAYS_OF_MONTH);
    }

    private static ArrayList<String> getBeforeStringDates(long millis, int days) {
        ArrayList<String> dates = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Example with days = 7: start six days before millis, then seven passes emit that day
        // through the day of millis, oldest first; the time of day is kept but only the date is
        // printed.
        calendar.add(Calendar.DAY_OF_MONTH, -(days - 1));
        for (int i = 0; i < days; i++) {
            dates.add(getFormatDate(DEFAULT_PATTERN, calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }
}
