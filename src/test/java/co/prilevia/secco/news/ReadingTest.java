/*
 * Tests NewsFlowDetailActivity. It opens either from a list tap or from an item_id extra, and
 * shows stored content or text fetched from the article page. Moving the ViewPager marks pages
 * read, and the tests also cover pull-to-refresh, share, up navigation and state across
 * recreation. The file also checks the TexUtils page-parsing helpers and the two-pane list on a
 * wide screen. Up navigation hands the guid now shown back to the list in
 * LINK_FROM_DETAIL_ACTIVITY, which the tests read from the next started intent.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.utils.TexUtils;
import co.prilevia.secco.news.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import standin.PortalSite;

/**
 * Reading a news item on the detail screen, and the two panes of a wide screen.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingTest extends AppTestCase {

    /**
     * Opens the detail screen for one guid, passed in the item_id extra.
     */
    private NewsFlowDetailActivity openDetail(String guid) {
        Intent intent = new Intent(context, NewsFlowDetailActivity.class).putExtra("item_id", guid);
        return Robolectric.buildActivity(NewsFlowDetailActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnARowOpensTheNewsWithItsPageContentAndSwipesToTheNeighbours() throws Exception {
        NewsFlowListActivity list = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        waitForSync();
        RecyclerView recyclerView = list.findViewById(R.id.newsflow_list);
        // Lays the list out at 720 by 4000 px so row 0 has a view holder to click.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 720, 4000);
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent tapped = shadowOf(list).getNextStartedActivity();
        assertEquals(NewsFlowDetailActivity.class.getName(), tapped.getComponent().getClassName());

        // Builds the detail screen from the exact intent the tap produced, so it gets the extras
        // the list really sends.
        NewsFlowDetailActivity detail = Robolectric.buildActivity(NewsFlowDetailActivity.class, tapped).setup().get();
        // Title, author, link and date live in the activity's view tree, reached here through the
        // WebView's root.
        View page = detail.findViewById(R.id.details_web).getRootView();
        assertEquals("Nowy park nad Dobrzynką", text(page, R.id.details_title));
        assertEquals("Anna Nowak", text(page, R.id.details_author));
        assertEquals("https://epainfo.pl/2026/12/17/nowy-park/", text(page, R.id.details_link));
        assertFalse(text(page, R.id.details_date).isEmpty());
        WebView webView = detail.findViewById(R.id.details_web);
        // The article text arrives asynchronously through loadData once the page is fetched, so
        // the test waits for it before checking.
        waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("ścieżką rowerową"));
        NewsHandler newsHandler = new NewsHandler(context);
        // Opening the item marked it read.
        assertTrue(newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=105", false).hasBeenRead());

        ViewPager pager = detail.findViewById(R.id.pager);
        // Moving to page 1 marks item 104 read, so the pager follows the list order, with 104
        // after 105.
        pager.setCurrentItem(1);
        assertTrue(newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", false).hasBeenRead());

        detail.findViewById(R.id.share_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());

        // Up after paging returns the news now shown (104), not the one first opened.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(NewsFlowListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("https://epainfo.pl/?p=104", back.getStringExtra("LINK_FROM_DETAIL_ACTIVITY"));
    }

    @Test
    public void storedContentShowsAtOnceAPullReloadsItAndAMissingPageShowsThePageItself() throws Exception {
        syncNow();
        NewsHandler newsHandler = new NewsHandler(context);
        // Stores content for 104 beforehand, so the detail screen can show it without a fetch.
        FeedMessage concert = newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", false);
        newsHandler.updateFeedMessageContent(concert, "<p>Stored content of the concert news.</p>");

        NewsFlowDetailActivity detail = openDetail("https://epainfo.pl/?p=104");
        WebView webView = detail.findViewById(R.id.details_web);
        waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Stored content"));

        SwipeRefreshLayout pullToRefresh = detail.findViewById(R.id.pullToRefresh);
        // SwipeRefreshLayout keeps its listener in a private field. Calling it directly does what
        // a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pullToRefresh)).onRefresh();
        // The reload replaces the shown text with the fetched page text and also saves that text
        // as the item's stored content.
        waitFor(() -> shadowOf(webView).getLastLoadData().data.contains("chór zaśpiewa"));
        assertTrue(newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", false).getContent().contains("chór"));

        // Item 101 has no article page, so the detail screen loads the item's own link URL in the
        // WebView.
        NewsFlowDetailActivity noPage = openDetail("https://epainfo.pl/?p=101");
        WebView pageView = noPage.findViewById(R.id.details_web);
        waitFor(() -> shadowOf(pageView).getLastLoadedUrl() != null);
        assertEquals("https://epainfo.pl/2026/12/12/zawody/", shadowOf(pageView).getLastLoadedUrl());
    }

    @Test
    public void afterARotationUpStillReturnsToTheNewsShown() throws Exception {
        syncNow();
        Intent intent = new Intent(context, NewsFlowDetailActivity.class).putExtra("item_id", "https://epainfo.pl/?p=105");
        ActivityController<NewsFlowDetailActivity> controller = Robolectric.buildActivity(NewsFlowDetailActivity.class, intent).setup();
        // recreate() rebuilds the activity as a rotation does, so the shown guid must survive it.
        controller.recreate();
        NewsFlowDetailActivity detail = controller.get();
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("https://epainfo.pl/?p=105", shadowOf(detail).getNextStartedActivity().getStringExtra("LINK_FROM_DETAIL_ACTIVITY"));

        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("https://epainfo.pl/?p=104", shadowOf(detail).getNextStartedActivity().getStringExtra("LINK_FROM_DETAIL_ACTIVITY"));
    }

    @Test
    public void articlePagesKeepAllTheirTextAndAreFetchedAsLinked() throws Exception {
        // The content is the inner HTML of the post-content div. It stops before the
        // content_bottom block, which is left out.
        String page = "<div class=\"td-post-content\"><p>First paragraph.</p>\n<p>Second paragraph.</p>\n"
                + "<div class=\"td-a-rec content_bottom\"></div>";
        assertEquals("<p>First paragraph.</p>\n<p>Second paragraph.</p>\n", TexUtils.getContentsFromPage(page));

        // removeFigure strips only the figure wrappers and keeps the images and the text between
        // them.
        String figures = "<figure><img src=\"https://epainfo.pl/a.png\" /></figure><p>Between.</p>"
                + "<figure><img src=\"https://epainfo.pl/b.png\" /></figure>";
        assertEquals("<img src=\"https://epainfo.pl/a.png\" /><p>Between.</p><img src=\"https://epainfo.pl/b.png\" />",
                TexUtils.removeFigure(figures));

        File site = Files.createTempDirectory("site").toFile();
        // A directory named a+b checks that the plus sign reaches the site as a plus. If it became
        // a space, the request would miss the page.
        new File(site, "a+b").mkdirs();
        Files.write(new File(site, "a+b/index.html").toPath(), "<p>Plus page</p>".getBytes(StandardCharsets.UTF_8));
        PortalSite.start(site);
        assertEquals("<p>Plus page</p>", Utils.httpConnect(context, "https://epainfo.pl/a+b/"));
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-mdpi")
    public void aWideScreenShowsTheTappedNewsInTheRightPane() throws Exception {
        syncNow();
        NewsFlowListActivity list = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        // On a wide screen the list activity holds the detail pager itself. The pager only appears
        // after setup, so the test waits for it.
        waitFor(() -> list.findViewById(R.id.pager) != null);
        ViewPager pager = list.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        RecyclerView recyclerView = list.findViewById(R.id.newsflow_list);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 4000);
        // Position 3 is the third news item, because an ad row sits at 2. It opens pager page 2,
        // after 105 and 104, and marks 103 read.
        recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(new NewsHandler(context).getFeedMessageAndMarkRead("https://epainfo.pl/?p=103", false).hasBeenRead());
    }
}
