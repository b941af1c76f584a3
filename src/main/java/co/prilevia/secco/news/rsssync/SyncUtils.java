/*
 * Puts an RSS sync behind three checks: the in-progress flag in PreferencesInterface, the system
 * auto-sync switch when the user asked to observe it for background requests, and a connected
 * active network. When all three pass, it sets the flag and starts SyncTask, which runs
 * NewsHandler.refreshNewsList off the main thread and clears the flag in onPostExecute. That flag
 * is the only guard against overlapping syncs. A background sync also re-arms the alarm and shows
 * the unread total on the widgets and in the notification. The optional callback gets the outcome
 * on every path except a request ignored as in progress.
 */
package co.prilevia.secco.news.rsssync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import co.prilevia.secco.commons.MyAsyncTask;
import co.prilevia.secco.news.NewsFlowListActivity;
import co.prilevia.secco.news.R;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.datamodel.RSSFeedback;
import co.prilevia.secco.news.utils.AlarmUtils;
import co.prilevia.secco.news.utils.NotificationUtils;
import co.prilevia.secco.news.utils.PreferencesInterface;
import co.prilevia.secco.news.utils.WidgetUtils;
import co.prilevia.secco.pabianicenews.ConnectivityJobService;

/**
 * Starts the RSS sync off the main thread, one at a time, and does what a background sync leaves
 * behind: the next alarm, the unread counter of the widgets and the new-news notification.
 */
public class SyncUtils {

    private static final String CLASS_NAME = "SyncUtils ";
    /**
     * Because the id is fixed, scheduling again replaces a pending job with this id instead of
     * adding another.
     */
    private static final int CONNECTIVITY_JOB_ID = 1;

    public interface CallBackInterface {
        void successfullyFinished(String message, int newMessages);
        void finishedWithErrors(String message);
    }

    /**
     * A request made while a sync runs is ignored. Without a network a background request
     * schedules ConnectivityJobService and a foreground one reports an error.
     */
    public static void runRSSSyncImmediately(Context context, CallBackInterface callBack, boolean inBackground) {
        // Returns without calling back, so a caller waiting on callBack hears nothing for this
        // request.
        if (PreferencesInterface.isSyncInProgress(context)) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "runRSSSyncImmediately sync in progress");
            return;
        }
        // Only background requests follow the system switch, and only when the preference asks;
        // the alarm is set again so that a later attempt still happens, and the callback gets an
        // empty message.
        if (inBackground && PreferencesInterface.getObserveSystemSyncSettings(context)
                && !ContentResolver.getMasterSyncAutomatically()) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "runRSSSyncImmediately system auto-sync is off");
            AlarmUtils.setAlarm(context);
            if (callBack != null) callBack.finishedWithErrors("");
            return;
        }
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // A null means there is no active network at all.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "runRSSSyncImmediately no network");
            if (inBackground) {
                // The job needs only some network, so ConnectivityJobService starts once a
                // connection returns; foreground requests are not retried this way.
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(new JobInfo.Builder(CONNECTIVITY_JOB_ID,
                        new ComponentName(context, ConnectivityJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
            }
            if (callBack != null) callBack.finishedWithErrors(context.getString(R.string.error_server_connect));
            return;
        }
        // Set on the main thread before the task starts, so a second call made right away sees it
        // and is ignored.
        PreferencesInterface.setSyncInProgress(context, true);
        new SyncTask(context, callBack, inBackground);
    }

    /**
     * Syncs now when the last successful sync is older than the sync interval, and sets the alarm
     * when none is set.
     */
    public static void checkTimeAndSetAlarm(Context context, CallBackInterface callBack, boolean inBackground) {
        // The two steps are independent: the alarm check runs whether or not a sync was started.
        if (PreferencesInterface.checkForUpdatesIfLongTimeAgo(context)) {
            runRSSSyncImmediately(context, callBack, inBackground);
        }
        if (!AlarmUtils.isAlarm(context)) {
            AlarmUtils.setAlarm(context);
        }
    }

    public static void bootReceived(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmUtils.setAlarm(context);
        }
    }

    public static boolean isWifiNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Connected mobile or other network types give false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager is treated like no network.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    private static class SyncTask extends MyAsyncTask {

        private final Context context;
        private final CallBackInterface callBack;
        private final boolean inBackground;
        private RSSFeedback result;

        SyncTask(Context context, CallBackInterface callBack, boolean inBackground) {
            this.context = context;
            this.callBack = callBack;
            this.inBackground = inBackground;
            // Starting in the constructor means the new SyncTask in runRSSSyncImmediately is the
            // whole start.
            execute();
        }

        @Override
        protected void doInBackground() {
            result = new NewsHandler(context).refreshNewsList();
        }

        @Override
        protected void onProgressUpdate(int progress) {
        }

        @Override
        protected void onPostExecute() {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "SyncTask.onPostExecute " + result);
            // The flag is cleared before any callback runs, so a callback that asks for another
            // sync is not refused as in progress.
            PreferencesInterface.setSyncInProgress(context, false);
            int newMessages = result.numberOfLatestNewsFound;
            if (inBackground) {
                // Every background sync sets the next alarm, which keeps periodic syncing going.
                AlarmUtils.setAlarm(context);
                if (newMessages > 0) {
                    // New messages are added to the stored unread count for display; 3 unread plus
                    // 5 new shows 8.
                    int unread = PreferencesInterface.getLatestUnreadNewsCounter(context) + newMessages;
                    WidgetUtils.updateMyWidgets(context, unread);
                    if (PreferencesInterface.getNewMessageNotify(context)) {
                        NotificationUtils.buildNotification(context, unread, NewsFlowListActivity.class);
                    }
                }
            }
            // Background callers may pass null; the alarm, widget and notification work above has
            // run by then.
            if (callBack == null) {
                return;
            }
            // An error wins over any message; on success an empty message becomes news_received
            // formatted with the count, for example with 5 new messages.
            if (result.isRSSError) {
                callBack.finishedWithErrors(result.messageFromRSSCall);
            } else if (result.messageFromRSSCall.isEmpty()) {
                callBack.successfullyFinished(context.getString(R.string.news_received, newMessages), newMessages);
            } else {
                callBack.successfullyFinished(result.messageFromRSSCall, newMessages);
            }
        }
    }
}
