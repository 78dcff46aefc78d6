package com.lanvivik.remainTime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget. MDMNotiListener draws it; an update only asks the running listener to
 * redraw every widget.
 */
public class WatchWidget extends AppWidgetProvider {

	public static String WidgetUpdateReq = "com.lanvivik.remainTime.REQUEST_WIDGET_UPDATE";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.sendBroadcast(new Intent(WidgetUpdateReq));
	}
}
