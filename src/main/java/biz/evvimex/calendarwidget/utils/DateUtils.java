/*
 * Formats dates and calendar names for display in the default locale and time zone. A date on
 * today's date becomes a short time and any other date a medium date, while month and weekday
 * numbers become localized names.
 */
package biz.evvimex.calendarwidget.utils;

import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final String APPOINTMENT_DATE_FORMAT = "yyyyMMdd";

    /**
     * Returns pretty date string
     *
     * @param context
     * @param date
     * @return short time if the date is today, medium date otherwise
     */
    public static String getPrettyDate(Context context, Date date) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);
        Calendar curCal = Calendar.getInstance();
        curCal.setTime(new Date());
        int dayOfYearTs = mCalendar.get(Calendar.DAY_OF_YEAR);
        // Today only when both day-of-year and year match. For example, the same day-of-year last
        // year also gives a delta of 0 but fails the year check, so it shows a medium date.
        int delta = curCal.get(Calendar.DAY_OF_YEAR) - dayOfYearTs;
        String dateString;
        if (delta == 0 && curCal.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)) {
            dateString = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        } else {
            dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
        return dateString;
    }

    public static String getMonthNameByNumber(int i) {
        Calendar c = Calendar.getInstance();
        // Avoid rolling over into the next month when today's day doesn't exist in month i
        c.set(Calendar.DAY_OF_MONTH, 1);
        // i is zero-based, as Calendar.MONTH expects, so 0 is January. The API 26+ branch converts
        // it with i + 1.
        c.set(Calendar.MONTH, i);
        String month_name = new SimpleDateFormat("MMMM", Locale.getDefault()).format(c.getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above this replaces the SimpleDateFormat result with the standalone
            // form of the name.
            month_name = Month.of(i + 1).getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault());
        }
        return month_name;
    }

    public static String getDayNameByNumber(int number) {
        String[] weekDays = new DateFormatSymbols().getShortWeekdays();
        // number is a Calendar weekday constant, from 1 for SUNDAY to 7 for SATURDAY. Values above
        // 7 or below 0 throw.
        return weekDays[number];
    }
}
