/*
 * Shows the stored news messages in a scrolling list, with a search box, manual and
 * pull-to-refresh sync, and a detail pane when the layout has one. The list comes from
 * NewsHandler. prepareResultListAndNotifyAdapter is the one place the adapter is reloaded: it runs
 * after setup, sync, search, backup restore and a resume with unread news, and it also resets
 * scroll state and refreshes the search label. Sync is started through SyncUtils, which reports
 * back through successfullyFinished or finishedWithErrors, and a preferences flag keeps a second
 * sync from starting. When the pro check fails, the adapter puts an ad row at every fifth
 * position, and getItemId and transformListPositionToRealPosition convert between row positions
 * and message indexes.
 */
package co.prilevia.secco.news;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.prilevia.secco.commons.ActivityUtils;
import co.prilevia.secco.commons.EdgeToEdgeUtils;
import co.prilevia.secco.commons.NotificationCheck;
import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.images.ImageLoader;
import co.prilevia.secco.news.rsssync.SyncUtils;
import co.prilevia.secco.news.utils.NotificationUtils;
import co.prilevia.secco.news.utils.PreferencesInterface;
import co.prilevia.secco.news.utils.Utils;
import co.prilevia.secco.news.utils.WidgetUtils;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class NewsFlowListActivity extends AppCompatActivity implements SyncUtils.CallBackInterface, SearchView.OnQueryTextListener {

    private static final String CLASS_NAME = "NewsFlowListActivity ";

    /**
     * Accumulated vertical scroll, in pixels, above which the go-to-top button appears. A tap on
     * the button below SCROLL_PX_SMOOTH_SCROLL_THRESHOLD animates back to the top, and a tap at or
     * above it jumps there.
     */
    private static final int SCROLL_PX_GO_TO_TOP_VISIBILITY_THRESHOLD = 2500;
    private static final int SCROLL_PX_SMOOTH_SCROLL_THRESHOLD = 5000;
    /**
     * Row index below which returning to the last opened news is animated; from this row on, the
     * list jumps instead.
     */
    private static final int SMOOTH_SCROLL_LIMIT = 20;

    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later. A second press
     * while it is set sends the user to the home screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    private TextView mSearchResult;
    private SearchView mSearchView;
    private RecyclerView recyclerViewList;

    private RelativeLayout mProgressRelativeLayout;
    private View mProgressView;

    /**
     * True when the inflated layout contains the detail container. In that case the selected
     * message is shown in swipeNewsFragment next to the list, not in a separate activity.
     */
    private boolean mTwoPane;
    private NewsHandler newsHandler;
    private ImageView mGoToTopImageView;
    /**
     * Running sum of the dy values from onScrolled, used as an estimate of how far the list is
     * from its top. Jumps made with scrollToPosition set it by hand, either to 0 or, after a far
     * jump, to the smooth-scroll threshold.
     */
    private int scrollListDy = 0;
    private NotificationCheck notificationCheck;
    /**
     * Registered in onCreate, because ActivityResult launchers must be registered before the
     * activity is started; it is launched from the backup menu item.
     */
    private ActivityResultLauncher<Intent> backupActivityLauncher;

    /**
     * Intent extra keys read in handleLinkImageActivity. The first holds the id of a message to
     * open, and the second the GUID of a message to scroll the list to.
     */
    static final String LINK_FROM_WEB_ACTIVITY = "LINK_FROM_WEB_ACTIVITY";
    static final String LINK_FROM_DETAIL_ACTIVITY = "LINK_FROM_DETAIL_ACTIVITY";

    private SimpleItemRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Created only in prepareResultListAndNotifyAdapter and only in two-pane mode; loadNews in
     * two-pane mode relies on it already being set.
     */
    private SwipeNewsFragment swipeNewsFragment;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.appmenu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // mSearchView is assigned here, when the menu is built, not in onCreate.
        mSearchView = (SearchView) searchItem.getActionView();

        mSearchView.setOnQueryTextListener(this);

        // Expanded so the saved query can be shown; an empty saved query collapses the view again
        // through searchHide.
        mSearchView.setIconified(false);
        String searchedFor = PreferencesInterface.getSearchedFor(this);
        if (!"".equals(searchedFor)) {
            // Passing false leaves the restored text unsubmitted, so onQueryTextSubmit does not
            // run and the list is not reloaded a second time.
            mSearchView.setQuery(searchedFor, false);
        } else {
            searchHide();
        }

        // Refills the saved query before the menu's normal handling, which returning false leaves
        // in place.
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "searchItem CLICKED");
                mSearchView.setQuery(PreferencesInterface.getSearchedFor(NewsFlowListActivity.this), false);
                return false;
            }
        });

        // Replaces the close button's own listener. A tap now clears the stored query, reloads the
        // list and collapses the search, instead of only clearing the text.
        ImageView closeButton = mSearchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "closeButton");
                searchClearResults();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Each branch acts without consuming the event, because the method returns false in every
        // case.
        if (item.getItemId() == R.id.action_search) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "onOptionsItemSelected action_search");
        } else if (item.getItemId() == R.id.menu_refresh_now) {
            onClickRefresh();
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, PreferenceActivity.class));
        } else if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (item.getItemId() == R.id.menu_backup) {
            backupActivityLauncher.launch(new Intent(this, BackupActivity.class));
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated below.
        setTheme(R.style.AppThemeNoActionBar);
        super.onCreate(savedInstanceState);

        EdgeToEdgeUtils.beforeSetContentView(this);
        setContentView(R.layout.activity_newsflow_list);
        EdgeToEdgeUtils.afterSetContentView(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Back presses go to myOnBackPressed for the double-press rule instead of finishing the
        // activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                myOnBackPressed();
            }
        });

        ActivityUtils.onMainActivityCreated(this);

        Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreate");

        NotificationUtils.cancelNotification(this);

        // Cleared at startup so that a flag left set by an earlier run does not make
        // onClickRefresh skip every refresh.
        PreferencesInterface.setSyncInProgress(this, false);

        if (findViewById(R.id.newsflow_detail_container) != null) {
            mTwoPane = true;
        }

        newsHandler = new NewsHandler(this);

        // Order matters here. prepareSearchView must set mSearchResult before setupRecyclerView,
        // whose final reload writes the search label. handleLinkImageActivity needs the adapter
        // and list that setupRecyclerView creates.
        prepareProgressView();
        prepareSearchView();

        setupRecyclerView();

        handleLinkImageActivity();

        notificationCheck = new NotificationCheck(this, findViewById(R.id.notificationsAreOffInfo));

        // After a restore or import, BackupActivity returns RESULT_OK, the handler is told to
        // refresh and the list is rebuilt. Any other result code leaves the list as it is.
        backupActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Log.d("wiadomoscizpabianic", CLASS_NAME + "backupActivityLauncher RESULT_OK from BackupActivity after restore or import");
                        newsHandler.forceRefreshFeed();
                        prepareResultListAndNotifyAdapter();
                    } else {
                        Log.d("wiadomoscizpabianic", CLASS_NAME + "backupActivityLauncher RESULT_KO from BackupActivity after export or backup");
                    }
                }
        );

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onPostCreate");

        // An empty store triggers a sync on first display; after that the periodic sync alarm is
        // checked and set.
        if (newsHandler.getCount() == 0) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "0 NEWS, refreshing");
            onClickRefresh();
        }

        SyncUtils.checkTimeAndSetAlarm(this, this, false);

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onResume");
        super.onResume();

        // With a positive unread counter, the list is rebuilt and the widgets are updated with a
        // count of 0.
        int currentLastUnreadCounter = PreferencesInterface.getLatestUnreadNewsCounter(this);
        if(currentLastUnreadCounter > 0) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "onResume currentLastUnreadCounter " + currentLastUnreadCounter);
            prepareResultListAndNotifyAdapter();

            WidgetUtils.updateMyWidgets(this, 0);
        }

        // A non-empty search label closes the keyboard after a 1500 ms delay posted to this
        // thread's Handler.
        if(!mSearchResult.getText().toString().isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "closeTheKeyboard");
                    Utils.closeTheKeyboard(NewsFlowListActivity.this);
                }
            }, 1500);
        }

        notificationCheck.onResume(PreferencesInterface.getNewMessageNotify(this));
    }

    public void myOnBackPressed() {
        // On a second press within the window, an ACTION_MAIN/CATEGORY_HOME intent shows the home
        // screen; finish() is never called.
        if (doubleBackToExitPressedOnce) {
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.click_back_again, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Rebuilds the adapter's list from newsHandler and scrolls to the top. In two-pane mode it
     * replaces the detail pane with a fresh SwipeNewsFragment opened on the first message, or with
     * a null item id when the list is empty. It then zeroes scrollListDy and hides the go-to-top
     * button to match the jump, closes the keyboard and updates the search label. A fragment
     * commit after the activity state is saved throws IllegalStateException, for example when a
     * sync callback arrives after the app is closed. That exception is logged and the remaining
     * steps are skipped.
     */
    private void prepareResultListAndNotifyAdapter() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "prepareResultListAndNotifyAdapter");

        try {
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.notifyAdapter();
            }

            if (recyclerViewList.getLayoutManager() != null) {
                recyclerViewList.getLayoutManager().scrollToPosition(0);
            }
            if (mTwoPane) {

                Log.d("wiadomoscizpabianic", CLASS_NAME + "prepareResultListAndNotifyAdapter mTwoPane filtered: "  + recyclerViewAdapter.messageArrayList.size());

                String messageToDisplay = null;
                if (!recyclerViewAdapter.messageArrayList.isEmpty()) {
                    // This takes the first message of the list, not the first row, so an ad row
                    // never reaches the detail pane.
                    messageToDisplay = recyclerViewAdapter.messageArrayList.get(0).getGuid();
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "prepareResultListAndNotifyAdapter > 0 messageToDisplay " + messageToDisplay);
                }

                Log.d("wiadomoscizpabianic", CLASS_NAME + "prepareResultListAndNotifyAdapter swipeNewsFragment new messageToDisplay " + messageToDisplay);

                Bundle arguments = new Bundle();
                arguments.putString(NewsFlowDetailFragment.ARG_ITEM_ID, messageToDisplay);
                swipeNewsFragment = new SwipeNewsFragment();
                swipeNewsFragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.newsflow_detail_container, swipeNewsFragment)
                        .commit();

            }
            scrollListDy = 0;
            mGoToTopImageView.setVisibility(View.GONE);
            Utils.closeTheKeyboard(this);
            // The label is refreshed last so it counts the list that was just loaded.
            searchShowResults();
        } catch (IllegalStateException e) {
            Log.w("wiadomoscizpabianic", CLASS_NAME + "prepareResultListAndNotifyAdapter after app closed");
        }
    }

    private void setupRecyclerView() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "setupRecyclerView");

        // The listener reads recyclerViewList, which is assigned just below; it runs only on a
        // tap, after setup has finished.
        mGoToTopImageView = findViewById(R.id.go_to_top_button);
        mGoToTopImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short distances animate to the top, and the scroll listener lowers scrollListDy
                // and hides the button on the way. Long distances jump, so the counter and the
                // button are reset here. Example: at 3000 px the list animates, and at 6000 px it
                // jumps.
                if(scrollListDy < SCROLL_PX_SMOOTH_SCROLL_THRESHOLD) {
                    recyclerViewList.smoothScrollToPosition(0);
                } else {
                    if (recyclerViewList.getLayoutManager() != null) {
                        recyclerViewList.getLayoutManager().scrollToPosition(0);
                    }
                    scrollListDy = 0;
                    mGoToTopImageView.setVisibility(View.GONE);
                }
            }
        });

        recyclerViewList = findViewById(R.id.newsflow_list);

        recyclerViewAdapter = new SimpleItemRecyclerViewAdapter();
        recyclerViewList.setAdapter(recyclerViewAdapter);

        recyclerViewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is negative when scrolling up, so the sum rises and falls with the position.
                // For example, a sum of 2600 shows the button and a sum of 2400 hides it.
                scrollListDy += dy;

                Log.v("wiadomoscizpabianic", CLASS_NAME + "setupRecyclerView onScrollStateChanged scrollListDy " + scrollListDy);

                if (scrollListDy > SCROLL_PX_GO_TO_TOP_VISIBILITY_THRESHOLD) {
                    mGoToTopImageView.setVisibility(View.VISIBLE);
                } else {
                    mGoToTopImageView.setVisibility(View.GONE);
                }
            }
        });

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because onClickRefresh shows its own
                // progress overlay; if a sync is already running, nothing new starts.
                onClickRefresh();
                pullToRefresh.setRefreshing(false);
            }
        });

        // This is the first fill of the list, and in two-pane mode it also creates
        // swipeNewsFragment.
        prepareResultListAndNotifyAdapter();
    }

    public void onClickRefresh() {
        // The shared flag stops a second sync from starting while one is running. The overlay
        // shown here is hidden again by successfullyFinished or finishedWithErrors.
        if (!PreferencesInterface.isSyncInProgress(this)) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "EXECUTING RSS THREAD FROM ACTIVITY");
            showProgress(true);
            SyncUtils.runRSSSyncImmediately(this, this, false);
        } else {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "EXECUTING RSS THREAD FROM ACTIVITY ALREADY IN PROGRESS");
        }
    }

    private void searchHide() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "searchHide");
        mSearchResult.setVisibility(View.GONE);
        mSearchView.onActionViewCollapsed();  // collapses the SearchView
    }

    private void searchShowResults() {
        String currentFilter = PreferencesInterface.getSearchedFor(this);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "searchShowResults currentFilter: " + currentFilter);
        // The label is shown only for a non-empty stored query. It holds the displayed message
        // count (not the row count), the handler's total count and the query. Otherwise the label
        // is left unchanged, and hiding it is left to searchHide.
        if (!"".equals(currentFilter)) {
            mSearchResult.setText(
                    this.getString(
                            R.string.search_result_message,
                            recyclerViewAdapter.messageArrayList.size(),
                            newsHandler.getCount(),
                            currentFilter
                    )
            );
            mSearchResult.setVisibility(View.VISIBLE);
        }
    }

    private void searchClearResults() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "searchClearResults");
        // The stored query is cleared before the reload, so the list and label are rebuilt with an
        // empty query.
        PreferencesInterface.setSearchedFor(this, "");
        mSearchResult.setText("");
        prepareResultListAndNotifyAdapter();
        searchHide();
    }

    private void prepareProgressView(){
        Log.d("wiadomoscizpabianic", CLASS_NAME + "prepareProgressView");

        mProgressView = findViewById(R.id.progress_bar);
        mProgressRelativeLayout = findViewById(R.id.progress_relative_layout);
        // Consumes down and up events so that taps do not reach the list under the overlay while
        // it is visible; other actions return false.
        mProgressRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void prepareSearchView() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "prepareSearchView");

        mSearchResult = findViewById(R.id.searchResult);
        mSearchResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "mSearchResult setOnClickListener");
                searchClearResults();
            }
        });
    }

    private void handleLinkImageActivity() {
        final Intent intent = getIntent();
        if(null != intent) { //Null Checking
            Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser not coming from Intent.ACTION_VIEW");

            // A link from the web activity opens that message, either in the detail pane or in
            // NewsFlowDetailActivity.
            String linkToLoad = intent.getStringExtra(LINK_FROM_WEB_ACTIVITY);
            if (null != linkToLoad && !linkToLoad.isEmpty()) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser - linkToLoad " + linkToLoad);
                loadNews(linkToLoad);
            }

            String lastOpenedNews = intent.getStringExtra(LINK_FROM_DETAIL_ACTIVITY);
            if (null != lastOpenedNews && !lastOpenedNews.isEmpty()) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser - lastOpenedNews " + lastOpenedNews);
                // The message index becomes a row index by adding the ad rows before it. Example
                // without pro: index 30 gives 30 + 32/4 = 38, which is at least 20, so the list
                // jumps. A GUID that is not in the list yields 0, the first row.
                int listOriginalPosition = recyclerViewAdapter.messageOffsetInList(lastOpenedNews);
                int lastOpenedNewsPosition = transformListPositionToRealPosition(listOriginalPosition);
                Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser - lastOpenedNewsPosition " + lastOpenedNewsPosition);
                if(lastOpenedNewsPosition < SMOOTH_SCROLL_LIMIT) {
                    recyclerViewList.smoothScrollToPosition(lastOpenedNewsPosition);
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser - lastOpenedNewsPosition SMOOTH SCROLL");
                } else {
                    if (recyclerViewList.getLayoutManager() != null) {
                        recyclerViewList.getLayoutManager().scrollToPosition(lastOpenedNewsPosition);
                        Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser - lastOpenedNewsPosition NORMAL SCROLL");
                    }
                    // After a far jump, the counter is set to the smooth-scroll threshold, so the
                    // button shows and its next tap jumps back to the top instead of animating.
                    scrollListDy = SCROLL_PX_SMOOTH_SCROLL_THRESHOLD;
                    mGoToTopImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void loadNews(String lastOpenedNews) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser - newsID " + lastOpenedNews);

        // In two-pane mode the id goes to the existing swipeNewsFragment, which
        // prepareResultListAndNotifyAdapter must already have created.
        if (mTwoPane) {
            swipeNewsFragment.selectTab(lastOpenedNews);
        } else {
            Intent intent = new Intent(this, NewsFlowDetailActivity.class);
            intent.putExtra(NewsFlowDetailFragment.ARG_ITEM_ID, lastOpenedNews);
            startActivity(intent);
        }
    }

    /**
     * Spinner and touch-blocking overlay change visibility at once. The alpha animation then fades
     * the spinner, and its end listener reapplies the visibility for the final state. Animating to
     * 1 on show restores an alpha left at 0 by the last hide.
     */
    private void showProgress(final boolean show) {
        // Define the time period for the animation
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressRelativeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // Show and hide the progress bar in a one step
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<NewsFlowListActivity.SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Replaced rather than changed in place on each notifyAdapter; it is indexed by message
         * index, not by row position.
         */
        ArrayList<FeedMessage> messageArrayList;

        SimpleItemRecyclerViewAdapter() {
            this.messageArrayList = newsHandler.getMessageListToDisplay();
        }

        /**
         * Fetches a new list from newsHandler and redraws every row, since the whole list may
         * differ.
         */
        void notifyAdapter() {
            this.messageArrayList = newsHandler.getMessageListToDisplay();
            notifyDataSetChanged();
            Log.d("wiadomoscizpabianic", CLASS_NAME + "notifyAdapter " + messageArrayList.size());
        }

        @Override
        public NewsFlowListActivity.SimpleItemRecyclerViewAdapter.ViewHolder
        onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.newsflow_list_content, parent, false);
            return new NewsFlowListActivity.SimpleItemRecyclerViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // 99999 marks an ad row
            if(!Utils.isProInstalled() && getItemId(position) == 99999L) {
                Log.d("wiadomoscizpabianic", "SimpleItemRecyclerViewAdapter onBindViewHolder | position " + position + " ADD");
                // Ad rows hide the news layout and description and fill the ad container. Holders
                // are reused, so each branch sets every visibility it depends on.
                holder.mNewsLayout.setVisibility(View.GONE);
                holder.adContainerView.setVisibility(View.VISIBLE);
                ActivityUtils.showAd(NewsFlowListActivity.this, holder.adContainerView);
                holder.mDescriptionView.setVisibility(View.GONE);
            } else {
                Log.d("wiadomoscizpabianic", "SimpleItemRecyclerViewAdapter onBindViewHolder | position " + position + " ARTICLE");
                holder.mNewsLayout.setVisibility(View.VISIBLE);
                holder.adContainerView.setVisibility(View.GONE);
                holder.mDescriptionView.setVisibility(View.VISIBLE);
                // getItemId maps the row to a message index with the ad rows skipped; for example,
                // row 8 without pro reads message 6.
                holder.mItem = this.messageArrayList.get((int) getItemId(position));
                holder.mTitleView.setText(holder.mItem.getTitle());
                holder.mDescriptionView.setText(holder.mItem.getDescriptionOnline());
                String relativeTime = this.getPubDateAsRelativeTime(
                        NewsFlowListActivity.this, holder.mItem);
                holder.mRelativeDateView.setText(relativeTime);
                // With a single configured feed, the logo is hidden but keeps its space, because
                // it is set to INVISIBLE, not GONE.
                if (BuildConfig.FEEDS_TO_SHOW.length == 1) {
                    holder.mPortalLogo.setVisibility(View.INVISIBLE);
                } else {
                    FeedDefinitions.setPortalImage(holder.mPortalLogo, holder.mItem.getFeedDefinitionId());
                }

                if (holder.mItem.hasBeenRead()) {
                    holder.mTitleView.setTextColor(ContextCompat.getColor(NewsFlowListActivity.this, R.color.list_text_read));
                    holder.mDescriptionView.setTextColor(ContextCompat.getColor(NewsFlowListActivity.this, R.color.list_text_read));
                } else {
                    holder.mTitleView.setTextColor(ContextCompat.getColor(NewsFlowListActivity.this, R.color.list_text_unread));
                    holder.mDescriptionView.setTextColor(ContextCompat.getColor(NewsFlowListActivity.this, R.color.list_text_unread));
                }

                ImageLoader.displayImage(NewsFlowListActivity.this, holder.mItem, holder.mRowImage, R.drawable.background_sketch);

                // The listener reads holder.mItem at tap time, which holds the message from the
                // holder's latest article bind.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadNews(holder.mItem.getGuid());
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Row count is the message count plus the ad rows. For example, 6 messages give 6 +
            // 8/4 = 8 rows, the last of them an ad.
            return transformListPositionToRealPosition(messageArrayList.size());
        }

        /**
         * Without pro, every row with position % 5 == 2 is an ad and returns 99999; every other
         * row subtracts the ad rows above it. Example: row 3 has one ad above it (3/5 = 0, plus 1
         * since 3 % 5 > 2) and gives message 2. Row 5 gives 5 - 1 = 4, and row 8 gives 8 - 2 = 6.
         * With pro, the row position is the message index.
         */
        @Override
        public long getItemId(int position) {
            if (!Utils.isProInstalled()) {
                if((position % 5) == 2) {
                    Log.d("wiadomoscizpabianic", "SimpleItemRecyclerViewAdapter getItemId AD | position " + position);
                    return 99999L;
                }
                int additionalItems = position / 5;
                if ((position % 5) > 2) {
                    additionalItems +=1;
                }
                Log.d("wiadomoscizpabianic", "SimpleItemRecyclerViewAdapter getItemId | position " + position + " | additionalItems " + additionalItems);
                return position - additionalItems;
            }
            return position;
        }

        /**
         * Returns the index in messageArrayList of the first message whose GUID equals the
         * argument, ignoring case. Both null and a GUID that is not found return 0, the same value
         * as the first message.
         */
        int messageOffsetInList(String lastOpenedNews) {
            if(null == lastOpenedNews) {
                return 0;
            }
            int offset = 0;
            for (FeedMessage message : messageArrayList) {
                if (lastOpenedNews.equalsIgnoreCase(message.getGuid())) {
                    Log.d("wiadomoscizpabianic", "NewsHandler.messageOffsetInList position: " + offset);
                    return offset;
                }
                offset++;
            }
            Log.d("wiadomoscizpabianic", "NewsHandler.messageOffsetInList nothing found - position: " + offset);
            return 0;
        }

        /**
         * Picks the largest whole unit of the age since publication, using truncating division:
         * 365 days to a year, 31 to a month, 7 to a week. Under a day, the minute count is raised
         * by one, and above 60 it becomes hours. For example, 90 minutes gives 91 and then 1 hour,
         * while 59.5 minutes gives 60 minutes. A publication time at least a minute in the future
         * makes the minute count zero or less, and the message's own formatted date is shown
         * instead.
         */
        private String getPubDateAsRelativeTime(Context context, FeedMessage message) {
            Date pubDate = message.getPubDateAsDate();

            String relativeTime = null;

            Date today = new GregorianCalendar().getTime();
            long diff = today.getTime() - pubDate.getTime();
            final int daysConst = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            final int years = daysConst / 365;
            if (years >= 1) {
                Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - years: " + years);
                // getQuantityString uses the count both to choose the plural form and as the
                // format argument.
                relativeTime = context.getResources().getQuantityString(R.plurals.relative_time_years, years, years);
            } else {
                final int months = daysConst / 31;
                if (months >= 1) {
                    Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - months: " + months);
                    relativeTime = context.getResources().getQuantityString(R.plurals.relative_time_months, months, months);
                } else {
                    final int weeks = daysConst / 7;
                    if (weeks >= 1) {
                        Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - weeks: " + weeks);
                        relativeTime = context.getResources().getQuantityString(R.plurals.relative_time_weeks, weeks, weeks);
                    } else {
                        if (daysConst >= 1) {
                            Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - days: " + daysConst);
                            relativeTime = context.getResources().getQuantityString(R.plurals.relative_time_days, daysConst, daysConst);
                        } else {

                            final int minutesConst = (int) TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) + 1;
                            if (minutesConst > 60) {
                                final int hours = minutesConst / 60;
                                Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - hours: " + hours);
                                relativeTime = context.getResources().getQuantityString(R.plurals.relative_time_hours, hours, hours);
                            } else if (minutesConst > 0) {
                                Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - minutes: " + minutesConst);
                                relativeTime = context.getResources().getQuantityString(R.plurals.relative_time_minutes, minutesConst, minutesConst);
                            } else {
                                Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - less than zero: " + minutesConst);
                                relativeTime = message.getPubDateOutput();
                            }
                        }
                    }
                }
            }

            Log.v("wiadomoscizpabianic", "getPubDateAsRelativeTime - days: " + daysConst + " relativeTime: " + relativeTime);
            return relativeTime;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final View mView;
            private final TextView mTitleView;
            private final TextView mDescriptionView;
            private final TextView mRelativeDateView;
            private final ImageView mRowImage;
            private final FrameLayout adContainerView;
            private final LinearLayout mNewsLayout;
            private final ImageView mPortalLogo;

            /**
             * Set on each article bind; binding an ad row leaves it unchanged.
             */
            private FeedMessage mItem;

            private ViewHolder(View view) {
                super(view);
                mView = view;
                mTitleView = view.findViewById(R.id.titleFrag);
                mDescriptionView = view.findViewById(R.id.descriptionFrag);
                mRelativeDateView = view.findViewById(R.id.retativeDateFrag);
                mRowImage = view.findViewById(R.id.rowImage);
                adContainerView = view.findViewById(R.id.adContainerView);
                mNewsLayout = view.findViewById(R.id.newsLayout);
                mPortalLogo = view.findViewById(R.id.portalImage);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mTitleView.getText() + "'";
            }

        }
    }

    /**
     * Converts a message count or index into a row count or index by adding one ad row for every
     * four messages, the first ad after two messages. Examples without pro: 1 gives 1, 2 gives 3,
     * 5 gives 6, and 6 gives 8. With pro, the value is returned unchanged.
     */
    private int transformListPositionToRealPosition(int originalPositionInList) {
        if (!Utils.isProInstalled()) {
            int additionalItems = (originalPositionInList + 2) / 4;
            Log.v("wiadomoscizpabianic", CLASS_NAME + "transformListPositionToRealPosition "
                    + "| originalPositionInList " + originalPositionInList
                    + " | additionalItems " + additionalItems);
            return originalPositionInList + additionalItems;
        }

        Log.v("wiadomoscizpabianic", CLASS_NAME + "transformListPositionToRealPosition "
                + "originalPositionInList " + originalPositionInList);
        return originalPositionInList;
    }

    /**
     * Sync success callback: hides the overlay, rebuilds the list and shows the feed title in a
     * snackbar whose action has no listener.
     */
    @Override
    public void successfullyFinished(String feedTitle, int newMessages) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "successfullyFinished");
        showProgress(false);
        prepareResultListAndNotifyAdapter();
        Snackbar.make(findViewById(android.R.id.content), feedTitle, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    /**
     * Sync error callback: hides the overlay and shows the message, leaving the list as it was.
     */
    @Override
    public void finishedWithErrors(String message) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "finishedWithErrors");
        showProgress(false);
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    /**
     * Stores the query before the reload so the list and label use it; returning true tells
     * SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onQueryTextSubmit " + query);
        PreferencesInterface.setSearchedFor(this, query);

        prepareResultListAndNotifyAdapter();
        return true;
    }

    /**
     * Text changes are only logged, and the list changes only on submit; returning true marks the
     * change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onQueryTextChange " + newText);
        return true;
    }
}
