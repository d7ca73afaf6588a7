/*
 * Supplies the cells of a month grid to a widget's collection view, one cell per day, each listing
 * the appointments that have an instance starting on it. onDataSetChanged picks the month and year
 * from per-widget preferences and builds one placeholder Appointment per day. It pads both ends
 * with days of the neighbouring months so the grid covers whole weeks, then fetches folders and
 * appointments for that range and groups them by a yyyyMMdd key. getCount and getViewAt read these
 * two collections, and getViewForCurrentMonth renders each day cell with one row per grouped
 * appointment. Around the fetch, a per-widget progress flag is set and the month widget redrawn,
 * then cleared again.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import biz.evvimex.calendarwidget.models.Appointment;
import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.models.InstanceData;
import biz.evvimex.calendarwidget.rest.FetchAppointmentsRequest;
import biz.evvimex.calendarwidget.rest.GetFoldersRequest;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WidgetRemoteViewsFactoryMonth implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "WidgetRemoteViewsFactoryMonth";
    private Context context;
    /**
     * Parsed from the adapter intent's data URI; stays -1 if the intent carries no data.
     */
    private int widgetId = -1;

    /**
     * Zero-based like Calendar.MONTH, where 0 is January; -1 means not yet loaded.
     */
    private int currentMonth = -1;
    private int currentYear = -1;
	/**
	 * The key is the yyyyMMdd date of an instance start in the default time zone. The value holds
	 * the appointments with an instance starting that day.
	 */
	private Map<String, ArrayList<Appointment>> appointmentsByDates;
    /**
     * Holds one placeholder per grid cell in display order. Only their dates are used, for labels
     * and for lookup keys.
     */
    private ArrayList<Appointment> appointments;

    public WidgetRemoteViewsFactoryMonth(Context context, Intent intent) {
        this.context = context;
        Uri data = intent.getData();
        if (data != null) {
            // The scheme-specific part holds only the widget id, so "content:17" gives "17" and
            // then 17. A non-numeric part throws NumberFormatException here.
            this.widgetId = Integer.parseInt(data.getSchemeSpecificPart());
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onDataSetChanged() {
        Log.i(TAG, "onDataSetChanged()");

        // The collections are cleared and refilled in place rather than replaced.
        if (this.appointments != null) {
            this.appointments.clear();
        } else {
            this.appointments = new ArrayList<Appointment>();
        }

        if (this.appointmentsByDates != null) {
            this.appointmentsByDates.clear();
        } else {
            this.appointmentsByDates = new HashMap<String, ArrayList<Appointment>>();
        }

        // A value of -1 from preferences means no month is saved for this widget. The current
        // month is then stored, so later reloads keep showing it until the saved value changes.
        this.currentMonth = SharedPrefsUtils.getCurrentMonth(context, widgetId);
        if (this.currentMonth == -1) {
        	this.currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        	SharedPrefsUtils.saveCurrentMonth(context, widgetId, this.currentMonth);
        }

        this.currentYear = SharedPrefsUtils.getCurrentYear(context, widgetId);
        if (this.currentYear == -1) {
            this.currentYear = Calendar.getInstance().get(Calendar.YEAR);
            SharedPrefsUtils.saveCurrentYear(context, widgetId, this.currentYear );
        }

        Log.i(TAG, "[onDataSetChanged] widgetId = " + widgetId);
        Log.i(TAG, "[onDataSetChanged] currentMonth = " + this.currentMonth);
        Log.i(TAG, "[onDataSetChanged] currentYear = " + this.currentYear);

        String authToken = SharedPrefsUtils.getString(context, "auth-token");
        // When logged out, this returns with both collections empty, so getCount is 0 and no
        // progress is shown. The month and year have already been saved by this point.
        if (TextUtils.isEmpty(authToken)) {
            Log.w(TAG, "[onDataSetChanged] not logged in to the VNCcalendar");
            return;
        }

        // Every path past here also reaches showProgress(false), because exceptions from the fetch
        // are caught below.
        showProgress(true);

        // The locale's first weekday decides the column numbering. Only MONDAY is remapped; any
        // other value keeps Calendar's Sunday-based numbers.
        int firstDay = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
        Log.i(TAG, "[onDataSetChanged] first day of week = " + firstDay);

		// Starts from the 1st of the shown month. getActualMaximum then gives 28 to 31 depending
		// on month and leap year.
		Calendar calendar = new GregorianCalendar(this.currentYear, this.currentMonth, 1);
		int daysInMonth = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		int firstDayOfMonthAtWeek = calendar.get(GregorianCalendar.DAY_OF_WEEK);

		// This shifts to Monday = 1 through Sunday = 7. Monday's 2 becomes 1, and Sunday's 1
		// becomes 0 and is then set to 7.
		if (firstDay == Calendar.MONDAY) {
			firstDayOfMonthAtWeek--;
			if (firstDayOfMonthAtWeek == 0) {
				firstDayOfMonthAtWeek = 7;
			}
		}

		calendar = new GregorianCalendar(this.currentYear, this.currentMonth, daysInMonth);
		// The last day's column uses the same numbering as the first day's, so padding on both
		// ends lines up.
		int lastDayOfMonthAtWeek = calendar.get(GregorianCalendar.DAY_OF_WEEK);

		if (firstDay == Calendar.MONDAY) {
			lastDayOfMonthAtWeek--;
			if (lastDayOfMonthAtWeek == 0) {
				lastDayOfMonthAtWeek = 7;
			}
		}

        // Adds one cell per day at local midnight, so a 30-day month adds 30 cells.
        for (int i = 1; i < daysInMonth + 1; i++) {
        	Date date = new GregorianCalendar(this.currentYear, this.currentMonth, i).getTime();
        	Appointment item = new Appointment("", "", "", date);
            this.appointments.add(item);
        }

		Log.d(TAG, "[onDataSetChanged] firstDayOfMonthAtWeek = " + firstDayOfMonthAtWeek);
		// A month starting in column 1 needs no leading padding.
		if (firstDayOfMonthAtWeek != 1) {
			int i = 0;
			int year = this.currentYear;
			// Steps to the previous month, wrapping January (0) back to December (11) of the prior
			// year.
			int month = this.currentMonth - 1;
			if (month == -1) {
				month = 11;
				year--;
			}

			// pad the grid with the trailing days of the previous month
			int daysInPrevMonth = new GregorianCalendar(year, month, 1).getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
			// The pre-decrement makes this run column - 1 times. Each date is inserted at index 0,
			// counting down from the previous month's last day, so the cells end up in ascending
			// order. For example, with a Monday start and the 1st on a Wednesday (column 3), two
			// cells are added: daysInPrevMonth first, then daysInPrevMonth - 1 in front of it.
			while (--firstDayOfMonthAtWeek != 0) {
	        	Date date = new GregorianCalendar(year, month, daysInPrevMonth - i).getTime();
	        	Appointment item = new Appointment("", "", "", date);
	            this.appointments.add(0, item);
				i++;
			}
		}

		Log.d(TAG, "[onDataSetChanged] lastDayOfMonthAtWeek = " + lastDayOfMonthAtWeek);
		// A month ending in column 7 already ends a full week.
		if (lastDayOfMonthAtWeek != 7) {
			int i = 1;
			int year = this.currentYear;
			// Steps to the next month, wrapping December (11) to January (0) of the following
			// year.
			int month = this.currentMonth + 1;
			if (month == 12) {
				month = 0;
				year++;
			}

			// pad the grid with the leading days of the next month
			while (lastDayOfMonthAtWeek++ != 7) {
	        	Date date = new GregorianCalendar(year, month, i).getTime();
	        	Appointment item = new Appointment("", "", "", date);
	            this.appointments.add(item);
				i++;
			}
		}

		try {
            GetFoldersRequest getFoldersRequest = new GetFoldersRequest(context);
			// Folders are fetched first and passed into the appointment request. Each result is
			// taken via get() before the next step.
			ArrayList<FolderModel> folders = getFoldersRequest.submit().get();

	        // The range runs from the first grid cell to the last, both at local midnight of their
	        // day.
	        FetchAppointmentsRequest fetchAppointmentsRequest = new FetchAppointmentsRequest(
	        	context,
	        	this.appointments.get(0).getDate().getTime(),
	        	this.appointments.get(this.appointments.size() - 1).getDate().getTime(),
	        	folders);
            ArrayList<Appointment> userAppointments = fetchAppointmentsRequest.submit().get();

            for (Appointment appointment : userAppointments) {
				// An appointment is filed once per instance, under the day that instance starts. A
				// repeating one appears on several days, and twice on a day where two of its
				// instances start.
				for (InstanceData instance : appointment.instanceData) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
					String key = simpleDateFormat.format(new Date(instance.startTime));

			        ArrayList<Appointment> items = this.appointmentsByDates.get(key);
			        // get returns null for a day not seen yet, so a new list is created. For an
			        // existing list, the put below just stores the same list again.
			        if (items == null) {
				        items = new ArrayList<Appointment>();
			        }

			        items.add(appointment);
			        this.appointmentsByDates.put(key, items);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        showProgress(false);
    }

    private void showProgress(boolean showProgress) {
        // Uses the same key, the widget id as a string, that the providers' header code reads to
        // swap the buttons for a progress bar.
        SharedPrefsUtils.putBoolean(this.context, String.valueOf(this.widgetId), showProgress);
        // Redraws the widget through WidgetProviderMonth so the new flag shows right away.
        WidgetProviderMonth.updateAppWidget(context, AppWidgetManager.getInstance(this.context), this.widgetId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // Drops all references. getCount and getViewAt check for a null list and then return 0 or
        // null.
        this.context = null;
        this.widgetId = -1;
        this.appointments = null;
        this.currentMonth = -1;
        this.currentYear = -1;
        this.appointmentsByDates = null;
    }

    @Override
    public int getCount() {
        return (this.appointments == null ? 0 : this.appointments.size());
    }

    @Override
    public RemoteViews getViewAt(int position) {
    	// Positions outside the list, or an empty list, yield null rather than an exception.
    	if (position == AdapterView.INVALID_POSITION || this.appointments == null
    			|| this.appointments.isEmpty() || position >= appointments.size()) {
        	return null;
        }

		return this.getViewForCurrentMonth(this.appointments.get(position));
    }

    @Override
    public long getItemId(int position) {
        if (this.appointments == null || this.appointments.isEmpty() || position >= appointments.size()) {
            return -1;
        }

        return this.appointments.get(position).uid.hashCode();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Builds one grid cell from a placeholder's date and the appointments grouped under that
     * date's key.
     */
    private RemoteViews getViewForCurrentMonth(Appointment appointment) {
        Log.d(TAG, "[getViewForCurrentMonth], appointment: " + appointment);

    	Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(appointment.getDate()); // sets calendar time/date
        // Compares only the month, not the year. Padding cells from neighbouring months fail this
        // test and are drawn gray.
        boolean isCurrentMonth = cal.get(Calendar.MONTH) == this.currentMonth;
        // A lighter text color for days outside the current month:
        int lightColor = isCurrentMonth ? Color.parseColor("#000000") : Color.parseColor("#808080"); // Gray
        RemoteViews dayItemView = new RemoteViews(context.getPackageName(),
        		context.getResources().getIdentifier("calendar_widget_month_day_item","layout",context.getPackageName()));
        dayItemView.setTextViewText(context.getResources().getIdentifier("day_of_month","id",context.getPackageName()), String.valueOf(cal.get(Calendar.DATE)));
        dayItemView.setTextColor(context.getResources().getIdentifier("day_of_month","id",context.getPackageName()), lightColor);

        Calendar today = Calendar.getInstance(); // creates calendar
        today.setTime(new Date()); // sets calendar time/date
        boolean isCurrentDay = today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
        	&& today.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
        // Today gets white digits on the oval drawable. Other days keep their black or gray text
        // on a white background.
        if (isCurrentDay) {
            dayItemView.setTextColor(context.getResources().getIdentifier("day_of_month","id",context.getPackageName()), Color.parseColor("#ffffff"));
            dayItemView.setInt(context.getResources().getIdentifier("day_of_month","id",context.getPackageName()), "setBackgroundResource", context.getResources().getIdentifier("calendar_widget_oval_background","drawable",context.getPackageName()));
        } else {
            dayItemView.setInt(context.getResources().getIdentifier("day_of_month","id",context.getPackageName()), "setBackgroundColor", Color.parseColor("#ffffff"));
        }

        int appointmentsListId = context.getResources().getIdentifier("appointments_list_per_day","id",context.getPackageName());
        // Empties the per-day container before appointment rows are appended to it.
        dayItemView.removeAllViews(appointmentsListId);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // Uses the same yyyyMMdd pattern and default locale as the grouping in onDataSetChanged,
        // so the keys match.
        String key = simpleDateFormat.format(appointment.getDate());
        if (this.appointmentsByDates.containsKey(key)) {
        	ArrayList<Appointment> items = this.appointmentsByDates.get(key);
        	for (Appointment item : items) {
        		// colorHash must be a string Color.parseColor accepts, such as "#RRGGBB".
        		// Otherwise parseColor throws IllegalArgumentException and no cell is returned.
        		int color = Color.parseColor(item.colorHash);
        		RemoteViews appointmentItemView = new RemoteViews(context.getPackageName(),
        				context.getResources().getIdentifier("calendar_widget_month_appointment_item","layout",context.getPackageName()));
        		appointmentItemView.setTextViewText(context.getResources().getIdentifier("appointment_name","id",context.getPackageName()), item.name);
        		appointmentItemView.setInt(context.getResources().getIdentifier("appointment_color","id",context.getPackageName()), "setBackgroundColor", color);

        		dayItemView.addView(appointmentsListId, appointmentItemView);
        	}
        }

        // This fill-in intent carries the day key and is merged with the list's click template.
        // Tapping the cell sends that template broadcast with this key added.
        Intent clickEvents = WidgetActionsBroadcastReceiver.createOpenDayIntent(context, key);
        dayItemView.setOnClickFillInIntent(context.getResources().getIdentifier("calendar_widget_root_item_layout","id",context.getPackageName()), clickEvents);

        return dayItemView;
    }
}
