/*
 * Runs one scripted session and prints what each widget shows, with no assertions. It seeds the
 * server with a plain calendar, a numbered-colour calendar and a linked calendar, with
 * appointments from today 09:00 up to a month ahead. Then it stores the login, places the month,
 * month-list and week widgets, and prints each one. It presses the month widget's next arrow and
 * prints again. Finally it calls the Cordova plugin's updateWidget, delivers the broadcasts that
 * call sent, and prints the reloaded month title and row counts.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.app;
import static biz.evvimex.calendarwidget.WidgetHost.click;
import static biz.evvimex.calendarwidget.WidgetHost.count;
import static biz.evvimex.calendarwidget.WidgetHost.find;
import static biz.evvimex.calendarwidget.WidgetHost.place;
import static biz.evvimex.calendarwidget.WidgetHost.row;
import static biz.evvimex.calendarwidget.WidgetHost.texts;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;
import calendarserver.CalendarServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The start (mvn -q test -Dtest=WidgetsExample): stands where the launcher and the web app stand
 * and prints what each widget shows. The calendar server is its stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetsExample {
    private static final long HOUR = 3600000L;

    @Test
    public void run() throws Exception {
        CalendarServer server = new CalendarServer("example-token");
        server.addFolder("10", "Work", true, 0, "#42a5f6");
        server.addFolder("11", "Family", true, 3, null);
        server.addLink("12", "Team", true, "#e91e63", "team@example.com", 7);
        Calendar calendar = Calendar.getInstance();
        // Today at 09:00:00. The milliseconds keep their current value because only the other
        // fields are set.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 9, 0, 0);
        long today = calendar.getTimeInMillis();
        // A fifteen-minute appointment that starts three times: today, tomorrow and the day after,
        // all at 09:00.
        server.addAppointment("u1", "101", "Standup", "10", HOUR / 4, false, today, today + 24 * HOUR, today + 48 * HOUR);
        server.addAppointment("u2", "102", "Dentist", "11", HOUR, false, today + 2 * 24 * HOUR + 7 * HOUR);
        // The linked calendar's appointment names its folder as zid and rid joined with a colon,
        // and it is marked all-day.
        server.addAppointment("u3", "103", "Team offsite", "team@example.com:7", 24 * HOUR, true, today + 9 * 24 * HOUR);
        // Thirty days ahead, so it appears only after the month widget moves to the next month.
        server.addAppointment("u4", "104", "Planning", "10", 2 * HOUR, false, today + 30 * 24 * HOUR);

        // What the app stores after login.
        SharedPrefsUtils.putString(app(), "auth-token", "example-token");
        SharedPrefsUtils.putString(app(), "apiUrl", server.start());

        int month = place(WidgetProviderMonth.class, "calendar_widget_layout_month", WidgetRemoteViewsServiceMonth.class);
        // The month grid is printed seven cells per line, one week each. The list widgets are
        // printed one row per line.
        print("Month widget", month, 7);
        int monthList = place(WidgetProviderMonthList.class, "calendar_widget_layout_month_list", WidgetRemoteViewsServiceMonthList.class);
        print("Month-list widget", monthList, 1);
        int week = place(WidgetProviderWeek.class, "calendar_widget_layout_week", WidgetRemoteViewsServiceWeek.class);
        print("Week widget", week, 1);

        click(find(month, "next_month_img"));
        print("Month widget after the next arrow", month, 7);

        WidgetHost.cordova().exec("AndroidCalendarWidgetPlugin", "updateWidget", "example", "[]");
        // exec only sends broadcasts. Delivering them makes the widgets reload before the title
        // and counts are read.
        WidgetHost.deliverBroadcasts();
        System.out.println("updateWidget: month \"" + ((TextView) find(month, "month_name")).getText() + "\", month list "
                + count(monthList) + " rows, week " + count(week) + " rows");
        server.stop();
    }

    /**
     * The widget's header, then its rows, columns at a time.
     */
    private static void print(String title, int widgetId, int columns) {
        StringBuilder out = new StringBuilder("== " + title + " ==\n");
        List<String> cells = new ArrayList<>();
        for (int position = 0; position < count(widgetId); position++) {
            // All cells are collected first so the loop below can cut them into lines.
            cells.add(String.join(" ", texts(row(widgetId, position))));
        }
        // The header line: texts skips the nested list, so the rows are not repeated here.
        out.append(String.join(" ", texts(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId)))).append('\n');
        for (int i = 0; i < cells.size(); i += columns) {
            // Math.min cuts the last line short: for example, 10 cells at 7 columns print as lines
            // of 7 and 3.
            out.append("  ").append(String.join(" | ", cells.subList(i, Math.min(i + columns, cells.size())))).append('\n');
        }
        System.out.print(out);
    }
}
