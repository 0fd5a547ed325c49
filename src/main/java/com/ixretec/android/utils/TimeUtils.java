/*
 * Turns elapsed durations into relative-time phrases from string resources and builds a cached
 * array of short weekday names. getTimeDescription takes a duration in milliseconds, not a
 * timestamp. It picks one of nine phrases by comparing whole minutes with fixed thresholds.
 * getShortWeekdays fills a static array on its first call and returns that same array on every
 * later call.
 */
package com.ixretec.android.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.ixretec.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils {
    /**
     * Stays null until the first getShortWeekdays call fills it.
     */
    private static String[] sShortWeekdays = null;
    private final static int SEC_IN_MILLIS = 1000;
    private final static int MINUTE_IN_MILLIS = SEC_IN_MILLIS * 60;
    private final static int HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
    /**
     * These thresholds are in minutes: a month counts as 30 days and a year as 365 days.
     */
    private final static int DAY_IN_MIN = 24 * 60;
    private final static int TWO_DAYS_IN_MIN = 2 * DAY_IN_MIN;
    private final static int MONTH_IN_MIN = 30 * DAY_IN_MIN;
    private final static int TWO_MONTHS_IN_MIN = 2 * MONTH_IN_MIN;
    private final static int YEAR_IN_MIN = 365 * DAY_IN_MIN;
    private final static int TWO_YEARS_IN_MIN = 2 * YEAR_IN_MIN;

    /**
     * Returns string description according time value for time line:
     * less than one minute ago
     * X min ago, where X is minute number
     * X hours ago, where X is hour value
     * one day ago
     * X days ago
     * one month ago
     * X months ago
     * one year ago
     * X years ago
     *
     * @param timeInMillis the time to generate description for
     * @return time description
     */
    public static String getTimeDescription(Context context, long timeInMillis) {
        // Integer division truncates before rounding, so 119999 ms gives 119 seconds, 1 minute and
        // 0 hours.
        final long intervalInSeconds = Math.round(timeInMillis / SEC_IN_MILLIS);
        final long intervalInMinutes = Math.round(timeInMillis / MINUTE_IN_MILLIS);
        final long intervalInHours = Math.round(timeInMillis / HOUR_IN_MILLIS);
        String timeDescription;
        if (intervalInMinutes < 1) {
            // Under one minute, the phrase receives the whole seconds.
            timeDescription = context.getString(R.string.time_desc_now, intervalInSeconds);
        } else {
            if (intervalInMinutes < 60) {
                timeDescription = context.getString(R.string.time_desc_min, intervalInMinutes);
            } else {
                if (intervalInMinutes < DAY_IN_MIN) {
                    // From 60 to 1439 minutes, e.g. 150 minutes gives 2 hours.
                    timeDescription = context.getString(R.string.time_desc_hours, intervalInHours);
                } else {
                    if (intervalInMinutes < TWO_DAYS_IN_MIN) {
                        // From 1440 to 2879 minutes, the phrase is always one day.
                        timeDescription = context.getString(R.string.time_desc_one_day);
                    } else {
                        if (intervalInMinutes <= MONTH_IN_MIN) {
                            // Up to and including 43200 minutes, days are counted by truncation,
                            // e.g. 5000 / 1440 gives 3 days.
                            timeDescription = context.getString(
                                    R.string.time_desc_days, Math.round(intervalInMinutes / DAY_IN_MIN));
                        } else {
                            if (intervalInMinutes <= TWO_MONTHS_IN_MIN) {
                                timeDescription = context.getString(R.string.time_desc_one_month);
                            } else {
                                if (intervalInMinutes <= YEAR_IN_MIN) {
                                    // e.g. 100000 minutes / 43200 gives 2 months; exactly 525600
                                    // minutes still lands here and gives 12.
                                    timeDescription = context.getString(
                                            R.string.time_desc_months, Math.round(intervalInMinutes / MONTH_IN_MIN));
                                } else {
                                    if (intervalInMinutes <= TWO_YEARS_IN_MIN) {
                                        timeDescription = context.getString(R.string.time_desc_one_year);
                                    } else {
                                        // Beyond two years, e.g. 1200000 minutes / 525600 gives 2
                                        // years.
                                        timeDescription = context.getString(
                                                R.string.time_desc_years, Math.round(intervalInMinutes / YEAR_IN_MIN));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return timeDescription;
    }

    public static String[] getShortWeekdays() {
        if (sShortWeekdays == null) {
            final String[] shortWeekdays = new String[7];
            // The names use the default locale at the first call; later locale changes do not
            // refresh the cache.
            final SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEEE");
            // GregorianCalendar months are zero-based. Index 0 is this base day and each next
            // index is one day later.
            final long aSunday = new GregorianCalendar(2014, 6, 20).getTimeInMillis();
            for (int i = 0; i < 7; i++) {
                shortWeekdays[i] = simpleDateformat.format(new Date(aSunday + DateUtils.DAY_IN_MILLIS * i));
            }
            // The field is assigned only after all seven entries are filled, so callers never see
            // a partly filled array.
            sShortWeekdays = shortWeekdays;
        }
        return sShortWeekdays;
    }
}
