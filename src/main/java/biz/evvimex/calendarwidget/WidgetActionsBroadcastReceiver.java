/*
 * Handles widget clicks. Static factories build explicit intents to this receiver, tagged with an
 * action and extras; callers wrap them in PendingIntents. onReceive either opens the app through a
 * deep link or moves a widget's stored month and then reloads its list. Every action except
 * starting the app requires a non-empty value stored under "auth-token". List item clicks arrive
 * as ACTION_TEMPLATE broadcasts, and their EXTRA_TEMPLATE_ACTION extra picks the handler.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

public class WidgetActionsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WidgetActionsBroadcastReceiver";

    /**
     * These actions are compared in onReceive. ACTION_DETAILS is never matched there; it is
     * reached only as an EXTRA_TEMPLATE_ACTION value inside startTemplateAction.
     */
    private static final String ACTION_CREATE_NEW = "biz.evvimex.calendarwidget.ACTION_CREATE";
    private static final String ACTION_PREV_MONTH = "biz.evvimex.calendarwidget.ACTION_PREV_MONTH";
    private static final String ACTION_NEXT_MONTH = "biz.evvimex.calendarwidget.ACTION_NEXT_MONTH";
    private static final String ACTION_DETAILS = "biz.evvimex.calendarwidget.ACTION_OPEN_DETAILS";
    private static final String ACTION_APPOINTMENT_DETAILS = "biz.evvimex.calendarwidget.ACTION_OPEN_APPOINTMENT_DETAILS";
    private static final String ACTION_START_APP = "biz.evvimex.calendarwidget.ACTION_START_APP";
    private static final String ACTION_UPDATE = "biz.evvimex.calendarwidget.ACTION_UPDATE";
    private static final String ACTION_TEMPLATE = "biz.evvimex.calendarwidget.ACTION_TEMPLATE";

    public static final String EXTRA_DATE = "EXTRA_DATE";
    public static final String EXTRA_APPOINTMENT_ID = "EXTRA_APPOINTMENT_ID";
    public static final String EXTRA_APPOINTMENT_DATE = "EXTRA_APPOINTMENT_DATE";
    /**
     * EXTRA_WIDGET_ID is read with -1 as the default. The month-navigation and refresh handlers
     * treat -1 as "no widget" and return without doing anything.
     */
    public static final String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";
    public static final String EXTRA_TEMPLATE_ACTION = "EXTRA_TEMPLATE_ACTION";

    private static final String DEEPLINK_NEW_APPOINTMENT = "vnccalendar://compose";
    private static final String DEEPLINK_MAIN_SCREEN = "vnccalendar://main";
    /**
     * Deep-link templates are filled with String.format. The appointment template takes the
     * appointment id first and the date second.
     */
    private static final String DEEPLINK_DAY_DETAILS = "vnccalendar://details/%s";
    private static final String DEEPLINK_APPOINTMENT_DETAILS = "vnccalendar://appointment_details/%s/%s";

    /**
     * The widget id travels only as an extra, and PendingIntent matching ignores extras.
     * PendingIntents built from these intents for different widgets therefore need distinct
     * request codes.
     */
    public static Intent createAddNewAppointmentIntent(Context context, int widgetId) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.setAction(ACTION_CREATE_NEW);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return intent;
    }

    public static Intent createLoadPreviousMonthIntent(Context context, int widgetId) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.setAction(ACTION_PREV_MONTH);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return intent;
    }

    public static Intent createLoadNextMonthIntent(Context context, int widgetId) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.setAction(ACTION_NEXT_MONTH);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return intent;
    }

    public static Intent createUpdateWidgetIntent(Context context, int widgetId) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return intent;
    }

    /**
     * This intent carries no action, so broadcast on its own it would stop at the empty-action
     * check in onReceive. Its extras take effect on an ACTION_TEMPLATE broadcast, where
     * startTemplateAction routes them to showDetails.
     */
    public static Intent createOpenDayIntent(Context context, String date) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.putExtra(EXTRA_TEMPLATE_ACTION, ACTION_DETAILS);
        intent.putExtra(EXTRA_DATE, date);
        return intent;
    }

    /**
     * This has the same fill-in shape as createOpenDayIntent but routes to showAppointmentDetails.
     * Both the id and the date must be non-empty, or nothing opens.
     */
    public static Intent createOpenMonthListItemDetailsIntent(Context context, String appointmentId, String date) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.putExtra(EXTRA_TEMPLATE_ACTION, ACTION_APPOINTMENT_DETAILS);
        intent.putExtra(EXTRA_APPOINTMENT_ID, appointmentId);
        intent.putExtra(EXTRA_APPOINTMENT_DATE, date);
        return intent;
    }

    /**
     * Unlike the list variant, this intent sets the action itself. onReceive therefore dispatches
     * it straight to showAppointmentDetails once the token check passes.
     */
    public static Intent createOpenDetailsIntent(Context context, String appointmentId, String date) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.setAction(ACTION_APPOINTMENT_DETAILS);
        intent.putExtra(EXTRA_APPOINTMENT_ID, appointmentId);
        intent.putExtra(EXTRA_APPOINTMENT_DATE, date);
        return intent;
    }

    /**
     * Both the action and the template extra are set. As a direct broadcast, the action is the one
     * onReceive lets through without a token; the extra lets startTemplateAction route it to the
     * main screen as well.
     */
    public static Intent createStartAppIntent(Context context) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.setAction(ACTION_START_APP);
        intent.putExtra(EXTRA_TEMPLATE_ACTION, ACTION_START_APP);
        return intent;
    }

    /**
     * The template carries only ACTION_TEMPLATE. Item-specific extras are merged into it from the
     * list's fill-in intents at click time.
     */
    public static Intent createTemplateIntent(Context context) {
        final Intent intent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        intent.setAction(ACTION_TEMPLATE);
        return intent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (intent == null) {
            Log.i(TAG, "Intent is null");
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Log.i(TAG, "Action is empty");
            return;
        }
        Log.i(TAG, "Broadcast action " + action);

        // The token gate runs before dispatch, so a new action added below is blocked when no
        // token is stored unless it is exempted here like ACTION_START_APP. The toast text is a
        // string resource resolved by name at runtime.
        final String token = SharedPrefsUtils.getString(context, "auth-token");
        if (TextUtils.isEmpty(token) && !ACTION_START_APP.equals(action)) {
            Log.w(TAG, "Token is empty");
            Toast.makeText(context, context.getResources().getIdentifier("calendar_widget_login_to_the_app_first", "string", context.getPackageName()), Toast.LENGTH_LONG).show();
            return;
        }

        // An action that matches none of these branches falls through all of them, and the
        // broadcast is ignored.
        if (ACTION_CREATE_NEW.equals(intent.getAction())) {
            createNewAppointment(context);
        } else if (ACTION_PREV_MONTH.equals(intent.getAction())) {
            loadPreviousMonth(context, intent.getIntExtra(EXTRA_WIDGET_ID, -1));
        } else if (ACTION_NEXT_MONTH.equals(intent.getAction())) {
            loadNextMonth(context, intent.getIntExtra(EXTRA_WIDGET_ID, -1));
        } else if (ACTION_APPOINTMENT_DETAILS.equals(intent.getAction())) {
            showAppointmentDetails(context, intent);
        } else if (ACTION_START_APP.equals(intent.getAction())) {
            startMainApp(context);
        } else if (ACTION_UPDATE.equals(intent.getAction())) {
            startRefresh(context, intent.getIntExtra(EXTRA_WIDGET_ID, -1));
        } else if (ACTION_TEMPLATE.equals(intent.getAction())) {
            startTemplateAction(context, intent);
        }
    }

    private void createNewAppointment(Context context) {
        startDeeplink(context, DEEPLINK_NEW_APPOINTMENT);
    }

    private void startMainApp(Context context) {
        startDeeplink(context, DEEPLINK_MAIN_SCREEN);
    }

    /**
     * This is reached only through startTemplateAction. A missing or empty date opens nothing.
     */
    private void showDetails(Context context, Intent intent) {
        final String date = intent.getStringExtra(EXTRA_DATE);
        if (TextUtils.isEmpty(date)) {
            return;
        }
        startDeeplink(context, String.format(DEEPLINK_DAY_DETAILS, date));
    }

    private void showAppointmentDetails(Context context, Intent intent) {
        final String appointmentId = intent.getStringExtra(EXTRA_APPOINTMENT_ID);
        final String date = intent.getStringExtra(EXTRA_APPOINTMENT_DATE);
        if (TextUtils.isEmpty(appointmentId) || TextUtils.isEmpty(date)) {
            return;
        }
        startDeeplink(context, String.format(DEEPLINK_APPOINTMENT_DETAILS, appointmentId, date));
    }

    /**
     * Months are stored zero-based, as Calendar.MONTH returns them. For example, month 11 of year
     * Y becomes month 0 of Y+1, while month 4 simply becomes 5 and the year is left untouched.
     * Both values are saved before startRefresh is called.
     */
    private void loadNextMonth(Context context, int appWidgetId) {
        if (appWidgetId == -1) {
            return;
        }
        int month = SharedPrefsUtils.getCurrentMonth(context, appWidgetId);
        int year = SharedPrefsUtils.getCurrentYear(context, appWidgetId);
        int nextMonth;
        if (month == 11) {
            nextMonth = 0;
            SharedPrefsUtils.saveCurrentMonth(context, appWidgetId, nextMonth);
            year++;
            SharedPrefsUtils.saveCurrentYear(context, appWidgetId, year);
        } else {
            nextMonth = month + 1;
            SharedPrefsUtils.saveCurrentMonth(context, appWidgetId, nextMonth);
        }
        startRefresh(context, appWidgetId);
    }

    /**
     * This mirrors loadNextMonth: month 0 of year Y becomes month 11 of Y-1, and any other month
     * just decrements.
     */
    private void loadPreviousMonth(Context context, int appWidgetId) {
        if (appWidgetId == -1) {
            return;
        }
        int month = SharedPrefsUtils.getCurrentMonth(context, appWidgetId);
        int year = SharedPrefsUtils.getCurrentYear(context, appWidgetId);
        int prevMonth;
        if (month == 0) {
            prevMonth = 11;
            SharedPrefsUtils.saveCurrentMonth(context, appWidgetId, prevMonth);
            year--;
            SharedPrefsUtils.saveCurrentYear(context, appWidgetId, year);
        } else {
            prevMonth = month - 1;
            SharedPrefsUtils.saveCurrentMonth(context, appWidgetId, prevMonth);
        }
        startRefresh(context, appWidgetId);
    }

    /**
     * This only tells the appointments_list collection that its data changed, which makes its
     * RemoteViewsFactory reload through onDataSetChanged. The rest of the RemoteViews, including
     * the title, is not rebuilt here.
     */
    private void startRefresh(Context context, int appWidgetId) {
        if (appWidgetId == -1) {
            return;
        }
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()));
    }

    private void startTemplateAction(Context context, Intent intent) {
        // Template broadcasts with no extras at all are dropped. A broadcast that has extras but
        // no EXTRA_TEMPLATE_ACTION shows a toast instead.
        if (intent.getExtras() == null) {
            return;
        }
        final String action = intent.getStringExtra(EXTRA_TEMPLATE_ACTION);
        if (TextUtils.isEmpty(action)) {
            Toast.makeText(context, "Start template action", Toast.LENGTH_LONG).show();
            return;
        }
        // The routing keys are the same action strings onReceive uses, but here they are matched
        // against the extra, so ACTION_DETAILS is reachable only from this switch.
        if (ACTION_DETAILS.equals(action)) {
            showDetails(context, intent);
        } else if (ACTION_APPOINTMENT_DETAILS.equals(action)) {
            showAppointmentDetails(context, intent);
        } else if (ACTION_START_APP.equals(action)) {
            startMainApp(context);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver's context
     * rather than from an Activity.
     */
    private void startDeeplink(Context context, String deeplink) {
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
