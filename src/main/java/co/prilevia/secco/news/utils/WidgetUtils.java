package co.prilevia.secco.news.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import co.prilevia.secco.news.BuildConfig;
import co.prilevia.secco.news.NewsFlowListActivity;
import co.prilevia.secco.news.R;

public class WidgetUtils {

    public static final String WIDGET_DATA_KEY = "WIDGET_DATA";

    /**
     * Updates our collection widgets when the shared data is changed.
     */

    public static void updateMyWidgets(Context context, int counter) {
        Log.i("wiadomoscizpabianic", "WidgetUtils.updateMyWidgets " + counter);
        PreferencesInterface.setLatestUnreadNewsCounter(context, counter);
        updateOneWidget(context, counter, BuildConfig.COUNTER_WIDGET_CLASS);
        updateOneWidget(context, counter, BuildConfig.COUNTER_WIDGET_TRANSPARENT_CLASS);
    }

    /**
     * Updates our collection widgets when the shared data is changed.
     */
    private static void updateOneWidget(Context context, int counter, Class<?> widgetClass) {
        Log.i("wiadomoscizpabianic", "WidgetUtils.updateOneWidget " + counter + " class: " + widgetClass.getName());
        AppWidgetManager appManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, widgetClass);
        // ids is empty when no widget of this class is placed, and the broadcast is still sent.
        int[] ids = appManager.getAppWidgetIds(componentName);

        // Now update all widgets
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids go under this custom key, not AppWidgetManager.EXTRA_APPWIDGET_IDS. Receivers
        // must read the same key.
        intent.putExtra(BuildConfig.WIDGET_ID_KEY, ids);
        intent.putExtra(WIDGET_DATA_KEY, counter);
        context.sendBroadcast(intent);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int[] appWidgetIds, int counterFromData, int layoutId) {

        // Construct the RemoteViews object.  It takes the package name (in our case, it's our
        // package, but it needs this because on the other side it's the widget host inflating
        // the layout from our package).
        Log.i("wiadomoscizpabianic", "WidgetUtils.updateAppWidget");
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        // -1 is the sentinel meaning no counter came with the update. In that case the last value
        // saved in the preferences is used.
        int realCount = counterFromData;
        if(realCount != -1) {
            Log.i("wiadomoscizpabianic", "WidgetUtils.updateAppWidget realCount from data: " + realCount);
        } else {
            realCount = PreferencesInterface.getLatestUnreadNewsCounter(context);
            Log.i("wiadomoscizpabianic", "WidgetUtils.updateAppWidget realCount from PREFS: " + realCount);
        }

        for (int appWidgetId : appWidgetIds) {
            // A count of zero hides the badge. INVISIBLE keeps the badge's layout space, so the
            // icon does not shift.
            if(realCount == 0) {
                Log.i("wiadomoscizpabianic", "WidgetUtils.updateAppWidget - remove badge");
                views.setViewVisibility(R.id.txtCount, View.INVISIBLE);
            } else {
                Log.i("wiadomoscizpabianic", "WidgetUtils.updateAppWidget - set badge to " + realCount);
                views.setViewVisibility(R.id.txtCount, View.VISIBLE);
                views.setTextViewText(R.id.txtCount, Integer.toString(realCount));
            }

            // opens the news list when the user clicks on the widget icon
            views.setOnClickPendingIntent(R.id.widget_icon, PendingIntent.getActivity(context, 0,
                                new Intent(context, NewsFlowListActivity.class),
                                PendingIntent.FLAG_MUTABLE));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

}
