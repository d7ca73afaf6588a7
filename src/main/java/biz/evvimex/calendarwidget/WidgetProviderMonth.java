/*
 * Renders the month widget as RemoteViews. The navigation and add buttons send per-widget
 * broadcasts to WidgetActionsBroadcastReceiver, and a stored loading flag swaps those buttons for
 * a progress bar. The title shows the per-widget month and year kept in SharedPrefsUtils, seeded
 * from today on first use. The weekday header follows the locale's first day of the week. The
 * appointment list is bound to WidgetRemoteViewsServiceMonth, and its item clicks go through one
 * template broadcast. updateAllWidgets loops back through the system broadcast into onUpdate,
 * which rebuilds every instance and then invalidates the list data.
 */
package biz.evvimex.calendarwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import biz.evvimex.calendarwidget.utils.DateUtils;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class WidgetProviderMonth extends AppWidgetProvider {

    private static final String TAG = "CalendarWidgetProvider";

    /**
     * This builds the complete RemoteViews for one widget and pushes it with updateAppWidget,
     * replacing what the widget showed before. Layout and view ids are looked up by name with
     * getIdentifier in the host app's package; getIdentifier returns 0 for a name that does not
     * exist there.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("calendar_widget_layout_month", "layout", context.getPackageName()));
        // PendingIntent matching ignores extras, and these intents differ between widgets only in
        // EXTRA_WIDGET_ID. The request code is therefore the widget id, so each widget gets its own
        // PendingIntent rather than FLAG_UPDATE_CURRENT rewriting another widget's id.
        views.setOnClickPendingIntent(context.getResources().getIdentifier("prev_month_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(context, appWidgetId, WidgetActionsBroadcastReceiver.createLoadPreviousMonthIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("next_month_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(context, appWidgetId, WidgetActionsBroadcastReceiver.createLoadNextMonthIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("add_appointment_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(context, appWidgetId, WidgetActionsBroadcastReceiver.createAddNewAppointmentIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));

        // The loading flag is stored with the widget id as its key. When it is true, the add and
        // navigation buttons are hidden and the progress bar is shown; when false, the reverse, so
        // exactly one of the two groups is visible.
        boolean isLoading = SharedPrefsUtils.getBoolean(context, String.valueOf(appWidgetId));
        views.setViewVisibility(context.getResources().getIdentifier("add_appointment_img", "id", context.getPackageName()), isLoading?View.GONE:View.VISIBLE);
        views.setViewVisibility(context.getResources().getIdentifier("prev_month_img", "id", context.getPackageName()), isLoading?View.GONE:View.VISIBLE);
        views.setViewVisibility(context.getResources().getIdentifier("next_month_img", "id", context.getPackageName()), isLoading?View.GONE:View.VISIBLE);
        views.setViewVisibility(context.getResources().getIdentifier("calendar_widget_progressbar", "id", context.getPackageName()), isLoading?View.VISIBLE:View.GONE);

        // initTitle saves the current month and year for a widget that has none stored yet. The
        // receiver's month navigation then starts from real values instead of -1.
        initTitle(context, views, appWidgetManager, appWidgetId);

        initDaysHeader(context, views, appWidgetManager, appWidgetId);
        initAppointmentsList(context, views, appWidgetId);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * A value of -1 from SharedPrefsUtils means nothing is stored for this widget yet. The current
     * date fills that value and is persisted.
     */
    private static void initTitle(Context context, RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        int month = SharedPrefsUtils.getCurrentMonth(context, appWidgetId);
        int year = SharedPrefsUtils.getCurrentYear(context, appWidgetId);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        if (month == -1) {
            month = calendar.get(Calendar.MONTH);
            SharedPrefsUtils.saveCurrentMonth(context, appWidgetId, month);
        }
        if (year == -1) {
            year = calendar.get(Calendar.YEAR);
            SharedPrefsUtils.saveCurrentYear(context, appWidgetId, year);
        }
        int curYear = calendar.get(Calendar.YEAR);
        String monthName = DateUtils.getMonthNameByNumber(month);
        // The year is appended only when the shown year differs from the current one. For example,
        // stepping back from month 0 while in year Y shows the month-11 name followed by ", Y-1";
        // any month of year Y shows the name alone.
        String title = curYear != year ? monthName + ", " + year : monthName;
        views.setTextViewText(context.getResources().getIdentifier("month_name", "id", context.getPackageName()), title);
        // Both the title and the logo open the app through the ACTION_START_APP broadcast, which
        // the receiver lets through even without a token.
        views.setOnClickPendingIntent(context.getResources().getIdentifier("month_name", "id", context.getPackageName()), getLaunchAppPendingIntent(context));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("calendar_widget_logo_img", "id", context.getPackageName()), getLaunchAppPendingIntent(context));

    }

    /**
     * appWidgetManager and appWidgetId are unused here; the header depends only on the default
     * locale.
     */
    private static void initDaysHeader(Context context, RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        DateFormatSymbols dfs = new DateFormatSymbols();
        // getShortWeekdays is indexed by the Calendar day constants, SUNDAY = 1 through SATURDAY =
        // 7, with an empty slot 0. That is why the constants index the array directly below.
        String[] weekdays = dfs.getShortWeekdays();
        for (String day : weekdays) {
            Log.w(TAG, "initDaysHeader(), day = " + day);
        }
        // Only Monday-first and Sunday-first locales are handled. For any other first day, the
        // seven header cells keep whatever text the layout gives them.
        if (firstDayOfWeek == Calendar.MONDAY) {
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_0", "id", context.getPackageName()), weekdays[Calendar.MONDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_1", "id", context.getPackageName()), weekdays[Calendar.TUESDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_2", "id", context.getPackageName()), weekdays[Calendar.WEDNESDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_3", "id", context.getPackageName()), weekdays[Calendar.THURSDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_4", "id", context.getPackageName()), weekdays[Calendar.FRIDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_5", "id", context.getPackageName()), weekdays[Calendar.SATURDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_6", "id", context.getPackageName()), weekdays[Calendar.SUNDAY]);
        } else if (firstDayOfWeek == Calendar.SUNDAY) {
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_0", "id", context.getPackageName()), weekdays[Calendar.SUNDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_1", "id", context.getPackageName()), weekdays[Calendar.MONDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_2", "id", context.getPackageName()), weekdays[Calendar.TUESDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_3", "id", context.getPackageName()), weekdays[Calendar.WEDNESDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_4", "id", context.getPackageName()), weekdays[Calendar.THURSDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_5", "id", context.getPackageName()), weekdays[Calendar.FRIDAY]);
            views.setTextViewText(context.getResources().getIdentifier("day_of_week_6", "id", context.getPackageName()), weekdays[Calendar.SATURDAY]);
        }

    }

    private static void initAppointmentsList(Context context, RemoteViews views, int appWidgetId) {
        final String token = SharedPrefsUtils.getString(context, "auth-token");
        final boolean isTokenEmpty = TextUtils.isEmpty(token);
        // The empty-list message depends on whether a token is stored, and tapping the empty view
        // launches the app.
        int emptyStringId = context.getResources().getIdentifier(isTokenEmpty ? "calendar_widget_nothing_to_show_there_unauthorized" : "calendar_widget_nothing_to_show_there", "string", context.getPackageName());
        views.setTextViewText(context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()), context.getString(emptyStringId));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()), getLaunchAppPendingIntent(context));
        // setEmptyView makes the list show calendar_widget_empty_view whenever the adapter reports
        // no items.
        views.setEmptyView(context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()), context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()));
        // List items do not get their own PendingIntents. This single template broadcast is filled
        // in per item with extras, and the receiver reads EXTRA_TEMPLATE_ACTION from them. The
        // millisecond clock, truncated to int, serves as the request code.
        views.setPendingIntentTemplate(context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()), PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), WidgetActionsBroadcastReceiver.createTemplateIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        Intent serviceIntent = new Intent(context, WidgetRemoteViewsServiceMonth.class);
        // Intent comparison covers action, data and component but not extras, so the widget id
        // goes into the data URI (widget 7 gives content:7). Without it, every widget's list would
        // bind to the same remote adapter.
        serviceIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        views.setRemoteAdapter(context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()), serviceIntent);
    }

    /**
     * This sends ACTION_APPWIDGET_UPDATE, carrying every current id of this provider, to the
     * provider itself. AppWidgetProvider's own onReceive then hands the ids to onUpdate, so
     * nothing is rebuilt synchronously in this call.
     */
    public static void updateAllWidgets(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName widgetComponent = new ComponentName(context, WidgetProviderMonth.class);
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        Intent widgetUpdateIntent = new Intent(context, WidgetProviderMonth.class);
        widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.sendBroadcast(widgetUpdateIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.i(TAG, "onUpdate " + appWidgetIds);
        for (int i : appWidgetIds) {
            Log.i("WidgetProvider", "update widget " + i);
            updateAppWidget(context, appWidgetManager, i);
        }
        // List data is invalidated only after all views have been rebuilt, in one call covering
        // every id.
        refreshListsForWidgets(context, appWidgetManager, appWidgetIds);
    }

    private static void refreshListsForWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds.length == 0) {
            return;
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.i(TAG, "onAppWidgetOptionsChanged");
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Each call takes a new request code from the clock. Two calls within the same millisecond
     * share one PendingIntent, and FLAG_UPDATE_CURRENT rewrites it with the same start-app intent.
     */
    private static PendingIntent getLaunchAppPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), WidgetActionsBroadcastReceiver.createStartAppIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
