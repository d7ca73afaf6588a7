/*
 * Hands the week widget's host a new WidgetRemoteViewsFactoryWeek, whose intent data Uri supplies
 * the widget id.
 */
package biz.evvimex.calendarwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsServiceWeek extends RemoteViewsService {

    @Override
    public WidgetRemoteViewsFactoryWeek onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactoryWeek(this.getApplicationContext(), intent);
    }
}
