/*
 * Checks the rules the widgets depend on: folder colours, folder and appointment requests, the
 * offline caches, the failure log, appointment dates and the month grid's padding. Before each
 * test, setUp seeds a local CalendarServer with a checked calendar, an unchecked calendar and a
 * linked calendar, plus one appointment in each of the first two. It then stores the server's URL
 * and token under the keys the requests read. Tests either call the requests directly and block on
 * their result, or place widgets through WidgetHost. They then assert on the result and on what
 * was left in preferences. tearDown stops the server after every test.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.app;
import static biz.evvimex.calendarwidget.WidgetHost.count;
import static biz.evvimex.calendarwidget.WidgetHost.place;
import static biz.evvimex.calendarwidget.WidgetHost.res;
import static biz.evvimex.calendarwidget.WidgetHost.row;
import static biz.evvimex.calendarwidget.WidgetHost.text;
import static biz.evvimex.calendarwidget.WidgetHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.view.View;

import biz.evvimex.calendarwidget.models.Appointment;
import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.rest.FetchAppointmentsRequest;
import biz.evvimex.calendarwidget.rest.GetFoldersRequest;
import biz.evvimex.calendarwidget.utils.FolderUtils;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;
import calendarserver.CalendarServer;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The rules and error paths that the widgets rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class RulesTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    static final long DAY = 24 * 3600000L;
    static final String BLUE = "#42a5f6";

    CalendarServer server;
    /**
     * Taken once per test instance. The seeded appointments, the fetch window and the check in the
     * date test are all measured from it.
     */
    long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        // The server is built with "token-1", the same token stored under "auth-token" below. The
        // error test later stores a different token to make the server answer with an error.
        server = new CalendarServer("token-1");
        server.addFolder("10", "Work", true, 0, BLUE);
        server.addFolder("11", "Hidden", false, 5, null);
        server.addLink("12", "Team", true, null, "team@example.com", 7);
        // Both appointments start one day ahead, inside the seven-day fetch window. Standup is in
        // checked folder 10 and Unchecked is in unchecked folder 11, so only the folder's checked
        // flag decides whether each one is shown.
        server.addAppointment("u1", "101", "Standup", "10", 3600000L, false, now + DAY);
        server.addAppointment("u2", "102", "Unchecked", "11", 3600000L, false, now + DAY);
        // start() returns the address the requests must call, so it is saved as "apiUrl" before
        // any request runs.
        SharedPrefsUtils.putString(app(), "apiUrl", server.start());
        SharedPrefsUtils.putString(app(), "auth-token", "token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the fields that FolderUtils.getColor reads before calling it, then stores the result in
     * folderColor, as a fetched folder would carry it.
     */
    static FolderModel folder(String id, String rgb, int color, String owner) {
        FolderModel folder = new FolderModel();
        folder.id = id;
        folder.rgb = rgb;
        folder.color = color;
        folder.owner = owner;
        folder.folderColor = FolderUtils.getColor(folder);
        return folder;
    }

    static ArrayList<FolderModel> folders() throws Exception {
        // submit() returns a future, and get() blocks the test until the request has finished.
        return new GetFoldersRequest(app()).submit().get();
    }

    ArrayList<Appointment> fetch(ArrayList<FolderModel> folders) throws Exception {
        // Asks for the window from now to seven days later, which holds both seeded appointments.
        return new FetchAppointmentsRequest(app(), now, now + 7 * DAY, folders).submit().get();
    }

    static int failures() {
        String failures = SharedPrefsUtils.getString(app(), "calendarWidgetFailedRequests");
        // Counts log entries by splitting on "timeStamp": n entries give n + 1 pieces, so two
        // entries give 3 pieces and a count of 2. A log that was never written reads as null and
        // counts as 0.
        return failures == null ? 0 : failures.split("timeStamp").length - 1;
    }

    @Test
    public void folderColourIsRgbThenTheNumberedColoursCodeThenTheOwnersDefault() {
        // Precedence: an rgb value wins even when a colour number is set. With no rgb, colour 3
        // maps to "#66bb6a". With neither, a folder that has an owner gets the blue default.
        assertEquals("#123456", folder("1", "#123456", 5, null).folderColor);
        assertEquals("#66bb6a", folder("1", null, 3, null).folderColor);
        assertEquals(BLUE, folder("1", null, 0, "someone@example.com").folderColor);
    }

    @Test
    public void folderColourByIdFindsPlainSharedAndSubFolders() {
        FolderModel work = folder("10", "#111111", 0, null);
        work.folders = new ArrayList<>(Arrays.asList(folder("20", "#222222", 0, null)));
        FolderModel link = folder("12", "#333333", 0, "team@example.com");
        link.zid = "team@example.com";
        link.rid = 7;
        ArrayList<FolderModel> folders = new ArrayList<>(Arrays.asList(work, link));

        assertEquals("#111111", FolderUtils.getFolderColorById("10", folders));
        assertEquals("#222222", FolderUtils.getFolderColorById("20", folders));
        // A linked folder is looked up by its zid and rid joined with a colon, not by its plain
        // id.
        assertEquals("#333333", FolderUtils.getFolderColorById("team@example.com:7", folders));
        // An id that matches nothing falls back to "#000099".
        assertEquals("#000099", FolderUtils.getFolderColorById("99", folders));
    }

    @Test
    public void foldersAreTheRootsCalendarsThenItsLinksEachColoured() throws Exception {
        List<String> found = new ArrayList<>();
        for (FolderModel folder : folders()) {
            found.add(folder.id + " " + folder.folderColor);
        }
        // Order and colours as the request builds them. The root's calendars come first, 10 then
        // 11, and the link 12 comes last. Folder 11 has colour number 5 and no rgb, so it gets
        // "#F1524A". The link has no rgb but has an owner, so it gets the blue default.
        assertEquals(Arrays.asList("10 " + BLUE, "11 #F1524A", "12 " + BLUE), found);
    }

    @Test
    public void anUnparseableFolderListGivesAnEmptyList() throws Exception {
        // With the server stopped, the only folder text left is this cached value. It cannot be
        // parsed, and the request must still complete with an empty list rather than fail.
        SharedPrefsUtils.putString(app(), "offlineFoldersParam", "<html>not a folder list</html>");
        server.stop();

        assertTrue(folders().isEmpty());
    }

    @Test
    public void appointmentsComeFromCheckedFoldersOnlyColouredByFolderAndCached() throws Exception {
        ArrayList<Appointment> found = fetch(folders());

        // Unchecked is left out because folder 11 is unchecked, even though it falls inside the
        // window.
        assertEquals(1, found.size());
        assertEquals("Standup", found.get(0).name);
        assertEquals(BLUE, found.get(0).colorHash);
        // A successful fetch stores its answer under "offlineAppointmentsParam".
        assertTrue(SharedPrefsUtils.getString(app(), "offlineAppointmentsParam").contains("Standup"));
    }

    @Test
    public void noCheckedFolderClearsTheCacheAndFindsNothing() throws Exception {
        SharedPrefsUtils.putString(app(), "offlineAppointmentsParam", "{\"appt\":[]}");

        assertTrue(fetch(new ArrayList<>(Arrays.asList(folder("11", null, 5, null)))).isEmpty());
        assertEquals("", SharedPrefsUtils.getString(app(), "offlineAppointmentsParam"));
    }

    @Test
    public void anErrorAnswerIsRecordedAndAnsweredFromTheCache() throws Exception {
        ArrayList<FolderModel> folders = folders();
        // The first fetch fills the cache. Swapping the token afterwards makes the second call get
        // an error answer from the server.
        fetch(folders);
        SharedPrefsUtils.putString(app(), "auth-token", "expired");

        ArrayList<Appointment> found = fetch(folders);

        assertEquals("Standup", found.get(0).name);
        assertEquals(1, failures());
        // The logged request shows the folder query: the checked folders 10 and 12 joined with OR,
        // and unchecked 11 left out.
        assertTrue(SharedPrefsUtils.getString(app(), "calendarWidgetFailedRequests").contains("inid:10 OR inid:12"));
    }

    @Test
    public void appointmentDateIsItsDateThenUtcDateThenItsFirstInstanceThenNow() {
        Date date = new Date(1000);
        assertEquals(date, new Appointment("", "", "", date).getDate());
        Appointment parsed = new Gson().fromJson("{\"inst\":[{\"s\":5000}]}", Appointment.class);
        // With no date and no utcDate, the start "s" of the first entry in "inst" is used, here
        // 5000 ms.
        assertEquals(new Date(5000), parsed.getDate());
        parsed.utcDate = "20240115";
        // utcDate is read as year, month, day: "20240115" becomes local midnight on 15 January
        // 2024. GregorianCalendar's month 0 is January. It takes precedence over inst.
        assertEquals(new GregorianCalendar(2024, 0, 15).getTime(), parsed.getDate());
        // With no date source at all, getDate gives the current time, which is at least the now
        // captured earlier.
        assertTrue(new Appointment("", "", "", null).getDate().getTime() >= now);
    }

    /**
     * March 2026 runs from a Sunday to a Tuesday.
     */
    static List<String> march2026(Locale locale) {
        Locale defaultLocale = Locale.getDefault();
        // The default locale decides which weekday the grid starts on. It is restored in finally
        // so later tests keep their own first day.
        Locale.setDefault(locale);
        try {
            int id = place(WidgetProviderMonth.class, "calendar_widget_layout_month", WidgetRemoteViewsServiceMonth.class);
            // Month 2 is March, because months are counted from 0.
            SharedPrefsUtils.saveCurrentMonth(app(), id, 2);
            SharedPrefsUtils.saveCurrentYear(app(), id, 2026);
            // WidgetHost turns this into onDataSetChanged on the widget's factory, so the grid is
            // rebuilt for the saved March 2026 instead of the current month.
            AppWidgetManager.getInstance(app()).notifyAppWidgetViewDataChanged(id, res("appointments_list", "id"));
            // Element 0 is the header of the first weekday column. Every element after it is the
            // first text of one grid cell, so grid index i + 1 is cell i.
            List<String> grid = new ArrayList<>(Arrays.asList(text(id, "day_of_week_0")));
            for (int position = 0; position < count(id); position++) {
                grid.add(texts(row(id, position)).get(0));
            }
            return grid;
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }

    @Test
    public void monthGridIsPaddedToWholeWeeksFromTheLocalesFirstDay() {
        List<String> mondayFirst = march2026(Locale.UK);
        // Monday first: 1 March is a Sunday, so six padding days from Monday 23 February fill
        // cells 0 to 5. Cell 5 (index 6) is 28 February, and 1 March sits at index 7.
        assertEquals(Arrays.asList("Mon", "23", "28", "1"), Arrays.asList(mondayFirst.get(0), mondayFirst.get(1), mondayFirst.get(6), mondayFirst.get(7)));
        // 31 March falls on a Tuesday at cell 36. Five April days finish that week on Sunday 5
        // April, giving 42 cells, or six whole weeks, with "5" at index 42.
        assertEquals(Arrays.asList(42, "5"), Arrays.asList(mondayFirst.size() - 1, mondayFirst.get(42)));

        List<String> sundayFirst = march2026(Locale.US);
        assertEquals(Arrays.asList("Sun", "1"), sundayFirst.subList(0, 2));
        // Sunday first: no leading padding, and 31 March is cell 30 (index 31). April 1 to 4
        // complete the week on Saturday, giving 35 cells, with "4" at index 35.
        assertEquals(Arrays.asList(35, "31", "4"), Arrays.asList(sundayFirst.size() - 1, sundayFirst.get(31), sundayFirst.get(35)));
    }

    @Test
    public void todayWithoutAppointmentsSaysSo() {
        // The only appointment is a day ahead, so today has none in every list widget.
        String noneToday = app().getString(res("calendar_widget_no_appointments_today", "string"));
        int list = place(WidgetProviderMonthList.class, "calendar_widget_layout_month_list", WidgetRemoteViewsServiceMonthList.class);
        View today = row(list, 0);
        // Today's row comes first even with nothing in it, followed by a row for the appointment a
        // day ahead.
        assertEquals(2, count(list));
        assertEquals(noneToday, texts(today).get(0));
        // In today's empty row, the appointment part is hidden and only the message shows.
        assertEquals(View.GONE, today.findViewById(res("calendar_widget_root_week_appointment_item", "id")).getVisibility());

        int week = place(WidgetProviderWeek.class, "calendar_widget_layout_week", WidgetRemoteViewsServiceWeek.class);
        // The week widget's first day shows the same message somewhere in its row.
        assertTrue(texts(row(week, 0)).contains(noneToday));
    }
}
