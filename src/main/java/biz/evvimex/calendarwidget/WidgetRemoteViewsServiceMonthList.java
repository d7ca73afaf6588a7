/*
 * Hands the month-list widget's host a new WidgetRemoteViewsFactoryMonthList, built with the
 * application context and the binding intent.
 */
package biz.evvimex.calendarwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsServiceMonthList extends RemoteViewsService {

    @Override
    public WidgetRemoteViewsFactoryMonthList onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactoryMonthList(this.getApplicationContext(), intent);
    }
}
