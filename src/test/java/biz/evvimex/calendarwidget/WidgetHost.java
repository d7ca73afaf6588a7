/*
 * Static helpers that the test classes share with the shadow. place records each widget's
 * RemoteViewsFactory in a static map, and count, row, tapRow and the notify calls read that map,
 * so a widget must be placed through place before the other helpers are used on it. row rebinds
 * the widget's list view to the factory every time it is called, so it always shows the factory's
 * latest data. click and tapRow run the main looper afterwards so the broadcasts they send are
 * handled. Broadcasts sent outside the looper, such as those from the Cordova plugin, wait until
 * deliverBroadcasts is called.
 */
package biz.evvimex.calendarwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hosts' part under Robolectric, for the tests and the example: as a shadow of
 * AppWidgetManager it stands where the launcher stands (places widgets, binds each list to its
 * RemoteViewsService's factory, reloads it when notifyAppWidgetViewDataChanged names the widget,
 * serves its rows to the widget's list view as collection items, so that taps go through the
 * list's template), delivers explicit broadcasts as Android does, and builds Cordova's
 * PluginManager as the web app's activity does.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
    private static final Map<Integer, RemoteViewsService.RemoteViewsFactory> lists = new HashMap<>();

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int appWidgetId : appWidgetIds) {
            // Ids that were not placed through place have no factory and are skipped.
            if (lists.containsKey(appWidgetId)) {
                lists.get(appWidgetId).onDataSetChanged();
            }
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
        // The single-id form goes through the array form, so both reload the factory the same way.
        notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, viewId);
    }

    @Resetter
    public static void reset() {
        // The parent's own widget state is reset too, not just this map.
        ShadowAppWidgetManager.reset();
        lists.clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static int res(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return app().getResources().getIdentifier(name, type, app().getPackageName());
    }

    /**
     * Places a widget of the provider and loads its list through the service's factory.
     */
    static int place(Class<? extends AppWidgetProvider> provider, String layout, Class<? extends RemoteViewsService> service) {
        // createWidget instantiates the provider and applies its layout, so the provider's update
        // code runs here.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, res(layout, "layout"));
        // The widget id is carried in the data URI, giving each widget's intent distinct data, so
        // intents for two widgets are not treated as equal.
        Intent intent = new Intent(app(), service).setData(Uri.fromParts("content", String.valueOf(widgetId), null));
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // onCreate runs before the first onDataSetChanged, in the same order a launcher follows.
        factory.onCreate();
        lists.put(widgetId, factory);
        // Loads the list immediately, so count and row give results right after placing.
        factory.onDataSetChanged();
        return widgetId;
    }

    static View find(int widgetId, String id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(res(id, "id"));
    }

    static String text(int widgetId, String id) {
        return ((TextView) find(widgetId, id)).getText().toString();
    }

    static int count(int widgetId) {
        // Valid only for ids returned by place, because other ids have no entry in the map.
        return lists.get(widgetId).getCount();
    }

    /**
     * The list's row at position as the launcher shows it: the widget's own list view is served
     * the factory's rows as collection items, each in a frame, and laid out.
     */
    static View row(int widgetId, int position) {
        AbsListView list = (AbsListView) find(widgetId, "appointments_list");
        RemoteViewsService.RemoteViewsFactory factory = lists.get(widgetId);
        // A new adapter on every call, so the rows come from the factory's current data and not
        // from an earlier binding.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews views = factory.getViewAt(position);
                // With this flag, applying the row treats it as a collection item, so a tap on it
                // fills in the list's pending intent template, as it does under a real launcher.
                views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                FrameLayout frame = new FrameLayout(app());
                // Each row is wrapped in a frame so apply has a parent to inflate into, and row
                // later unwraps it.
                frame.addView(views.apply(app(), frame));
                return frame;
            }
        });
        // An exact, very tall size makes the list lay out every row as a child. Child index then
        // equals position, which getChildAt relies on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 50000);
        return ((ViewGroup) list.getChildAt(position)).getChildAt(0);
    }

    /**
     * The texts of the visible views under view but the widget's list, in layout order, an
     * appointment's colour in brackets before its name.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden subtrees are skipped, and so is the nested appointments list, so a widget
        // header's texts never include its rows.
        if (view.getVisibility() != View.VISIBLE || view.getId() == res("appointments_list", "id")) {
            return texts;
        }
        if (view.getId() == res("appointment_color", "id") && view.getBackground() instanceof ColorDrawable) {
            // The colour is printed as six lowercase hex digits with alpha masked off, so
            // 0xff42a5f6 becomes "[#42a5f6]". Tests compare this against BLUE.
            texts.add(String.format("[#%06x]", ((ColorDrawable) view.getBackground()).getColor() & 0xffffff));
        }
        // Empty text views add nothing, so their positions do not shift the indexes tests use.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void click(View view) {
        // performClick fires the view's pending intent. idle then runs what that posted on the
        // main looper.
        view.performClick();
        idle();
    }

    /**
     * Runs what the main looper holds, the broadcasts sent so far among it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Broadcasts already handled by the looper are cleared so that deliverBroadcasts does not
        // run them a second time.
        shadowOf(app()).clearBroadcastIntents();
    }

    /**
     * A tap on the list's row at position, which the launcher hands to the list's template.
     */
    static void tapRow(int widgetId, int position) {
        AbsListView list = (AbsListView) find(widgetId, "appointments_list");
        // The row view, its position and the id are passed as the adapter reports them (getItemId
        // returns the position), and the list hands them to the template's fill-in.
        list.performItemClick(row(widgetId, position), position, position);
        idle();
    }

    /**
     * Delivers the broadcasts sent so far each to the one component it names, as Android does
     * (Robolectric would also hand them to every receiver whose filter takes the action).
     */
    static void deliverBroadcasts() throws Exception {
        // A snapshot is taken before clearing. Broadcasts the receivers send during this loop are
        // left for a later call.
        List<Intent> sent = new ArrayList<>(shadowOf(app()).getBroadcastIntents());
        shadowOf(app()).clearBroadcastIntents();
        for (Intent intent : sent) {
            // Each intent must name its component explicitly, and the receiver needs a public
            // no-argument constructor. A new receiver instance handles each intent.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
            receiver.onReceive(app(), intent);
        }
    }

    /**
     * Cordova's PluginManager with the plugins of res/xml/config.xml, as the web app's activity
     * builds it.
     */
    static PluginManager cordova() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app());
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(app(), parser.getPreferences()));
        // The activity is never attached, so these overrides send the context, the resources and
        // the package name that plugins ask it for to the application instead.
        webView.init(new CordovaInterfaceImpl(new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return app();
            }

            @Override
            public Resources getResources() {
                return app().getResources();
            }

            @Override
            public String getPackageName() {
                return app().getPackageName();
            }
        }), parser.getPluginEntries(), parser.getPreferences());
        return webView.getPluginManager();
    }
}
