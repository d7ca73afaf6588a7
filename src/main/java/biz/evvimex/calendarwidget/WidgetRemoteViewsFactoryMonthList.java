/*
 * Builds the rows of a scrollable month-list app widget from fetched calendar appointments.
 * onDataSetChanged lays out a run of days starting at today's local midnight (up to 28, padded to
 * the end of the week when it spills into the next month), then fetches folders and the
 * appointments in that range. It keeps one row per appointment instance that falls on a shown day
 * and sorts the rows by start time. getViewAt then renders each row, comparing it with the row
 * before it to decide whether to draw a week separator and a day header. The collections rebuilt
 * by onDataSetChanged are the shared state every later view call reads, so views are only
 * meaningful after a refresh has run.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import biz.evvimex.calendarwidget.models.Appointment;
import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.models.InstanceData;
import biz.evvimex.calendarwidget.rest.FetchAppointmentsRequest;
import biz.evvimex.calendarwidget.rest.GetFoldersRequest;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WidgetRemoteViewsFactoryMonthList implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "WidgetRemoteViewsFactoryMonthList";
    private Context context;
    /**
     * Before the fetch, holds one empty placeholder per displayed day. After a successful fetch,
     * it is replaced by the fetched instances sorted by start time, with today's placeholder put
     * first when today has none.
     */
    private ArrayList<Appointment> appointments;
    /**
     * Keyed by the "yyyyMMdd" label of a displayed day; only days with at least one fetched
     * instance get a key.
     */
    private Map<String, ArrayList<Appointment>> appointmentsByDates;
    /**
     * The "yyyyMMdd" labels of every displayed day, in order. Fetched instances whose start label
     * is not in this list are dropped.
     */
    private List<String> datesOnWidget;
    /**
     * Maps Calendar.WEEK_OF_YEAR to the labels of the displayed days in that week, in list order.
     * The row renderer uses it to print the first and last date of a week separator.
     */
    private Map<Integer, ArrayList<String>> weeksMap;
    private static final int MAX_DAYS_IN_LIST = 28;
    /**
     * Stays -1 when the intent carried no data URI.
     */
    private int widgetId = -1;

    public WidgetRemoteViewsFactoryMonthList(Context ctx, Intent intent) {
        context = ctx;
        Uri data = intent.getData();
        if (data != null) {
            // The widget id is the whole scheme-specific part of the data URI, so a part of "42"
            // gives 42. A non-numeric part makes parseInt throw from the constructor.
            widgetId = Integer.parseInt(data.getSchemeSpecificPart());
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onDataSetChanged() {
        Log.i(TAG, "onDataSetChanged()");
        // Each refresh reuses or creates the four collections, so nothing from a previous refresh
        // survives into this one.
        if (appointments != null) {
            appointments.clear();
        } else {
            appointments = new ArrayList<>();
        }
        if (appointmentsByDates != null) {
            appointmentsByDates.clear();
        } else {
            appointmentsByDates = new HashMap<>();
        }
        if (datesOnWidget != null) {
            datesOnWidget.clear();
        } else {
            datesOnWidget = new ArrayList<>();
        }
        if (weeksMap != null) {
            weeksMap.clear();
        } else {
            weeksMap = new HashMap<>();
        }
        Log.i(TAG, "[onDataSetChanged] widgetId = " + widgetId);
        // Without an auth token the refresh stops here with every collection empty, so getCount
        // reports 0 and no progress flag is written.
        if (TextUtils.isEmpty(SharedPrefsUtils.getString(context, "auth-token"))) {
            Log.w(TAG, "[onDataSetChanged] not logged in to the VNCcalendar");
            return;
        }
        showProgress(true);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
        Log.i(TAG, "[onDataSetChanged] first day of week = " + firstDayOfWeek);
        Calendar calendar = Calendar.getInstance();
        try {
            // Formatting today as a "yyyyMMdd" label and parsing it back drops the time of day,
            // which leaves the calendar at local midnight. If parsing fails, the calendar keeps
            // the current time.
            calendar.setTime(sdf.parse(sdf.format(new Date())));
        } catch (ParseException e) {
            e.printStackTrace();
        } // 00:00 current day local time
        int year = calendar.get(Calendar.YEAR);
        int monthNumber = calendar.get(Calendar.MONTH);
        int dayNumber = calendar.get(Calendar.DAY_OF_MONTH);
        Date currentDate = calendar.getTime();
        // This placeholder row stands for today and may be put back at the top after the fetch.
        Appointment todayAppointment = new Appointment("", "", "", currentDate);
        appointments.add(todayAppointment);
        datesOnWidget.add(sdf.format(todayAppointment.getDate()));
        GregorianCalendar gc = new GregorianCalendar(year, monthNumber, 1);
        int lastDayOfCurrMonth = gc.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Adds the remaining days of the current month after today, stopping at 28 entries in
        // total. For today the 29th of a 30-day month, i=1 adds the 30th, and i=2 would give 31 >
        // 30, so the loop breaks with 2 entries.
        for (int i = 1; i < MAX_DAYS_IN_LIST; i++) {
            int needDay = dayNumber + i;
            if (needDay > lastDayOfCurrMonth) {
                break;
            }
            GregorianCalendar gc1 = new GregorianCalendar(year, monthNumber, needDay);
            Date needDate = gc1.getTime();
            Appointment appointment = new Appointment("", "", "", needDate);
            appointments.add(appointment);
            datesOnWidget.add(sdf.format(appointment.getDate()));
        }
        // Only when the current month ran out before 28 entries does the list continue into the
        // next month and then get padded to the end of that week.
        if (appointments.size() < MAX_DAYS_IN_LIST) {
            int nextMonth = monthNumber;
            int nextYear = year;
            // December (11) rolls over to January (0) of the following year.
            nextMonth++;
            if (nextMonth == 12) {
                nextYear++;
                nextMonth = 0;
            }
            int daysCount = new GregorianCalendar(year, monthNumber, 1)
                    .getActualMaximum(Calendar.DAY_OF_MONTH);
            // Adds days 1, 2, ... of the next month until there are 28 entries or i reaches
            // daysCount, the length of the current month. For today the 20th of a 30-day month,
            // days 20–30 give 11 entries, so days 1–17 of the next month are added.
            for (int i = 1; (appointments.size() < MAX_DAYS_IN_LIST) &&
                    (appointments.size() != MAX_DAYS_IN_LIST) && (i != daysCount); i++) {
                GregorianCalendar gc1 = new GregorianCalendar(nextYear, nextMonth, i);
                Date needDate = gc1.getTime();
                Appointment appointment = new Appointment("", "", "", needDate);
                appointments.add(appointment);
                datesOnWidget.add(sdf.format(appointment.getDate()));
            }
            Calendar calendar1 = Calendar.getInstance();
            Date lastDay = appointments.get(appointments.size() - 1).getDate();
            calendar1.setTime(lastDay);
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so with Sunday-first weeks a value of
            // 7 already ends a week.
            int lastWeekDay = calendar1.get(Calendar.DAY_OF_WEEK);
            // shift so that 7 is the last day of the week when weeks start on Monday
            if (firstDayOfWeek == Calendar.MONDAY) {
                lastWeekDay -= 1;
                if (lastWeekDay == 0) {
                    lastWeekDay = 7;
                }
            }
            // Pads the list up to the last day of its week. With Monday-first weeks, a final
            // Thursday (5, shifted to 4) gives spaceInLastWeek 3, adding Friday, Saturday and
            // Sunday.
            if (lastWeekDay != 7) {
                int spaceInLastWeek = 7 - lastWeekDay;
                int currDay = calendar1.get(Calendar.DAY_OF_MONTH);
                for (int i = 1; i < spaceInLastWeek + 1; i++) {
                    // GregorianCalendar is lenient by default, so currDay + i past the end of the
                    // month rolls into the following month.
                    GregorianCalendar gc1 = new GregorianCalendar(nextYear, nextMonth, currDay + i);
                    Date needDate = gc1.getTime();
                    Appointment appointment = new Appointment("", "", "", needDate);
                    appointments.add(appointment);
                    datesOnWidget.add(sdf.format(appointment.getDate()));
                }
            }
        }
        // Groups every displayed day's label by week number. The grouping follows WEEK_OF_YEAR
        // from the default Calendar, so it uses the same week numbers as the row renderer.
        for (Appointment app : appointments) {
            Calendar calendar1 = Calendar.getInstance();
            Date date = app.getDate();
            calendar1.setTime(date);
            int weekNumber = calendar1.get(Calendar.WEEK_OF_YEAR);
            ArrayList<String> datesList = weeksMap.get(weekNumber);
            if (datesList == null) {
                datesList = new ArrayList<>();
            }
            datesList.add(sdf.format(app.getDate()));
            weeksMap.put(weekNumber, datesList);
        }
        // fetch appointments
        try {
            // Both requests are waited on with get(), so this refresh blocks until folders and
            // then appointments arrive. The appointment request needs the folder list first.
            ArrayList<FolderModel> folderModels = new GetFoldersRequest(context).submit().get();
            // The requested range runs from the first displayed day's midnight to the last
            // displayed day's midnight, in epoch milliseconds.
            ArrayList<Appointment> fetchedEvents = new FetchAppointmentsRequest(context,
                    appointments.get(0).getDate().getTime(),
                    appointments.get(appointments.size() - 1).getDate().getTime(),
                    folderModels).submit().get();
            // An appointment can have several instances. Each instance starting on a displayed day
            // becomes its own row, dated at that instance's start, carrying the appointment's uid,
            // colour, name, duration, all-day flag and invite id.
            for (Appointment appointment : fetchedEvents) {
                for (InstanceData data : appointment.instanceData) {
                    Date date = new Date(data.startTime);
                    String dateLabel = sdf.format(date);
                    if (datesOnWidget.contains(dateLabel)) {
                        ArrayList<Appointment> list = appointmentsByDates.get(dateLabel);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        Appointment newAppointment = new Appointment(appointment.uid,
                                appointment.colorHash, appointment.name, date);
                        // utcDate holds the day label, which is later passed to the click intent.
                        newAppointment.utcDate = dateLabel;
                        newAppointment.duration = appointment.duration;
                        newAppointment.allDay = appointment.allDay;
                        newAppointment.inviteId = appointment.inviteId;
                        list.add(newAppointment);
                        appointmentsByDates.put(dateLabel, list);
                    }
                }
            }
            // HashMap key order is arbitrary, so the flattened list only gets its order from the
            // sort below.
            ArrayList<Appointment> allEventsList = new ArrayList<>();
            for (String date : appointmentsByDates.keySet()) {
                allEventsList.addAll(appointmentsByDates.get(date));
            }
            // From here on, only fetched instances are listed. If anything above throws, the catch
            // leaves appointments as the placeholder days.
            appointments = allEventsList;
            // Collections.sort, unlike List.sort, works below API 24 too.
            Collections.sort(appointments, new Comparator<Appointment>() {
                @Override
                public int compare(Appointment appointment, Appointment t1) {
                    // Orders rows by start instant. Collections.sort is stable, so instances with
                    // equal starts keep their flattened order.
                    if (appointment.getDate().before(t1.getDate())) {
                        return -1;
                    } else if (appointment.getDate().after(t1.getDate())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            // When today has no instances, today's empty placeholder leads the list so the
            // renderer can show the "no appointments today" row.
            if (!appointmentsByDates.containsKey(sdf.format(calendar.getTime()))) {
                appointments.add(0, todayAppointment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This clears the loading flag only after a refresh that got past the login check.
        showProgress(false);
    }

    /**
     * Stores the loading state in shared preferences under the widget id as the key. It then asks
     * WidgetProviderMonthList to redraw, so the provider can read the flag.
     */
    private void showProgress(boolean show) {
        SharedPrefsUtils.putBoolean(context, String.valueOf(widgetId), show);
        WidgetProviderMonthList.updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Dropping the references makes later getCount and getItemId calls see null and return
        // their empty results.
        context = null;
        widgetId = -1;
        appointments = null;
        appointmentsByDates = null;
        datesOnWidget = null;
        weeksMap = null;
    }

    @Override
    public int getCount() {
        return appointments == null ? 0 : appointments.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The index is checked against the current list because the host can ask for positions
        // after a refresh has shrunk it.
        if (position == AdapterView.INVALID_POSITION ||
                appointments == null || appointments.isEmpty() || position >= appointments.size()) {
            return null;
        }
        return getViewForAppointment(appointments.get(position), position);
    }

    /**
     * Builds one row. A row shows a week separator when its week number differs from the previous
     * row's, and a day header when its day-of-year differs. Today's row overrides the separator to
     * show either nothing or the no-appointments text.
     */
    private RemoteViews getViewForAppointment(Appointment appointment, int position) {
        Log.d(TAG, "[getViewForAppointment], appointment: " + appointment);
        final String DAY_OF_WEEK = "day_of_week";
        // Position 0 never has a previous row, so it always opens a week and a day.
        boolean hasPrevious = position > 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(appointment.getDate());
        Calendar prevCalendar = null;
        if (hasPrevious) {
            prevCalendar = Calendar.getInstance();
            prevCalendar.setTime(appointments.get(position - 1).getDate());
        }
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(new Date());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String todayLabel = sdf.format(new Date());
        boolean isToday = todayCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
                todayCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        boolean hasCurrentWeek = hasPrevious && (prevCalendar != null) &&
                (currentWeek == prevCalendar.get(Calendar.WEEK_OF_YEAR));
        boolean hasCurrentDay = hasPrevious && (calendar.get(Calendar.DAY_OF_YEAR) == prevCalendar.get(Calendar.DAY_OF_YEAR));
        // Layouts and view ids are looked up by resource name at run time through getIdentifier
        // rather than through generated R constants.
        RemoteViews rv = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier(
                "calendar_widget_month_list_appointment_item", "layout", context.getPackageName()));
        rv.setViewVisibility(context.getResources().getIdentifier("calendar_widget_root_week_appointment_item",
                "id", context.getPackageName()), View.VISIBLE);
        if (hasCurrentWeek) {
            rv.setViewVisibility(context.getResources().getIdentifier("week_separator_text",
                    "id", context.getPackageName()), View.GONE);
        } else {
            rv.setViewVisibility(context.getResources().getIdentifier("week_separator_text",
                    "id", context.getPackageName()), View.VISIBLE);
            // The separator text is the first and last label stored for this week in weeksMap, for
            // example "Mar 4 - Mar 10". If the week is missing or a label won't parse, the
            // exception is logged and the separator keeps its layout text.
            try {
                ArrayList<String> datesList = weeksMap.get(currentWeek);
                Date weekStart = sdf.parse(datesList.get(0));
                Date weekEnd = sdf.parse(datesList.get(datesList.size() - 1));
                String dateString = DateUtils.formatDateTime(context, weekStart.getTime(),
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR) + " - " +
                        DateUtils.formatDateTime(context, weekEnd.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                rv.setTextViewText(context.getResources().getIdentifier("week_separator_text",
                        "id", context.getPackageName()), dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A further row on the same day hides the date column and shows day_info_empty_view in its
        // place. Only the first row of a day shows the day number and name.
        if (hasCurrentDay) {
            rv.setViewVisibility(context.getResources().getIdentifier("day_info_view",
                    "id", context.getPackageName()), View.GONE);
            rv.setViewVisibility(context.getResources().getIdentifier("day_info_empty_view",
                    "id", context.getPackageName()), View.VISIBLE);
            rv.setViewVisibility(context.getResources().getIdentifier("day_separator",
                    "id", context.getPackageName()), View.GONE);
        } else {
            rv.setViewVisibility(context.getResources().getIdentifier("day_info_view",
                    "id", context.getPackageName()), View.VISIBLE);
            rv.setViewVisibility(context.getResources().getIdentifier("day_info_empty_view",
                    "id", context.getPackageName()), View.GONE);
            rv.setViewVisibility(context.getResources().getIdentifier("day_separator",
                    "id", context.getPackageName()), View.VISIBLE);
            rv.setTextViewText(context.getResources().getIdentifier("day_of_month",
                    "id", context.getPackageName()), String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            rv.setTextViewText(context.getResources().getIdentifier(DAY_OF_WEEK,
                    "id", context.getPackageName()),
                    biz.evvimex.calendarwidget.utils.DateUtils.getDayNameByNumber(calendar.get(Calendar.DAY_OF_WEEK)));
        }
        // Today's row with instances hides the week separator. Today's placeholder row instead
        // hides the appointment body and reuses the separator to show the no-appointments string.
        if (isToday) {
            boolean hasEvents = appointmentsByDates.containsKey(todayLabel);
            if (hasEvents) {
                rv.setViewVisibility(context.getResources().getIdentifier("week_separator_text",
                        "id", context.getPackageName()), View.GONE);
                rv.setViewVisibility(context.getResources().getIdentifier("calendar_widget_root_week_appointment_item",
                        "id", context.getPackageName()), View.VISIBLE);
            } else {
                rv.setViewVisibility(context.getResources().getIdentifier("week_separator_text",
                        "id", context.getPackageName()), View.VISIBLE);
                rv.setViewVisibility(context.getResources().getIdentifier("calendar_widget_root_week_appointment_item",
                        "id", context.getPackageName()), View.GONE);
                rv.setTextViewText(context.getResources().getIdentifier("week_separator_text",
                                "id", context.getPackageName()),
                        context.getString(context.getResources().getIdentifier("calendar_widget_no_appointments_today",
                                "string", context.getPackageName())));
            }
            rv.setTextColor(context.getResources().getIdentifier("day_of_month",
                    "id", context.getPackageName()), Color.parseColor("#5896df"));
            rv.setTextColor(context.getResources().getIdentifier(DAY_OF_WEEK,
                    "id", context.getPackageName()), Color.parseColor("#5896df"));
        } else {
            rv.setTextColor(context.getResources().getIdentifier("day_of_month",
                    "id", context.getPackageName()), Color.parseColor("#000000"));
            rv.setTextColor(context.getResources().getIdentifier(DAY_OF_WEEK,
                    "id", context.getPackageName()), Color.parseColor("#808080"));
        }
        try {
            // When colorHash cannot be parsed as a colour, the stripe's background is set to 0,
            // which is fully transparent.
            int color = Color.parseColor(appointment.colorHash);
            rv.setInt(context.getResources().getIdentifier("appointment_color",
                    "id", context.getPackageName()), "setBackgroundColor", color);
        } catch (Exception e) {
            rv.setInt(context.getResources().getIdentifier("appointment_color",
                    "id", context.getPackageName()), "setBackgroundColor", 0);
            e.printStackTrace();
        }
        rv.setTextViewText(context.getResources().getIdentifier("appointment_name",
                "id", context.getPackageName()), appointment.name);
        if (appointment.allDay) {
            int allDayResId = context.getResources().getIdentifier("calendar_widget_time_all_day",
                    "string", context.getPackageName());
            rv.setTextViewText(context.getResources().getIdentifier("appointment_time",
                    "id", context.getPackageName()), context.getString(allDayResId));
        } else {
            // For timed rows, the end time is the start plus duration, added in milliseconds. Both
            // times are formatted in the locale's short time style.
            String dateStart = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).
                    format(appointment.getDate());
            Date endDate = new Date(appointment.getDate().getTime() + appointment.duration);
            String dateEnd = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(endDate);
            rv.setTextViewText(context.getResources().getIdentifier("appointment_time",
                    "id", context.getPackageName()), dateStart + " - " + dateEnd);
        }
        // fill in intent
        final Intent openRoutingActionIntent = WidgetActionsBroadcastReceiver.createOpenMonthListItemDetailsIntent(
                context, appointment.getId(), appointment.utcDate);
        rv.setOnClickFillInIntent(context.getResources().getIdentifier("root_view",
                "id", context.getPackageName()), openRoutingActionIntent);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for positions outside the current list.
        if (appointments == null || appointments.isEmpty() ||
                position >= appointments.size()) {
            return -1;
        }
        // The id comes from the uid's hash, so all rows of one appointment share an id. That is
        // why ids are declared unstable below.
        return appointments.get(position).uid.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
