package co.prilevia.secco.news;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.prilevia.secco.news.utils.WidgetUtils;

/**
 * Base home-screen widget provider; subclasses must set CLASS_NAME and layoutID before any
 * callback runs. Regular updates draw with data -1, while broadcasts carrying the WIDGET_ID_KEY
 * extra redraw the listed widgets with the supplied WIDGET_DATA value.
 */
public abstract class CounterWidgetAbstract extends AppWidgetProvider {

    /**
     * Prefix for log lines; if a subclass leaves it unset, logs show "null".
     */
    protected String CLASS_NAME;

    /**
     * Layout resource handed to WidgetUtils for every redraw.
     */
    protected int layoutID;

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.i(BuildConfig.TAG, CLASS_NAME + " onUpdate");
        // -1 is passed as data, the same value used when a broadcast's WIDGET_DATA is missing.
        WidgetUtils.updateAppWidget(ctx, appWidgetManager, appWidgetIds, -1, layoutID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(BuildConfig.TAG, CLASS_NAME + " onReceive");
        // These broadcasts return early and never reach super.onReceive; one without WIDGET_DATA
        // redraws nothing.
        if (intent.hasExtra(BuildConfig.WIDGET_ID_KEY)) {
            Log.i(BuildConfig.TAG, CLASS_NAME + " onReceive WIDGET_ID_KEY");
            int[] appWidgetIds = null;
            if (intent.getExtras() != null) {
                appWidgetIds = intent.getExtras().getIntArray(BuildConfig.WIDGET_ID_KEY);
                if (intent.hasExtra(WidgetUtils.WIDGET_DATA_KEY)) {
                    int data = intent.getExtras().getInt(WidgetUtils.WIDGET_DATA_KEY, -1);
                    Log.i(BuildConfig.TAG, CLASS_NAME + " onReceive WIDGET_DATA_KEY data " + data);
                    WidgetUtils.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetIds, data, layoutID);
                }
            }
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
    }
}
