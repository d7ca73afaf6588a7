/*
 * Builds and refreshes home-screen widgets that show a header with today's weekday and date above
 * a scrolling appointment list backed by WidgetRemoteViewsServiceMonthList. updateAppWidget gets a
 * RemoteViews from getWidgetView, which wires the refresh and add buttons, then fillWidgetWithData
 * sets the header and the list before the whole view is pushed to AppWidgetManager. A per-widget
 * boolean in SharedPrefsUtils, stored under the widget id as a string, switches the header between
 * its buttons and a progress bar. A stored auth token selects the empty-list message. onUpdate
 * rebuilds every given widget first and only then asks their list adapters to reload.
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
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WidgetProviderMonthList extends AppWidgetProvider {
    private static final String TAG = "WidgetProviderMonthList";

    /**
     * The view must be fully configured before updateAppWidget, because that call replaces the
     * widget's whole layout with this RemoteViews rather than merging into it.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews widget = getWidgetView(context, appWidgetId);
    	fillWidgetWithData(context, widget, appWidgetManager, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, widget);
    }
    
    protected static void fillWidgetWithData(Context context, RemoteViews widget, AppWidgetManager appWidgetManager, int appWidgetId) {
        
        initTitle(context, widget, appWidgetManager, appWidgetId);
        initAppointmentsList(context, widget, appWidgetId);
    }
    
    protected static RemoteViews getWidgetView(Context context, int appWidgetId) {
    	// The layout and every view id are looked up by name through getIdentifier, so a renamed
    	// resource yields 0 at runtime rather than a compile error.
    	RemoteViews widget = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("calendar_widget_layout_month_list","layout",context.getPackageName()));

        // The request code is the widget id: matching ignores extras, so a shared code would let
        // FLAG_UPDATE_CURRENT overwrite another widget's id.
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("refresh_appointments_img","id",context.getPackageName()), PendingIntent.getBroadcast(context, appWidgetId,
                WidgetActionsBroadcastReceiver.createUpdateWidgetIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));

        // This PendingIntent reuses the widget id as its request code, so it stays separate from
        // the refresh one only while the two intents differ in action, data, component or
        // categories.
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("add_appointment_img","id",context.getPackageName()), PendingIntent.getBroadcast(context, appWidgetId,
                WidgetActionsBroadcastReceiver.createAddNewAppointmentIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
        
        return widget;
    }
    
    protected static void initTitle(Context context, RemoteViews widget, AppWidgetManager appWidgetManager, int appWidgetId) {
        // When the flag is true, both buttons are GONE and the progress bar is shown, so refresh
        // and add cannot be tapped during a load. A missing flag reads as false in the normal
        // state.
        boolean progressVisible = SharedPrefsUtils.getBoolean(context, String.valueOf(appWidgetId));
        
        widget.setViewVisibility(context.getResources().getIdentifier("refresh_appointments_img","id",context.getPackageName()), (progressVisible ? View.GONE : View.VISIBLE));
        widget.setViewVisibility(context.getResources().getIdentifier("add_appointment_img","id",context.getPackageName()), (progressVisible ? View.GONE : View.VISIBLE));
        widget.setViewVisibility(context.getResources().getIdentifier("calendar_widget_progressbar","id",context.getPackageName()), (progressVisible ? View.VISIBLE : View.GONE));
        
        // "EEE" gives the abbreviated weekday name in the device locale, for example "Tue" in
        // English.
        SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());
        Date currentDate = new Date();
        // The two flags are separate bits, so + works like |. The result is month and day in the
        // locale's order, without the year.
        String dmyText = DateUtils.formatDateTime(context, currentDate.getTime(), DateUtils.FORMAT_NO_YEAR + DateUtils.FORMAT_SHOW_DATE);

        widget.setTextViewText(context.getResources().getIdentifier("current_day_name","id",context.getPackageName()), df.format(currentDate));
        widget.setTextViewText(context.getResources().getIdentifier("current_date","id",context.getPackageName()), dmyText);

        // Each getLaunchAppPendingIntent call builds its own PendingIntent. The header date and
        // the logo both launch the app.
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("header_date","id",context.getPackageName()), getLaunchAppPendingIntent(context));
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("calendar_widget_logo_img","id",context.getPackageName()), getLaunchAppPendingIntent(context));
    }
    
    protected static void initAppointmentsList(Context context, RemoteViews widget, int appWidgetId) {
        // Only the token's presence is checked. Null and empty both count as logged out and select
        // the unauthorized message.
        String authToken = SharedPrefsUtils.getString(context, "auth-token");
        boolean isLoggedIn = !TextUtils.isEmpty(authToken);
        
        int resId = context.getResources().getIdentifier(isLoggedIn ? "calendar_widget_nothing_to_show_there" : "calendar_widget_nothing_to_show_there_unauthorized", "string", context.getPackageName());
        
        widget.setTextViewText(context.getResources().getIdentifier("calendar_widget_empty_view","id",context.getPackageName()), context.getString(resId));
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("calendar_widget_empty_view","id",context.getPackageName()), getLaunchAppPendingIntent(context));
        // The list shows this empty view whenever its adapter reports zero items.
        widget.setEmptyView(context.getResources().getIdentifier("appointments_list","id",context.getPackageName()), context.getResources().getIdentifier("calendar_widget_empty_view","id",context.getPackageName()));
        
        // This is the click template for list rows. Each row's fill-in intent is merged into it
        // when tapped.
        widget.setPendingIntentTemplate(context.getResources().getIdentifier("appointments_list","id",context.getPackageName()), PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), WidgetActionsBroadcastReceiver.createTemplateIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        Intent adapter = new Intent(context, WidgetRemoteViewsServiceMonthList.class);
        // The widget id goes into the data URI, for example "content:17", because
        // Intent.filterEquals compares data but not extras. Without it, all widgets would share
        // one adapter binding and one factory.
        adapter.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        
        // getAppointmentsListResId returns the same "appointments_list" name used above, so the
        // adapter, empty view and template all target one list view.
        widget.setRemoteAdapter(context.getResources().getIdentifier(getAppointmentsListResId(),"id",context.getPackageName()), adapter);
    }
    
    /**
     * Rather than touching views directly, this broadcasts ACTION_APPWIDGET_UPDATE to this
     * provider with every placed widget id, so the work runs through onUpdate like a system-driven
     * update.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProviderMonthList.class));
        Intent intent = new Intent(context, WidgetProviderMonthList.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "onUpdate " + appWidgetIds);
        
        for (int appWidgetId : appWidgetIds) {
            Log.i("WidgetProvider", "update widget " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        
        // notifyAppWidgetViewDataChanged makes each bound factory run onDataSetChanged again.
        // Re-setting an unchanged adapter intent in updateAppWidget does not by itself force a
        // reload.
        refreshListsForWidgets(context, appWidgetManager, appWidgetIds);
    }

    
    private static void refreshListsForWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array has nothing to notify.
        if (appWidgetIds.length == 0) {
            return;
        }
        
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, context.getResources().getIdentifier(getAppointmentsListResId(),"id",context.getPackageName()));
    }
    
    /**
     * Called on resize or option changes. It rebuilds only this widget's views and does not ask
     * the list to reload its data.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        Log.i(TAG, "onAppWidgetOptionsChanged");
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * The request code is derived from the clock and truncated to int, so it usually differs per
     * call. Each click target then gets its own PendingIntent record instead of updating a shared
     * one.
     */
    protected static PendingIntent getLaunchAppPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), WidgetActionsBroadcastReceiver.createStartAppIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns a resource name, not an id. Callers resolve it with getIdentifier.
     */
    protected static String getAppointmentsListResId() {
        return "appointments_list";
    }
}
