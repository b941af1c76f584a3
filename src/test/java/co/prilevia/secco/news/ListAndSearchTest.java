/*
 * Tests NewsFlowListActivity on a 360dp-wide xhdpi screen: row text, read colours, relative dates,
 * ad-row placement and item ids, the go-to-top button, double back to home, and search. startList
 * waits for the first sync so the adapter holds the feed before any assert. The row helper lays
 * the list out large enough that the requested position has a bound view holder. One test serves
 * its own six-item feed through PortalSite; the others use the default site, whose five news items
 * make the 6-row counts below.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.utils.PreferencesInterface;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.PortalSite;

/**
 * The news list and its search, with the ad-row mapping and relative dates.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListAndSearchTest extends AppTestCase {

    /**
     * setup() alone returns before the sync finishes, so waitForSync must follow or the list may
     * still be empty.
     */
    private NewsFlowListActivity startList() throws Exception {
        NewsFlowListActivity activity = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        waitForSync();
        return activity;
    }

    /**
     * 720 px is the 360dp width at the xhdpi factor of 2. The 20000 px height gives every row
     * room, because findViewHolderForAdapterPosition returns null for positions that were never
     * laid out. The layout runs again on each call so it picks up notifyDataSetChanged.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheNewsWithAdRowsAndReadColours() throws Exception {
        // Six items aged from half an hour to 400 days, covering minutes, hours, days, weeks,
        // months and years in the relative-date text.
        PortalSite.start(siteWithFeed("d1", item("a", "Pierwsza", hoursAgo(0.5)), item("b", "Druga", hoursAgo(3.5)),
                item("c", "Trzecia", hoursAgo(24 * 3)), item("d", "Czwarta", hoursAgo(24 * 15)),
                item("e", "Piąta", hoursAgo(24 * 40)), item("f", "Szósta", hoursAgo(24 * 400))));
        NewsFlowListActivity activity = startList();
        // Item b is marked read after the list is built, so notifyDataSetChanged must rebind for
        // its row to take the read colour.
        new NewsHandler(context).getFeedMessageAndMarkRead("b", true);
        RecyclerView list = activity.findViewById(R.id.newsflow_list);
        list.getAdapter().notifyDataSetChanged();

        // Six news rows plus two ad rows, at positions 2 and 7, give 8.
        assertEquals(8, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Pierwsza", text(first, R.id.titleFrag));
        assertEquals("About Pierwsza [Czytaj dalej]", text(first, R.id.descriptionFrag));
        assertEquals("31 minutes ago", text(first, R.id.retativeDateFrag));
        assertEquals(ContextCompat.getColor(context, R.color.list_text_unread), ((TextView) first.findViewById(R.id.titleFrag)).getCurrentTextColor());
        View read = row(list, 1);
        // 3.5 hours shows as 3 hours and 15 days as 2 weeks, so the units round down.
        assertEquals("3 hours ago", text(read, R.id.retativeDateFrag));
        assertEquals(ContextCompat.getColor(context, R.color.list_text_read), ((TextView) read.findViewById(R.id.titleFrag)).getCurrentTextColor());
        // The ad row hides the news layout and holds exactly one ad view in its container.
        View ad = row(list, 2);
        assertEquals(View.GONE, ad.findViewById(R.id.newsLayout).getVisibility());
        assertEquals(1, ((FrameLayout) ad.findViewById(R.id.adContainerView)).getChildCount());
        assertEquals("3 days ago", text(row(list, 3), R.id.retativeDateFrag));
        assertEquals("2 weeks ago", text(row(list, 4), R.id.retativeDateFrag));
        assertEquals("1 month ago", text(row(list, 5), R.id.retativeDateFrag));
        assertEquals("1 year ago", text(row(list, 6), R.id.retativeDateFrag));
        // Ids are answered even past the item count. Positions 2, 7 and 12 are ad rows with id
        // 99999. Any other position gives its news index, which is the position minus the ad rows
        // before it: 8 - 2 = 6 and 11 - 2 = 9.
        assertEquals(99999L, list.getAdapter().getItemId(7));
        assertEquals(6L, list.getAdapter().getItemId(8));
        assertEquals(99999L, list.getAdapter().getItemId(12));
        assertEquals(9L, list.getAdapter().getItemId(11));
    }

    @Test
    public void goToTopAppearsAfterALongScrollAndDoubleBackGoesHome() throws Exception {
        NewsFlowListActivity activity = startList();
        RecyclerView list = activity.findViewById(R.id.newsflow_list);
        View goToTop = activity.findViewById(R.id.go_to_top_button);
        // dispatchOnScrolled is not public. Calling it with dy 6000 fires the scroll listeners as
        // a long scroll would, without needing that much content.
        Method scrolled = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        scrolled.setAccessible(true);
        scrolled.invoke(list, 0, 6000);
        assertEquals(View.VISIBLE, goToTop.getVisibility());
        goToTop.performClick();
        // A tap scrolls back and hides the button again.
        assertEquals(View.GONE, goToTop.getVisibility());

        // The first back press only shows a toast and leaves the activity running. The second
        // starts the launcher's home intent instead.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(context.getString(R.string.click_back_again), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aSubmittedQueryFiltersByTitleDescriptionOrGuidUntilCleared() throws Exception {
        NewsFlowListActivity activity = startList();
        RecyclerView list = activity.findViewById(R.id.newsflow_list);
        TextView searchResult = activity.findViewById(R.id.searchResult);

        // Typing alone does not filter: the 6 rows are the five default news plus one ad row.
        activity.onQueryTextChange("park");
        assertEquals(6, list.getAdapter().getItemCount());
        // Submitting filters without regard to case: PARK matches one item, and a single result
        // gets no ad row.
        activity.onQueryTextSubmit("PARK");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, searchResult.getVisibility());
        // The banner shows the match count, the total of 5 and the query. Tapping it clears the
        // stored query and restores all rows.
        assertEquals(context.getString(R.string.search_result_message, 1, 5, "PARK"), searchResult.getText().toString());
        searchResult.performClick();
        assertEquals(View.GONE, searchResult.getVisibility());
        assertEquals("", PreferencesInterface.getSearchedFor(context));
        assertEquals(6, list.getAdapter().getItemCount());

        activity.onQueryTextSubmit("pierniki");
        assertEquals(1, list.getAdapter().getItemCount());
        // ?p=10 appears in the guid of every default item, so matching on guid keeps all five plus
        // the ad row.
        activity.onQueryTextSubmit("?p=10");
        assertEquals(6, list.getAdapter().getItemCount());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The SearchView's close button clears the stored query and hides the banner, like tapping
        // the banner.
        searchView.findViewById(R.id.search_close_btn).performClick();
        assertEquals("", PreferencesInterface.getSearchedFor(context));
        assertEquals(View.GONE, searchResult.getVisibility());
    }
}
