/*
 * Drives each widget as the launcher, the system and the web app would, and asserts on what it
 * renders and stores. setUp seeds a checked calendar and an unchecked calendar. It adds Standup
 * and Unchecked at today 10:00 and an all-day Holiday seven days later, then stores the server URL
 * and token. Tests place widgets through WidgetHost, act with click, tapRow or the Cordova plugin,
 * and check the rendered texts, saved months, started deeplinks, toasts and the failure log.
 * Expected dates, weekday names and times are built from the default locale, so the tests follow
 * whatever locale runs them.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.app;
import static biz.evvimex.calendarwidget.WidgetHost.click;
import static biz.evvimex.calendarwidget.WidgetHost.count;
import static biz.evvimex.calendarwidget.WidgetHost.find;
import static biz.evvimex.calendarwidget.WidgetHost.place;
import static biz.evvimex.calendarwidget.WidgetHost.res;
import static biz.evvimex.calendarwidget.WidgetHost.row;
import static biz.evvimex.calendarwidget.WidgetHost.tapRow;
import static biz.evvimex.calendarwidget.WidgetHost.text;
import static biz.evvimex.calendarwidget.WidgetHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;
import calendarserver.CalendarServer;

import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One test for each thing the widgets do, driven as the launcher, the system and the web app drive them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetsTest {
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;
    static final String BLUE = "#42a5f6";

    CalendarServer server;
    /** Today at 10:00. */
    long today;

    @Before
    public void setUp() throws Exception {
        server = new CalendarServer("token-1");
        server.addFolder("10", "Work", true, 0, BLUE);
        server.addFolder("11", "Hidden", false, 5, null);
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 10, 0, 0);
        // Milliseconds are zeroed so that appointment times, the deeplink day and the times()
        // strings match exactly.
        calendar.set(Calendar.MILLISECOND, 0);
        today = calendar.getTimeInMillis();
        // Standup and Unchecked share the same time. Only the unchecked folder keeps Unchecked out
        // of every widget.
        server.addAppointment("u1", "101", "Standup", "10", HOUR, false, today);
        server.addAppointment("u2", "102", "Unchecked", "11", HOUR, false, today);
        server.addAppointment("u3", "103", "Holiday", "10", DAY, true, today + 7 * DAY);
        SharedPrefsUtils.putString(app(), "apiUrl", server.start());
        SharedPrefsUtils.putString(app(), "auth-token", "token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String day(long time) {
        // Formats the day the way deeplinks end, for example "20240115".
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(time));
    }

    static String times(long start, long end) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // Built the same way as an appointment's time range: both ends in the locale's short time
        // format, joined by " - ".
        return format.format(new Date(start)) + " - " + format.format(new Date(end));
    }

    static String nextDeeplink() {
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }

    static int placeMonth() {
        return place(WidgetProviderMonth.class, "calendar_widget_layout_month", WidgetRemoteViewsServiceMonth.class);
    }

    static int placeMonthList() {
        return place(WidgetProviderMonthList.class, "calendar_widget_layout_month_list", WidgetRemoteViewsServiceMonthList.class);
    }

    static int placeWeek() {
        return place(WidgetProviderWeek.class, "calendar_widget_layout_week", WidgetRemoteViewsServiceWeek.class);
    }

    /** Position of today's cell in the month grid: the padding runs up to the first "1". */
    static int todaysCell(int widgetId) {
        int position = 0;
        // Padding days come from the end of the previous month, so they are never "1". The first
        // "1" is the first of this month. If it sits at position 3, then today the 10th is at 3 +
        // 10 − 1 = 12.
        while (!texts(row(widgetId, position)).get(0).equals("1")) {
            position++;
        }
        return position + Calendar.getInstance().get(Calendar.DATE) - 1;
    }

    @Test
    public void monthWidgetShowsTheMonthWithTodaysAppointmentsOnTheOval() {
        int id = placeMonth();
        Calendar now = Calendar.getInstance();

        // In the current year the header shows only the full standalone month name, with no year.
        assertEquals(Month.of(now.get(Calendar.MONTH) + 1).getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()), text(id, "month_name"));
        // The first column is headed by the short weekday of the locale's first day of the week.
        assertEquals(new DateFormatSymbols().getShortWeekdays()[now.getFirstDayOfWeek()], text(id, "day_of_week_0"));
        // The grid always holds whole weeks.
        assertEquals(0, count(id) % 7);
        View cell = row(id, todaysCell(id));
        // Today's cell: day number, then Standup's colour and name. Unchecked does not appear.
        assertEquals(Arrays.asList(String.valueOf(now.get(Calendar.DATE)), "[" + BLUE + "]", "Standup"), texts(cell));
        TextView dayOfMonth = cell.findViewById(res("day_of_month", "id"));
        assertEquals(Color.WHITE, dayOfMonth.getCurrentTextColor());
        // Today stands out with white text on the oval drawable.
        assertEquals(res("calendar_widget_oval_background", "drawable"), shadowOf(dayOfMonth.getBackground()).getCreatedFromResId());
        // Every padding cell before the 1st is drawn in grey.
        for (int padding = 0; padding < todaysCell(id) - now.get(Calendar.DATE) + 1; padding++) {
            assertEquals(Color.parseColor("#808080"), ((TextView) row(id, padding).findViewById(res("day_of_month", "id"))).getCurrentTextColor());
        }
    }

    @Test
    public void arrowsMoveTheMonthAcrossTheYearAndReloadTheGrid() {
        int id = placeMonth();
        // Set to December 2090 so the next arrow has to roll over into a new year.
        SharedPrefsUtils.saveCurrentMonth(app(), id, 11);
        SharedPrefsUtils.saveCurrentYear(app(), id, 2090);

        click(find(id, "next_month_img"));
        assertEquals(0, SharedPrefsUtils.getCurrentMonth(app(), id));
        assertEquals(2091, SharedPrefsUtils.getCurrentYear(app(), id));
        // Outside the current year, the header adds ", " and the year.
        assertEquals(Month.JANUARY.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()) + ", 2091", text(id, "month_name"));
        // 1 January 2091 is a Monday: the Sunday-first grid starts on 31 December.
        assertEquals("31", texts(row(id, 0)).get(0));
        assertEquals("1", texts(row(id, 1)).get(0));

        click(find(id, "prev_month_img"));
        // The previous arrow rolls back across the year boundary.
        assertEquals(11, SharedPrefsUtils.getCurrentMonth(app(), id));
        assertEquals(2090, SharedPrefsUtils.getCurrentYear(app(), id));
        assertEquals(Month.DECEMBER.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault()) + ", 2090", text(id, "month_name"));
    }

    /**
     * The providers run on Robolectric's clock, which stands still: both widgets of a kind are
     * drawn within the same millisecond.
     */
    @Test
    @Config(instrumentedPackages = "biz.evvimex.calendarwidget.WidgetProvider")
    public void eachWidgetsButtonsActOnThatWidgetOnly() throws Exception {
        int first = placeMonth();
        int second = placeMonth();
        // Only the first widget's arrow is pressed.
        click(find(first, "next_month_img"));
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // The modulo wraps December (11) to January (0).
        assertEquals((month + 1) % 12, SharedPrefsUtils.getCurrentMonth(app(), first));
        // The second widget's saved month is still the current one.
        assertEquals(month, SharedPrefsUtils.getCurrentMonth(app(), second));

        int firstList = placeMonthList();
        placeMonthList();
        // Review, today at 15:00, is added after both lists have loaded. Only the first list is
        // refreshed, and it must show one more row.
        server.addAppointment("u4", "104", "Review", "10", HOUR, false, today + 5 * HOUR);
        click(find(firstList, "refresh_appointments_img"));
        assertEquals(3, count(firstList));
    }

    @Test
    public void monthListShowsAppointmentsFromTodayWithWeekSeparators() {
        int id = placeMonthList();

        // The header shows today's short weekday name.
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date()), text(id, "current_day_name"));
        // Two rows: today's row with Standup, and next week's row with Holiday. Unchecked is left
        // out.
        assertEquals(2, count(id));
        Calendar now = Calendar.getInstance();
        assertEquals(Arrays.asList(String.valueOf(now.get(Calendar.DATE)), new DateFormatSymbols().getShortWeekdays()[now.get(Calendar.DAY_OF_WEEK)],
                "[" + BLUE + "]", "Standup", times(today, today + HOUR)), texts(row(id, 0)));
        List<String> nextWeek = texts(row(id, 1));
        // Next week's row begins with a date range separator, recognised by its " - ".
        assertTrue(nextWeek.get(0).contains(" - "));
        // After three leading texts come the colour and the name, and an all-day appointment shows
        // "All day" where a time range would go.
        assertEquals(Arrays.asList("[" + BLUE + "]", "Holiday", "All day"), nextWeek.subList(3, 6));
    }

    @Test
    public void monthListIsInDateOrderBelowApi24Too() throws Exception {
        List<String> expected = new ArrayList<>(Arrays.asList("Standup"));
        // Adds 27 appointments, one per day at 11:00. Holiday, seven days on at 10:00, sorts
        // before Day 7, so it is inserted at index 7 (Standup is 0 and Days 1 to 6 are 1 to 6).
        for (int day = 1; day < 28; day++) {
            server.addAppointment("d" + day, "2" + day, "Day " + day, "10", HOUR, false, today + day * DAY + HOUR);
            expected.add("Day " + day);
        }
        expected.add(7, "Holiday");
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is set to M (23), below 24, to run the older code path. The real value is
        // restored in finally so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            int id = placeMonthList();
            List<String> names = new ArrayList<>();
            for (int position = 0; position < count(id); position++) {
                List<String> texts = texts(row(id, position));
                // Rows may start with separator or day texts, so the name is taken as the text
                // right after the colour marker.
                names.add(texts.get(texts.indexOf("[" + BLUE + "]") + 1));
            }
            assertEquals(expected, names);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void weekShowsSevenDaysFromToday() {
        int id = placeWeek();

        // One row for each of the seven days starting today.
        assertEquals(7, count(id));
        // Today's row: after its two leading texts come Standup's colour, name and time range.
        assertEquals(Arrays.asList("[" + BLUE + "]", "Standup", times(today, today + HOUR)), texts(row(id, 0)).subList(2, 5));
        Calendar day = Calendar.getInstance();
        for (int position = 1; position < 7; position++) {
            day.add(Calendar.DATE, 1);
            View dayRow = row(id, position);
            boolean otherMonth = day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH);
            // A day's month name is shown only when that day falls in a different month from
            // today.
            assertEquals(otherMonth ? View.VISIBLE : View.GONE, dayRow.findViewById(res("month_name", "id")).getVisibility());
            assertEquals(String.valueOf(day.get(Calendar.DATE)), ((TextView) dayRow.findViewById(res("day_of_month", "id"))).getText());
            // The other six seeded days have no appointments, so each row shows "No appointments".
            assertTrue(texts(dayRow).contains("No appointments"));
        }
    }

    @Test
    public void refreshReloadsTheList() throws Exception {
        int id = placeMonthList();
        server.addAppointment("u4", "104", "Review", "10", HOUR, false, today + 5 * HOUR);

        click(find(id, "refresh_appointments_img"));

        // The refresh makes the factory reload from the server, adding the Review row.
        assertEquals(3, count(id));
        // Review, today at 15:00, sorts between Standup and next week's Holiday into row 1.
        assertEquals("Review", texts(row(id, 1)).get(1));
    }

    @Test
    public void tapsOpenTheAppThroughDeeplinks() throws Exception {
        int month = placeMonth();
        click(find(month, "add_appointment_img"));
        // The add button opens the compose deeplink.
        assertEquals("vnccalendar://compose", nextDeeplink());
        // The month header, the logo and the empty view all open the main screen.
        for (String view : new String[]{"month_name", "calendar_widget_logo_img", "calendar_widget_empty_view"}) {
            click(find(month, view));
            assertEquals("vnccalendar://main", nextDeeplink());
        }
        tapRow(month, todaysCell(month));
        // A day cell opens that day's details, ending in yyyyMMdd.
        assertEquals("vnccalendar://details/" + day(today), nextDeeplink());

        int list = placeMonthList();
        tapRow(list, 0);
        // An appointment row's link carries the appointment's second seeded value, 101, and its
        // day.
        assertEquals("vnccalendar://appointment_details/101/" + day(today), nextDeeplink());

        int week = placeWeek();
        // The week widget's appointment item is clicked directly rather than through the list's
        // template.
        click(row(week, 0).findViewById(res("calendar_widget_root_week_appointment_item", "id")));
        assertEquals("vnccalendar://appointment_details/101/" + day(today), nextDeeplink());
    }

    @Test
    public void loggedOutWidgetsStayEmptyAndActionsAskToLogIn() {
        // A null token means logged out.
        SharedPrefsUtils.putString(app(), "auth-token", null);
        String unauthorized = app().getString(res("calendar_widget_nothing_to_show_there_unauthorized", "string"));
        int month = placeMonth();
        for (int id : new int[]{month, placeMonthList(), placeWeek()}) {
            // Every widget stays empty and shows the unauthorized message.
            assertEquals(0, count(id));
            assertEquals(unauthorized, text(id, "calendar_widget_empty_view"));
        }

        // Both actions must show the log-in toast without acting: two toasts, the saved month left
        // as it was, and no activity started.
        click(find(month, "next_month_img"));
        click(find(month, "add_appointment_img"));
        assertEquals(app().getString(res("calendar_widget_login_to_the_app_first", "string")), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), SharedPrefsUtils.getCurrentMonth(app(), month));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The header still opens the app even while logged out.
        click(find(month, "month_name"));
        assertEquals("vnccalendar://main", nextDeeplink());
    }

    @Test
    public void cordovasUpdateWidgetRefreshesEveryWidget() throws Exception {
        SharedPrefsUtils.putString(app(), "auth-token", null);
        // The widgets are placed while logged out, and the token is stored only afterwards, so
        // only the update can change what they show.
        int[] ids = {placeMonth(), placeMonthList(), placeWeek()};
        PluginManager pluginManager = WidgetHost.cordova();
        SharedPrefsUtils.putString(app(), "auth-token", "token-1");

        pluginManager.exec("AndroidCalendarWidgetPlugin", "updateWidget", "callback-1", "[]");
        // The plugin's call only sends broadcasts, and they take effect once delivered.
        WidgetHost.deliverBroadcasts();

        String loggedIn = app().getString(res("calendar_widget_nothing_to_show_there", "string"));
        for (int id : ids) {
            assertEquals(loggedIn, text(id, "calendar_widget_empty_view"));
            assertTrue(count(id) > 0);
        }
        // The plugin returns false for any action other than updateWidget.
        assertFalse(pluginManager.getPlugin("AndroidCalendarWidgetPlugin").execute("other", new JSONArray(), null));
    }

    @Test
    public void failuresShowTheCachedListAndAreRecorded() {
        int id = placeMonthList();
        server.stop();

        // With the server stopped, the refresh fails.
        click(find(id, "refresh_appointments_img"));

        // Standup still shows from the cache, after the day number, the weekday and the colour.
        assertEquals("Standup", texts(row(id, 0)).get(3));
        assertEquals(2, count(id));
        String failures = SharedPrefsUtils.getString(app(), "calendarWidgetFailedRequests");
        // Two failure entries are logged, counted the same way as in RulesTest.failures.
        assertEquals(2, failures.split("timeStamp").length - 1);
    }
}
