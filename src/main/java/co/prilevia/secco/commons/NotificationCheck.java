/*
 * Shows or hides a warning TextView depending on whether the app may post notifications, and lets
 * a tap on that view open the app's notification settings. The constructor wires the tap handler,
 * and the owner calls onResume with whether the related config is active, so visibility is
 * recomputed each time the screen returns, for example after the user comes back from settings.
 * Both paths share one check, which treats any version below Android 13 as enabled.
 */
package co.prilevia.secco.commons;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

public class NotificationCheck {

    /**
     * Prefix for every log message; the log tag itself is the app package name.
     */
    private static final String CLASS_NAME = "NotificationCheck ";

    private final Context context;
    private final TextView notificationsAreOffInfo;

    public NotificationCheck(Context context, TextView notificationsAreOffInfo){
        this.context = context;
        this.notificationsAreOffInfo = notificationsAreOffInfo;
        // The lambda uses the constructor's context, the same one stored in the field.
        notificationsAreOffInfo.setOnClickListener((view) -> requestNotificationPermissionOnAndroid13(context));
    }

    public void onResume(boolean configActive){
        Log.d(context.getPackageName(), CLASS_NAME + "onResume");

        // An inactive config hides the warning whatever the permission state is.
        if(configActive) {
            if (areNotificationsActiveOnAndroid13(context)) {
                notificationsAreOffInfo.setVisibility(View.GONE);
            }else {
                notificationsAreOffInfo.setVisibility(View.VISIBLE);
            }
        }else{
             notificationsAreOffInfo.setVisibility(View.GONE);
        }
    }

    private boolean areNotificationsActiveOnAndroid13(Context context)
    {
        Log.d(context.getPackageName(), CLASS_NAME + "areNotificationsActiveOnAndroid13");

        // Below API 33 (TIRAMISU) this returns true without asking the system, so the warning
        // never appears on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.d(context.getPackageName(), CLASS_NAME + "areNotificationsActiveOnAndroid13 - below Android 13 OK");
            return true;
        }

        Log.d(context.getPackageName(), CLASS_NAME + "areNotificationsActiveOnAndroid13 Android 13");

        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) { // notifications already granted
            Log.d(context.getPackageName(), CLASS_NAME + "areNotificationsActiveOnAndroid13 - permission already granted - PROCEED");
            return true;
        }
        Log.d(context.getPackageName(), CLASS_NAME + "areNotificationsActiveOnAndroid13 - permission not granted yet");
        return false;
    }

    private void requestNotificationPermissionOnAndroid13(Context context) {

        // If notifications are already enabled, a tap only logs and opens nothing.
        if (areNotificationsActiveOnAndroid13(context)) {
            Log.d(context.getPackageName(), CLASS_NAME + "requestNotificationPermissionOnAndroid13 - below Android 13 PROCEED");
        }else {
            Log.d(context.getPackageName(), CLASS_NAME + "requestNotificationPermissionOnAndroid13 - permission not granted yet");

            // The first check returns true below API 33, so this branch is only reached on Android
            // 13 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());

                // Request code 0 with an identical intent reuses the same PendingIntent on every
                // tap instead of creating a new one. Android 12 and later reject a PendingIntent
                // that states neither mutable nor immutable.
                PendingIntent targetIntent = PendingIntent.getActivity(context,0,intent, PendingIntent.FLAG_IMMUTABLE);

                try {
                    // A CanceledException is only printed, so the tap then leaves the user on the
                    // current screen.
                    targetIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
