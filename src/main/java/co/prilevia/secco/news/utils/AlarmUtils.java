/*
 * Schedules, detects and cancels one wake-up broadcast alarm that fires after the user's sync
 * interval in hours. setAlarm reads that interval from PreferencesInterface, cancels any alarm
 * already registered, and registers a new one unless syncing is turned off. All three methods
 * build their PendingIntent from getAlarmIntent with request code 0, so they address the same
 * system entry. Changing the action, target class or request code in one place but not the others
 * would leave isAlarm and cancelAlarm unable to see the scheduled alarm.
 */
package co.prilevia.secco.news.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import co.prilevia.secco.news.BuildConfig;

public class AlarmUtils {

    private static final String CLASS_NAME = "AlarmUtils ";

    /**
     * The action and the explicit receiver class both come from BuildConfig. PendingIntent
     * matching compares action and component but not extras, so these two values identify the
     * alarm.
     */
    private static Intent getAlarmIntent(Context context) {
        Intent in = new Intent(BuildConfig.ALARM_START);
        in.setClass(context, BuildConfig.ALARM_RECEIVER_CLASS);
        return in;
    }

    public static void setAlarm(Context context) {
        Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm");
        // Cancelling first means a disabled interval still removes the old alarm, because the code
        // below only schedules.
        if(isAlarm(context)) {
            cancelAlarm(context);
        }
        int intFrequency = PreferencesInterface.getScheduleInterval(context);
        Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm frequency " + intFrequency);
        if (intFrequency != PreferencesInterface.DO_NOT_SYNCHRONIZE) {
            long currentMillis = System.currentTimeMillis();
            Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm currentMillis " + currentMillis);
            // Converts hours to milliseconds in long arithmetic, e.g. 3 gives 10,800,000. In int
            // arithmetic the product would overflow above 596 hours.
            long timeOffset = (long) intFrequency * 60L * 60L * 1000L;
            Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm startTime offset " + timeOffset);
            long startTime = currentMillis + timeOffset;
            Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm startTime " + startTime);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(context, 0, getAlarmIntent(context),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, getAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (alarms != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Exact alarms need a permission on Android 12+, fall back to an inexact one
                    if (alarms.canScheduleExactAlarms()) {
                        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
                        Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm S setExactAndAllowWhileIdle");
                    }
                    else {
                        // The inexact variant lets the system defer delivery past startTime, so
                        // the sync interval becomes a lower bound.
                        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
                        Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm S setAndAllowWhileIdle");
                    }
                }
                else {
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
                    Log.i("wiadomoscizpabianic", CLASS_NAME + "setAlarm M setExactAndAllowWhileIdle");
                }
            }
        }
    }

    /**
     * Builds the same intent as setAlarm, so PendingIntent matching finds the alarm it set.
     */
    private static void cancelAlarm(Context context) {
        Log.i("wiadomoscizpabianic", CLASS_NAME + "cancelAlarm");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, getAlarmIntent(context), PendingIntent.FLAG_MUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        am.cancel(pending);
    }

    public static boolean isAlarm(Context context) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so the result only
        // reports whether a matching one already exists. It does not query AlarmManager itself.
        boolean alarmUp = PendingIntent.getBroadcast(context, 0, getAlarmIntent(context), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null;
        Log.i("wiadomoscizpabianic", CLASS_NAME + "isAlarm: " + alarmUp);
        return alarmUp;
    }
}
