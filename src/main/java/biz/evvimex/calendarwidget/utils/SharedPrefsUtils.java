/*
 * Keeps every stored setting in one private SharedPreferences file and wraps it in static getters
 * and setters, so all callers read and write the same store. Writes go through apply(), which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a put already sees the new value. Each widget's shown month and year are stored under a prefix
 * plus the widget id, so two placed widgets keep separate months.
 */
package biz.evvimex.calendarwidget.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the widgets and the app, so the token and API URL stored after login
 * are the ones the requests read.
 */
public class SharedPrefsUtils {
    private static final String PREFS_NAME = "NativeStorage";
    /**
     * Joined with the widget id, as in "currentMonth_" + 7 giving "currentMonth_7". Each widget id
     * therefore has its own entry, and the year prefix works the same way.
     */
    private static final String CURRENT_MONTH = "currentMonth_";
    private static final String CURRENT_YEAR = "currentYear_";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never stored.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply() rather than commit(): the caller does not wait for the disk write, and nothing
        // reports whether it failed.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that was never written reads as false.
        return getPrefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * 0-based as in Calendar.MONTH, or -1 when none is saved for the widget.
     */
    public static int getCurrentMonth(Context context, int widgetId) {
        return getPrefs(context).getInt(CURRENT_MONTH + widgetId, -1);
    }

    public static void saveCurrentMonth(Context context, int widgetId, int month) {
        getPrefs(context).edit().putInt(CURRENT_MONTH + widgetId, month).apply();
    }

    /**
     * -1 when none is saved for the widget.
     */
    public static int getCurrentYear(Context context, int widgetId) {
        return getPrefs(context).getInt(CURRENT_YEAR + widgetId, -1);
    }

    public static void saveCurrentYear(Context context, int widgetId, int year) {
        getPrefs(context).edit().putInt(CURRENT_YEAR + widgetId, year).apply();
    }
}
