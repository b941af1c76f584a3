/*
 * Drives background sync through its entry points against the site PortalSite serves, whose feed
 * yields five new messages, as the counts here show. The entry points are the alarm broadcast,
 * boot completion, the connectivity job and the sync frequency preference. The tests check the
 * store, the unread counter, the notification, the alarm and the auto-sync switch. They also
 * render both counter widget layouts through Robolectric's AppWidgetManager shadow. Each test
 * starts from the fresh store and site that AppTestCase sets up.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.rsssync.SyncUtils;
import co.prilevia.secco.news.utils.AlarmUtils;
import co.prilevia.secco.news.utils.PreferencesInterface;
import co.prilevia.secco.news.utils.WidgetUtils;
import co.prilevia.secco.pabianicenews.ConnectivityJobService;
import co.prilevia.secco.pabianicenews.CounterWidget;
import co.prilevia.secco.pabianicenews.CounterWidgetTransparent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Background sync by the alarm, boot and network return, its notification, and
 * the counter widgets.
 */
public class BackgroundTest extends AppTestCase {

    /**
     * Looks up the shadow again on each call, so each check sees the current schedule.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    @Test
    public void theAlarmSyncsInTheBackgroundRaisesTheCounterAndNotifiesAndReArms() throws Exception {
        AlarmUtils.setAlarm(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The first alarm is expected three hours ahead, give or take a minute.
        long expected = System.currentTimeMillis() + 3 * 3600_000L;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 60_000);

        // Replays the alarm's saved broadcast to fire it now; idling the main looper delivers it
        // to its receiver before waitForSync polls the flag.
        context.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitForSync();
        assertEquals(5, new NewsHandler(context).getCount());
        // The counter went from 0 to 5 because all five feed items were new.
        assertEquals(5, PreferencesInterface.getLatestUnreadNewsCounter(context));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(BuildConfig.NOTIFICATION_UNIQUE_ID);
        assertEquals(context.getString(R.string.news_received, 5), shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsFlowListActivity.class.getName(), tap.getComponent().getClassName());
        // Re-arming after the sync leaves a single alarm, not a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // With notifications disabled, opening the list is expected to cancel the notification,
        // reset the counter to 0 and show a hint whose tap opens the app notification settings.
        shadowOf(notifications).setNotificationsEnabled(false);
        NewsFlowListActivity list = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        assertNull(shadowOf(notifications).getNotification(BuildConfig.NOTIFICATION_UNIQUE_ID));
        assertEquals(0, PreferencesInterface.getLatestUnreadNewsCounter(context));
        TextView hint = list.findViewById(R.id.notificationsAreOffInfo);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void bootAndFrequencyChangesSetOrCancelTheAlarm() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The value "-1" turns periodic sync off: setAlarm cancels the alarm and
        // checkForUpdatesIfLongTimeAgo reports false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_sync_frequency", "-1").commit();
        AlarmUtils.setAlarm(context);
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertFalse(PreferencesInterface.checkForUpdatesIfLongTimeAgo(context));

        // With "1" and no successful connection stored yet, a check is due; recording a connection
        // now makes it not due.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_sync_frequency", "1").commit();
        assertTrue(PreferencesInterface.checkForUpdatesIfLongTimeAgo(context));
        PreferencesInterface.setLastSuccessfulConnection(context);
        assertFalse(PreferencesInterface.checkForUpdatesIfLongTimeAgo(context));
    }

    @Test
    public void withoutANetworkAJobSyncsLaterAndAutoSyncOffSkipsBackgroundSyncs() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later in the test.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A background request without a network schedules ConnectivityJobService and stores
        // nothing.
        SyncUtils.runRSSSyncImmediately(context, null, true);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        assertEquals(ConnectivityJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        assertEquals(0, new NewsHandler(context).getCount());

        // Observing the system switch while auto-sync is off: the request returns before setting
        // the in-progress flag, even though the network is back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preferences_observe_system_sync_settings", true).commit();
        ContentResolver.setMasterSyncAutomatically(false);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        SyncUtils.runRSSSyncImmediately(context, null, true);
        assertFalse(PreferencesInterface.isSyncInProgress(context));

        ContentResolver.setMasterSyncAutomatically(true);
        // With auto-sync back on, starting the job runs a sync; true from onStartJob means the
        // work goes on after the call returns.
        ConnectivityJobService service = Robolectric.setupService(ConnectivityJobService.class);
        assertTrue(service.onStartJob(null));
        waitForSync();
        // The store is checked only after the sync has ended and the job has reported finished.
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals(5, new NewsHandler(context).getCount());
    }

    @Test
    public void widgetsShowTheUnreadCountAndOpenTheList() {
        // Two widgets with different providers and layouts, both reached by one update call.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int counter = widgets.createWidget(CounterWidget.class, R.layout.counter_widget);
        int transparent = widgets.createWidget(CounterWidgetTransparent.class, R.layout.counter_widget_transparent);

        // A count of 7 shows as "7" and visible in both layouts.
        WidgetUtils.updateMyWidgets(context, 7);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int id : new int[]{counter, transparent}) {
            TextView count = widgets.getViewFor(id).findViewById(R.id.txtCount);
            assertEquals(View.VISIBLE, count.getVisibility());
            assertEquals("7", count.getText().toString());
        }
        // A count of 0 hides the number with INVISIBLE, which keeps its space in the layout.
        WidgetUtils.updateMyWidgets(context, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, widgets.getViewFor(counter).findViewById(R.id.txtCount).getVisibility());

        // Clicking the icon fires its PendingIntent, which starts the list activity.
        widgets.getViewFor(counter).findViewById(R.id.widget_icon).performClick();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewsFlowListActivity.class.getName(), open.getComponent().getClassName());
    }
}
