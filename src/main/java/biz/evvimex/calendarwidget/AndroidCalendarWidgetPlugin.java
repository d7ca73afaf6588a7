/*
 * Bridges the Cordova JavaScript side to the home-screen widgets. The only recognised action is
 * "updateWidget", which asks the month, month-list and week widget providers each to refresh all
 * of their instances. Any other action returns false, which Cordova reports to the caller as an
 * invalid action.
 */
package biz.evvimex.calendarwidget;

import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidCalendarWidgetPlugin extends CordovaPlugin {

    private static final String TAG = "AndroidCalendarWidgetPlugin";

    public static final String ACTION_UPDATE_WIDGET = "updateWidget";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Plugin initialized");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "Exequte with action [" + action + "]");
        final Context context = cordova.getActivity().getApplicationContext();
        if (ACTION_UPDATE_WIDGET.equals(action)) {
            WidgetProviderMonth.updateAllWidgets(context);
            WidgetProviderMonthList.updateAllWidgets(context);
            WidgetProviderWeek.updateAllWidgets(context);
            return true;
        }
        return false;
    }
}
