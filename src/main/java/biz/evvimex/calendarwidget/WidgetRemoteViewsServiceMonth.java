/*
 * Hands the month widget's host a new WidgetRemoteViewsFactoryMonth, built with the application
 * context and the binding intent.
 */
package biz.evvimex.calendarwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsServiceMonth extends RemoteViewsService {

    @Override
    public WidgetRemoteViewsFactoryMonth onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactoryMonth(this.getApplicationContext(), intent);
    }
}
