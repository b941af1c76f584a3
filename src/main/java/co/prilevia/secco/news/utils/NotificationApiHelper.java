/*
 * Wraps the channel-aware Notification.Builder constructor and the NotificationChannel
 * constructor, both limited to API level O. Marking them @DoNotInline keeps those references in
 * this class rather than inlined into callers that also run below O.
 */
package co.prilevia.secco.news.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.annotation.DoNotInline;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
public final class NotificationApiHelper {

    @DoNotInline
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    @DoNotInline
    public static NotificationChannel newChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
