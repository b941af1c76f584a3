/*
 * Posts and removes the app's single new-news notification. buildNotification registers a channel
 * on API level O and up, fills a builder with the count of new items, attaches a tap intent that
 * opens the given activity class, and posts under BuildConfig.NOTIFICATION_UNIQUE_ID. Because that
 * id is fixed, each call replaces the previous notification, and cancelNotification removes it
 * with the same id.
 */
package co.prilevia.secco.news.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import co.prilevia.secco.news.BuildConfig;
import co.prilevia.secco.news.R;

public class NotificationUtils {

    private static final String CLASS_NAME = "NotificationUtils ";

    public static void buildNotification(Context context, int newNewsCounter, Class<?> myClass){
        Log.i("wiadomoscizpabianic", CLASS_NAME + "buildNotification()");
        String title = context.getString(R.string.app_name);
        String text = context.getString(R.string.news_received, newNewsCounter);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

            // On O and up the channel has to exist before a notification is posted to it, and its
            // id must equal the one given to the builder.
            NotificationChannel channel = NotificationApiHelper.newChannel("co.prilevia.secco.pabianicenews",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(title);
            // Channel-level sound and vibration are cleared. On O and up these channel settings
            // take precedence over the builder defaults set further down.
            channel.setVibrationPattern(null);
            channel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            builder = NotificationApiHelper.newBuilder(context, "co.prilevia.secco.pabianicenews");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_news_notification);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setColor(ContextCompat.getColor(context, R.color.my_notification_color));
        // The same counter fills both the text and the number badge shown by some launchers.
        builder.setNumber(newNewsCounter);
        // Takes effect below O, where there is no channel.
        builder.setDefaults(Notification.DEFAULT_SOUND);

        Intent notificationIntent = new Intent(context, myClass);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
            // replaces its intent extras with the latest ones.
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else{
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(contentIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.notify(BuildConfig.NOTIFICATION_UNIQUE_ID, builder.build());
    }

    public static void cancelNotification(Context context){
        Log.i("wiadomoscizpabianic", CLASS_NAME + "cancelNotification()");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.cancel(BuildConfig.NOTIFICATION_UNIQUE_ID);
    }

}
