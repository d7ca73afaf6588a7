/*
 * Builds and refreshes home-screen widgets with a date header above an appointment list filled by
 * WidgetRemoteViewsServiceWeek. updateAppWidget does the whole build in one pass: it sets the
 * refresh and add click intents and the header visibility from a per-widget progress flag. It then
 * sets the header text and the list's empty view, click template and adapter, and finally pushes
 * the view. onUpdate rebuilds each given widget, then notifies their list views so the adapters
 * reload. updateAllWidgets reaches the same path by broadcasting an update for every placed
 * widget.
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

public class WidgetProviderWeek extends AppWidgetProvider {
    private static final String TAG = "CalendarWidgetProviderWeek";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews widget = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("calendar_widget_layout_week","layout",context.getPackageName()));

        // The request code is the widget id: matching ignores extras, so a shared code would let
        // FLAG_UPDATE_CURRENT overwrite another widget's id.
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("refresh_appointments_img","id",context.getPackageName()), PendingIntent.getBroadcast(context, appWidgetId,
                WidgetActionsBroadcastReceiver.createUpdateWidgetIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));

        // This shares the widget-id request code with the refresh PendingIntent, so the two stay
        // distinct only while their intents differ in action, data, component or categories.
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("add_appointment_img","id",context.getPackageName()), PendingIntent.getBroadcast(context, appWidgetId,
                WidgetActionsBroadcastReceiver.createAddNewAppointmentIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));

        // The flag is read under the widget id as a string. True hides both buttons and shows the
        // progress bar; false does the reverse, so only one of the two states is visible.
        boolean progressVisible = SharedPrefsUtils.getBoolean(context, String.valueOf(appWidgetId));
        widget.setViewVisibility(context.getResources().getIdentifier("add_appointment_img","id",context.getPackageName()), (progressVisible ? View.GONE : View.VISIBLE));
        widget.setViewVisibility(context.getResources().getIdentifier("refresh_appointments_img","id",context.getPackageName()), (progressVisible ? View.GONE : View.VISIBLE));
        widget.setViewVisibility(context.getResources().getIdentifier("calendar_widget_progressbar","id",context.getPackageName()), (progressVisible ? View.VISIBLE : View.GONE));
                
        // The header and list must be set before updateAppWidget, which replaces the widget's
        // layout with this RemoteViews as a whole.
        initTitle(context, widget, appWidgetManager, appWidgetId);
        initAppointmentsList(context, widget, appWidgetId);
        
        appWidgetManager.updateAppWidget(appWidgetId, widget);
    }
    
    private static void initTitle(Context context, RemoteViews widget, AppWidgetManager appWidgetManager, int appWidgetId) {
        // "EEE" is the short weekday name in the default locale. SimpleDateFormat instances are
        // not thread-safe, and this one stays local to the call.
        SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());
        Date currentDate = new Date();
        // The + combines two distinct bit flags, the same as |. It yields month and day in locale
        // order, with no year.
        String dmyText = DateUtils.formatDateTime(context, currentDate.getTime(), DateUtils.FORMAT_NO_YEAR + DateUtils.FORMAT_SHOW_DATE);

        widget.setTextViewText(context.getResources().getIdentifier("current_day_name","id",context.getPackageName()), df.format(currentDate));
        widget.setTextViewText(context.getResources().getIdentifier("current_date","id",context.getPackageName()), dmyText);

        // Each getLaunchAppPendingIntent call creates a separate PendingIntent. Both the date and
        // the logo launch the app.
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("header_date","id",context.getPackageName()), getLaunchAppPendingIntent(context));
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("calendar_widget_logo_img","id",context.getPackageName()), getLaunchAppPendingIntent(context));
    }
    
    private static void initAppointmentsList(Context context, RemoteViews widget, int appWidgetId) {
        // A null or empty token selects the unauthorized message. Any non-empty value counts as
        // logged in; the token is not checked further.
        String authToken = SharedPrefsUtils.getString(context, "auth-token");
        boolean isLoggedIn = !TextUtils.isEmpty(authToken);
        
        int resId = context.getResources().getIdentifier(isLoggedIn ? "calendar_widget_nothing_to_show_there" : "calendar_widget_nothing_to_show_there_unauthorized", "string", context.getPackageName());
        
        widget.setTextViewText(context.getResources().getIdentifier("calendar_widget_empty_view","id",context.getPackageName()), context.getString(resId));
        widget.setOnClickPendingIntent(context.getResources().getIdentifier("calendar_widget_empty_view","id",context.getPackageName()), getLaunchAppPendingIntent(context));
        // The list swaps in this empty view whenever its adapter reports zero items.
        widget.setEmptyView(context.getResources().getIdentifier("appointments_list","id",context.getPackageName()), context.getResources().getIdentifier("calendar_widget_empty_view","id",context.getPackageName()));
        
        // This template is combined with each row's fill-in intent on tap. Its request code comes
        // from the clock.
        widget.setPendingIntentTemplate(context.getResources().getIdentifier("appointments_list","id",context.getPackageName()), PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), WidgetActionsBroadcastReceiver.createTemplateIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        Intent adapter = new Intent(context, WidgetRemoteViewsServiceWeek.class);
        // The "content:<id>" data URI keeps each widget's adapter intent distinct under
        // Intent.filterEquals, which ignores extras. It also carries the id to whatever receives
        // this intent.
        adapter.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        
        widget.setRemoteAdapter(context.getResources().getIdentifier("appointments_list","id",context.getPackageName()), adapter);
    }
    
    /**
     * Sends ACTION_APPWIDGET_UPDATE to this provider with all of its placed widget ids, so updates
     * go through onUpdate.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProviderWeek.class));
        Intent intent = new Intent(context, WidgetProviderWeek.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "onUpdate " + appWidgetIds);
        
        for (int appWidgetId : appWidgetIds) {
            Log.i(TAG, "update widget " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        
        // Notifying the list view id asks each widget's factory to run onDataSetChanged and
        // reload.
        refreshListsForWidgets(context, appWidgetManager, appWidgetIds);
    }

    
    private static void refreshListsForWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With no ids there is nothing to notify.
        if (appWidgetIds.length == 0) {
            return;
        }
        
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, context.getResources().getIdentifier("appointments_list","id",context.getPackageName()));
    }
    
    /**
     * Called on resize or option changes. It rebuilds this one widget's views without requesting a
     * data reload.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        Log.i(TAG, "onAppWidgetOptionsChanged");
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * The request code comes from the clock truncated to int, so it usually differs per call. Each
     * target then gets its own PendingIntent instead of overwriting a shared one.
     */
    private static PendingIntent getLaunchAppPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), WidgetActionsBroadcastReceiver.createStartAppIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
