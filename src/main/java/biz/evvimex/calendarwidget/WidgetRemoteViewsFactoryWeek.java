/*
 * Supplies the rows of the week widget's collection. onDataSetChanged builds seven day
 * placeholders starting at today's local midnight, then fetches folders and the appointments
 * spanning the first to last placeholder. It files each appointment instance under a yyyyMMdd key
 * in appointmentsByDates. getViewAt renders one row per placeholder, with that day's appointments
 * nested and sorted by start time, or an empty-day message. A per-widget progress flag in shared
 * preferences is set true before the fetch and false after it. onDestroy nulls both collections,
 * so getCount then returns zero and getViewAt returns null.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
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
import biz.evvimex.calendarwidget.utils.DateUtils;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WidgetRemoteViewsFactoryWeek implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "WidgetRemoteViewsFactoryWeek";

    /**
     * Number of day rows, today included; both fill loops stop once the list reaches this size.
     */
    private static final int MAX_DAYS_IN_LIST = 7;

    private Context context;
    /**
     * Holds day placeholders only: each has an empty uid, color and name and a date at local
     * midnight, while the real appointments are kept in appointmentsByDates.
     */
    private ArrayList<Appointment> appointments;
    /**
     * Keys are yyyyMMdd strings formatted in the default time zone; values are per-instance copies
     * of fetched appointments, left unsorted until a row is drawn.
     */
    private Map<String, ArrayList<Appointment>> appointmentsByDates;

    /**
     * Stays -1 unless the intent data supplies an id, and is reset to -1 by onDestroy.
     */
    private int widgetId = -1;

    public WidgetRemoteViewsFactoryWeek(Context context, Intent intent) {
        this.context = context;

        Uri data = intent.getData();
        if (data != null) {
            // The widget id travels as the scheme-specific part of the intent's data Uri; a
            // non-numeric part throws NumberFormatException here.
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

        // The collections are cleared at the start of every refresh, so the early return below for
        // a missing token leaves getCount at zero.
        if (appointments != null) appointments.clear();
        else appointments = new ArrayList<>();

        if (appointmentsByDates != null) appointmentsByDates.clear();
        else appointmentsByDates = new HashMap<>();

        Log.i(TAG, "[onDataSetChanged] widgetId = " + widgetId);

        // Without a stored token no request is made and the widget shows no rows.
        if (TextUtils.isEmpty(SharedPrefsUtils.getString(context, "auth-token"))) {
            Log.w(TAG, "[onDataSetChanged] not logged in to the VNCcalendar");
            return;
        }

        showProgress(true);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
        Log.i(TAG, "[onDataSetChanged] first day of week = " + firstDayOfWeek);

        // Formatting and then parsing with a date-only pattern drops the time of day, so the
        // calendar holds today at local midnight; if parsing fails, it keeps the current instant.
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = new Date();
            date = sdf.parse(sdf.format(date));

            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // The first row is always today; the year, month and day read above drive the two fill
        // loops.
        Appointment appointmentCurrentDay = new Appointment("", "", "", calendar.getTime());
        appointments.add(appointmentCurrentDay);

        // Add the following days of the current month
        GregorianCalendar currentMonth = new GregorianCalendar(year, month, 1);
        // Example: on the 29th of a 30-day month only the 30th is added (the 31st breaks the
        // loop), leaving two rows and sending the rest to the next-month loop.
        int daysInMonth = currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int i = 1; i < MAX_DAYS_IN_LIST; i++) {
            int currentDayOfMonth = dayOfMonth + i;
            if (currentDayOfMonth > daysInMonth) break;

            Date date = new GregorianCalendar(year, month, currentDayOfMonth).getTime();
            Appointment appointment = new Appointment("", "", "", date);
            appointments.add(appointment);
        }

        // Add days from next month if needed
        if (appointments.size() < MAX_DAYS_IN_LIST) {
            // Calendar months are 0-based, so December (11) rolls over to January (0) of the
            // following year.
            int nextMonth = month + 1;
            int nextMonthYear = year;

            if (nextMonth == 12) {
                nextMonth = 0;
                nextMonthYear += 1;
            }

            // Next-month days start at day 1; continuing the example above, days 1 to 5 are added
            // to reach seven rows.
            int nextMonthDaysAdded = 1;
            while ((appointments.size() < MAX_DAYS_IN_LIST) && (nextMonthDaysAdded != daysInMonth)) {
                Date date = new GregorianCalendar(nextMonthYear, nextMonth, nextMonthDaysAdded).getTime();
                Appointment appointment = new Appointment("", "", "", date);
                appointments.add(appointment);

                nextMonthDaysAdded += 1;
            }
        }

        try {
            // Both requests block on get(); onDataSetChanged runs off the main thread, which
            // allows this synchronous work. The fetched range runs from the first row's midnight
            // to the last row's midnight, in milliseconds.
            ArrayList<FolderModel> folders = new GetFoldersRequest(context).submit().get();

            ArrayList<Appointment> fetchedAppointments = new FetchAppointmentsRequest(context,
                    appointments.get(0).getDate().getTime(),
                    appointments.get(appointments.size() - 1).getDate().getTime(),
                    folders).submit().get();

            // Each fetched appointment is split into one entry per instance, keyed by the day its
            // instance starts, so a repeating event is shown under each instance's day.
            for (Appointment appointment : fetchedAppointments) {
                for (InstanceData instanceItem : appointment.instanceData) {
                    Date date = new Date(instanceItem.startTime);
                    String utcDate = sdf.format(date);

                    ArrayList<Appointment> todayAppointments = appointmentsByDates.get(utcDate);
                    if (todayAppointments == null) todayAppointments = new ArrayList<>();

                    // The copy takes the instance's start time as its date, so sorting and the
                    // time label use the instance rather than the series.
                    Appointment newAppointment = new Appointment(appointment.uid, appointment.colorHash, appointment.name, date);
                    newAppointment.utcDate = utcDate;
                    newAppointment.duration = appointment.duration;
                    newAppointment.allDay = appointment.allDay;
                    newAppointment.inviteId = appointment.inviteId;

                    todayAppointments.add(newAppointment);
                    appointmentsByDates.put(utcDate, todayAppointments);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showProgress(false);
    }

    /**
     * Stores the flag under the widget id as a string key, then asks WidgetProviderWeek to redraw
     * this widget.
     */
    private void showProgress(boolean show) {
        SharedPrefsUtils.putBoolean(context, String.valueOf(widgetId), show);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        WidgetProviderWeek.updateAppWidget(context, appWidgetManager, widgetId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        context = null;

        widgetId = -1;

        appointments = null;
        appointmentsByDates = null;
    }

    @Override
    public int getCount() {
        return appointments == null ? 0 : appointments.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Guards against stale positions after a refresh shrinks the list, and against calls made
        // after onDestroy.
        if (position == AdapterView.INVALID_POSITION || appointments == null || appointments.isEmpty() || position >= appointments.size()) {
            return null;
        }

        Appointment appointment = appointments.get(position);
        return getViewForDay(appointment);
    }

    private RemoteViews getViewForDay(Appointment appointment) {
        Log.d(TAG, "[getViewForDay], appointment: " + appointment);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(appointment.getDate());

        // Layouts and ids are looked up by name at runtime through getIdentifier, so renaming a
        // resource breaks the lookup without any compile error.
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                context.getResources().getIdentifier("calendar_widget_week_day_item", "layout", context.getPackageName()));

        rv.setTextViewText(context.getResources().getIdentifier("day_of_month", "id", context.getPackageName()),
                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

        rv.setTextViewText(context.getResources().getIdentifier("day_of_week", "id", context.getPackageName()),
                DateUtils.getDayNameByNumber(calendar.get(Calendar.DAY_OF_WEEK)));

        // Show month name if the day is not in the current month
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        // Only the month is compared, not the year, so next-month rows get a prefix such as
        // "Jan,".
        boolean sameMonth = calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH);
        if (sameMonth) {
            rv.setViewVisibility(context.getResources().getIdentifier("month_name", "id", context.getPackageName()),
                    View.GONE);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
            String monthName = sdf.format(calendar.getTime());

            rv.setViewVisibility(context.getResources().getIdentifier("month_name", "id", context.getPackageName()),
                    View.VISIBLE);

            rv.setTextViewText(context.getResources().getIdentifier("month_name", "id", context.getPackageName()),
                    monthName + ",");
        }

        // Day of year and year are compared together, so the same date in another year does not
        // count as today.
        boolean isToday = (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) &&
                (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR));

        if (isToday) {
            rv.setTextColor(context.getResources().getIdentifier("day_of_month", "id", context.getPackageName()),
                    Color.parseColor("#5896df"));

            rv.setTextColor(context.getResources().getIdentifier("day_of_week", "id", context.getPackageName()),
                    Color.parseColor("#5896df"));
        } else {
            rv.setTextColor(context.getResources().getIdentifier("day_of_month", "id", context.getPackageName()),
                    Color.parseColor("#000000"));

            rv.setTextColor(context.getResources().getIdentifier("day_of_week", "id", context.getPackageName()),
                    Color.parseColor("#000000"));
        }

        int appointmentsListId = context.getResources().getIdentifier("appointments_list_per_day", "id", context.getPackageName());

        // Child views are appended below, so the container is emptied first.
        rv.removeAllViews(appointmentsListId);

        // Uses the same key format as onDataSetChanged, so a row finds its appointments by its
        // midnight date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String utcDate = sdf.format(appointment.getDate());
        if (appointmentsByDates.containsKey(utcDate)) {
            ArrayList<Appointment> dayAppointments = appointmentsByDates.get(utcDate);

            // Collections.sort, unlike List.sort, works below API 24 too.
            Collections.sort(dayAppointments, (v1, v2) -> {
                // Sorts by start instant, ascending; Collections.sort is stable, so equal starts
                // keep their fetched order.
                if (v1.getDate().before(v2.getDate())) {
                    return -1;
                } else if (v1.getDate().after(v2.getDate())) {
                    return 1;
                } else {
                    return 0;
                }
            });

            for (Appointment a : dayAppointments) {

                // colorHash must be a string that Color.parseColor accepts; otherwise
                // IllegalArgumentException aborts building this row.
                int color = Color.parseColor(a.colorHash);

                RemoteViews appointmentItemRemoteViews = new RemoteViews(context.getPackageName(),
                        context.getResources().getIdentifier("calendar_widget_week_appointment_item", "layout", context.getPackageName()));

                appointmentItemRemoteViews.setTextViewText(
                        context.getResources().getIdentifier("appointment_name", "id", context.getPackageName()),
                        a.name);

                appointmentItemRemoteViews.setInt(
                        context.getResources().getIdentifier("appointment_color", "id", context.getPackageName()),
                        "setBackgroundColor", color);

                // Views inside a collection item ignore a PendingIntent of their own, so the tap
                // is a fill-in merged into the list's template, like the day's.
                final Intent onClickIntent = WidgetActionsBroadcastReceiver.createOpenMonthListItemDetailsIntent(context, a.getId(), a.utcDate);

                appointmentItemRemoteViews.setOnClickFillInIntent(
                        context.getResources().getIdentifier("calendar_widget_root_week_appointment_item", "id", context.getPackageName()),
                        onClickIntent);

                if (a.allDay) {
                    int allDayId = context.getResources().getIdentifier("calendar_widget_time_all_day", "string", context.getPackageName());
                    appointmentItemRemoteViews.setTextViewText(
                            context.getResources().getIdentifier("appointment_time", "id", context.getPackageName()),
                            context.getString(allDayId));
                } else {
                    String startTimeStr = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(a.getDate());

                    // duration is added to the start in milliseconds; for example, 09:00 plus
                    // 5400000 gives an end of 10:30.
                    Date endTime = new Date(a.getDate().getTime() + a.duration);
                    String endTimeStr = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(endTime);

                    appointmentItemRemoteViews.setTextViewText(
                            context.getResources().getIdentifier("appointment_time", "id", context.getPackageName()),
                            startTimeStr + " - " + endTimeStr);
                }

                rv.addView(appointmentsListId, appointmentItemRemoteViews);
            }

        } else {
            RemoteViews appointmentEmptyDayRemoteViews = new RemoteViews(context.getPackageName(),
                    context.getResources().getIdentifier("calendar_widget_week_empty_day", "layout", context.getPackageName()));

            // Today's empty row shows a different message string from other empty days.
            int id = context.getResources().getIdentifier(
                    isToday ? "calendar_widget_no_appointments_today" : "calendar_widget_no_appointments",
                    "string", context.getPackageName());

            appointmentEmptyDayRemoteViews.setTextViewText(
                    context.getResources().getIdentifier("empty_day_appointments", "id", context.getPackageName()),
                    context.getString(id));

            rv.addView(appointmentsListId, appointmentEmptyDayRemoteViews);
        }

        // The whole day row opens that day, keyed by the same yyyyMMdd string; this applies to
        // empty days as well.
        Intent localIntent = WidgetActionsBroadcastReceiver.createOpenDayIntent(context, utcDate);
        rv.setOnClickFillInIntent(
                context.getResources().getIdentifier("calendar_widget_root_item_layout", "id", context.getPackageName()),
                localIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the placeholders' uid hashes, and -1 is returned for an index out of range
        // or after onDestroy.
        return (appointments != null && !appointments.isEmpty() && i < appointments.size()) ? appointments.get(i).uid.hashCode() : -1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, so the host does not rely on getItemId to match rows across
        // refreshes.
        return false;
    }
}
