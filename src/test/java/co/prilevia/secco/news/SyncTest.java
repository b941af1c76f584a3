/*
 * Syncs the feed against PortalSite, which serves a local folder over HTTPS, and checks manual
 * refresh from the menu and by pull-to-refresh, how a new feed is merged into stored news, pruning
 * by preserve time, error messages, the guard against a second sync and the parser's reading of
 * one feed. Each test that changes the site calls PortalSite.start with a new folder; on a running
 * server that only swaps the served root, so the next request already sees the new feed. Counts
 * are read from a NewsHandler over the shared store.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.rsssync.ParseXMLDOM;
import co.prilevia.secco.news.rsssync.SyncUtils;
import co.prilevia.secco.news.utils.PreferencesInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.PortalSite;

/**
 * Syncing the feed, and the rules of NewsHandler.refreshNewsList and ParseXMLDOM.
 */
public class SyncTest extends AppTestCase {

    @Test
    public void menuRefreshAndPullToRefreshSyncFromTheSite() throws Exception {
        NewsFlowListActivity activity = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        waitForSync();
        RecyclerView list = activity.findViewById(R.id.newsflow_list);
        assertEquals(6, list.getAdapter().getItemCount());
        // Marks p=105 read now so the refresh below can show that the re-sent item keeps its read
        // flag.
        new NewsHandler(context).getFeedMessageAndMarkRead("https://epainfo.pl/?p=105", true);

        // Only p=106 is unseen here, so the refresh reports one new item in the snackbar.
        PortalSite.start(siteWithFeed("Fri, 18 Dec 2026 08:00:00 +0000",
                item("https://epainfo.pl/?p=106", "Nowa wiadomość", hoursAgo(1)),
                item("https://epainfo.pl/?p=105", "Nowy park", hoursAgo(2))));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_now);
        // Checked right after the click, before waitForSync, because the sync runs in the
        // background and the progress layout is hidden again when it ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_relative_layout).getVisibility());
        waitForSync();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_relative_layout).getVisibility());
        // six news and the ad rows at 2 and 7
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.news_received, 1),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(new NewsHandler(context).getFeedMessageAndMarkRead("https://epainfo.pl/?p=105", false).hasBeenRead());

        // With the site stopped, the pull-to-refresh below cannot connect and must show the
        // connection error.
        PortalSite.stop();
        SwipeRefreshLayout pullToRefresh = activity.findViewById(R.id.pullToRefresh);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull gesture would; if the library renames
        // that field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pullToRefresh)).onRefresh();
        waitForSync();
        assertEquals(context.getString(R.string.error_server_connect),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void newBuildDateAddsNewsAndKeepsReadFlagsAndImagesWhileTheSameDateChangesNothing() throws Exception {
        // The first sync from the default site stores all five items as new.
        Result first = syncNow();
        assertEquals(5, (int) first.newMessages);
        NewsHandler newsHandler = new NewsHandler(context);
        newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", true);
        newsHandler.updateFeedMessageImageLink(newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", false),
                "https://epainfo.pl/images/koncert.png");

        // A second sync of the same feed, build date unchanged, adds nothing and is not an error.
        Result same = syncNow();
        assertFalse(same.error);
        assertEquals(0, (int) same.newMessages);

        PortalSite.start(siteWithFeed("Fri, 18 Dec 2026 08:00:00 +0000",
                item("https://epainfo.pl/?p=106", "Nowa", hoursAgo(1)),
                item("https://epainfo.pl/?p=104", "Koncert", hoursAgo(30))));
        // Only p=106 is new; p=104 is already stored, so the total goes from 5 to 6 and the checks
        // below show it keeps its read flag and image link while the new item stays unread.
        assertEquals(1, (int) syncNow().newMessages);
        // This handler was made before the last sync, so it is refreshed before counting.
        newsHandler.forceRefreshFeed();
        assertEquals(6, newsHandler.getCount());
        FeedMessage kept = newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", false);
        assertTrue(kept.hasBeenRead());
        assertEquals("https://epainfo.pl/images/koncert.png", kept.getImageLink());
        assertFalse(newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=106", false).hasBeenRead());
    }

    @Test
    public void newsOlderThanThePreserveTimeAreDeleted() throws Exception {
        PortalSite.start(siteWithFeed("Fri, 18 Dec 2026 08:00:00 +0000",
                item("new", "Nowa", hoursAgo(1)), item("old", "Stara", hoursAgo(24 * 10))));
        // The preserve time is stored as a string; the old item, 240 hours old, must fall beyond
        // "5" while the one-hour item stays.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_preserve_time", "5").commit();
        // This sync brings both items in, so only the next sync can remove the old one.
        syncNow();
        // the pruning reads the store as it was before this sync's news came in
        syncNow();
        NewsHandler newsHandler = new NewsHandler(context);
        newsHandler.forceRefreshFeed();
        assertEquals(1, newsHandler.getCount());
        assertNull(newsHandler.getFeedMessageAndMarkRead("old", false));
    }

    @Test
    public void errorsAreReportedAndARunningSyncIsNotStartedTwice() throws Exception {
        File broken = siteWithFeed("x");
        // Truncated XML in the feed makes parsing fail, reported as error_sax.
        Files.write(new File(broken, "feed/index.xml").toPath(), "<rss><channel><title>".getBytes());
        PortalSite.start(broken);
        Result result = syncNow();
        assertTrue(result.error);
        assertEquals(context.getString(R.string.error_sax), result.message);

        PortalSite.stop();
        // With no server running, the connection error is reported instead.
        assertEquals(context.getString(R.string.error_server_connect), syncNow().message);
        // The default site is served again so the remaining steps reach a valid feed.
        PortalSite.start(SITE);

        // With this feed switched off the sync fails with error_no_feed_enabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preferences_wzp_feed", false).commit();
        result = syncNow();
        assertTrue(result.error);
        assertEquals(context.getString(R.string.error_no_feed_enabled), result.message);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preferences_wzp_feed", true).commit();
        // With the in-progress flag already set, the new request must be ignored: its result gets
        // no message and the store stays empty.
        PreferencesInterface.setSyncInProgress(context, true);
        Result ignored = new Result();
        SyncUtils.runRSSSyncImmediately(context, ignored, false);
        // The pause gives any background work time to post to the main looper, and idle then runs
        // whatever was posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ignored.message);
        assertEquals(0, new NewsHandler(context).getCount());
    }

    @Test
    public void parserReadsTheChannelAndEveryItemOfTheFeed() throws Exception {
        // Parses the default site's feed directly, without storing anything, so fields can be
        // checked item by item.
        ArrayList<FeedMessage> messages = ParseXMLDOM.readRSSFeed(context, 1).getMessages();
        assertEquals(5, messages.size());
        FeedMessage first = messages.get(0);
        assertEquals("Nowy park nad Dobrzynką", first.getTitle());
        assertEquals("Anna Nowak", first.getCreator());
        assertEquals("https://epainfo.pl/?p=105", first.getGuid());
        assertEquals("https://epainfo.pl/2026/12/17/nowy-park/", first.getLink());
        assertEquals("Miasto otwiera nowy park nad rzeką - z placem zabaw [Czytaj dalej]", first.getDescriptionOnline());
        // The first item carries no content body while the second does.
        assertTrue(first.hasNoContent());
        assertFalse(messages.get(1).hasNoContent());
        // The date is compared as epoch milliseconds, so the check does not depend on the test
        // machine's time zone.
        assertEquals(1797530400000L, first.getPubDateAsDate().getTime());
    }
}
