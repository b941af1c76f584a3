/*
 * Shows news items as swipeable pages, one NewsFlowDetailFragment per message in the list
 * NewsHandler returns, opening at the news whose id arrives in the fragment arguments. Whichever
 * page becomes current is saved as the last opened news, marked read and reported to an optional
 * CurrentNewsInterface listener. onAttach stores the context before onCreate uses it to build
 * NewsHandler, and the adapter reads the message list once, when the view is created. The first
 * page is saved and marked by selectTab, because the page-change listener is attached only
 * afterwards and is not told about the starting page.
 */
package co.prilevia.secco.news;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.utils.PreferencesInterface;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class SwipeNewsFragment extends Fragment {

    private static final String CLASS_NAME = "SwipeNewsFragment ";
    /**
     * Id of the news to open first; stays null when the arguments lack the ITEM_ID key.
     */
    private String newsIDFromList;
    private ViewPager mViewPager;
    private Context mContext;
    private TabPagerAdapter tabPagerAdapter;
    private NewsHandler newsHandler;
    /**
     * Optional; when null, page changes are still saved and marked read but nobody is notified.
     */
    private CurrentNewsInterface currentNewsInterface;

    public SwipeNewsFragment() {
    }

    void setCurrentNewsInterface(CurrentNewsInterface currentNewsInterface) {
        this.currentNewsInterface = currentNewsInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreate");
        // The Firebase ITEM_ID constant is used here only as a bundle key; getItem passes each
        // page's id to the detail fragment under the same key.
        if (getArguments() != null && getArguments().containsKey(com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_ID)) {
            newsIDFromList = getArguments().getString(com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_ID);
            // mContext is already set because onAttach runs before onCreate in the fragment
            // lifecycle.
            newsHandler = new NewsHandler(mContext);
            Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreate newsIDFromList " + newsIDFromList);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onAttach");
        this.mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabs_viewpager, container, false);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreateView");
        mViewPager = rootView.findViewById(R.id.pager);
        // The adapter takes its message list now, so messages added or removed later do not appear
        // until the view is recreated.
        tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(tabPagerAdapter);
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE); // no need to show tabs for this
        // Runs before the listener is added, so jumping to the start page here does not also reach
        // onPageSelected; selectTab saves and marks that page itself.
        selectTab(newsIDFromList);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {  // the first page selected will not trigger this event
                Log.d("wiadomoscizpabianic", CLASS_NAME + "onPageSelected " + position);
                // Null when the position is beyond the adapter's list, in which case nothing is
                // saved or reported.
                String newsID = tabPagerAdapter.getNewsId(position);
                if (newsID != null) {
                    saveLastNewsAndMarkAsRead(newsID);
                    if (currentNewsInterface != null) {
                        currentNewsInterface.onCurrentNewsDisplayed(newsID);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        return rootView;
    }

    /**
     * Jumps the pager to the page of the given news, saving it and marking it read first; does
     * nothing when the id is null or the view has not been created yet.
     */
    void selectTab(String newsID) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "selectTab newsID " + newsID);
        if (newsID != null && tabPagerAdapter != null) {
            // An id missing from the list gives the list size. setCurrentItem clamps that to the
            // last page, so that page's news is the one saved and marked.
            int position = tabPagerAdapter.getPositionFromNewsId(newsID);
            // Example with three messages and an unknown id: position is 3, equal to getCount, so
            // newsID becomes the guid at index 2, the page setCurrentItem(3) ends on. With an
            // empty list position and count are both 0, so the original id is kept.
            if (position > 0 && position == tabPagerAdapter.getCount()) {
                newsID = tabPagerAdapter.getNewsId(position - 1);
            }
            Log.d("wiadomoscizpabianic", CLASS_NAME + "selectTab mark as read and last news as onPageSelected will not be invoked for the first one");
            // When called after the listener exists and the page actually changes, onPageSelected
            // saves and marks the same news a second time.
            saveLastNewsAndMarkAsRead(newsID);
            mViewPager.setCurrentItem(position);
            Log.d("wiadomoscizpabianic", CLASS_NAME + "selectTab position " + position);
        }
    }

    /**
     * Stores the id as the last opened news in preferences, then marks the matching message read
     * through a new NewsHandler built from the current context.
     */
    private void saveLastNewsAndMarkAsRead(String newsId) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "saveLastNewsAndMarkAsRead newsId " + newsId);
        PreferencesInterface.setLastOpenedNews(mContext, newsId);
        NewsHandler newsHandler = new NewsHandler(this.mContext);
        // get messageID and set isRead = true;
        newsHandler.getFeedMessageAndMarkRead(newsId, true);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Snapshot of the messages to show; the index in this list is the page position.
         */
        final ArrayList<FeedMessage> messageArrayList;

        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            messageArrayList = newsHandler.getMessageListToDisplay();
        }

        String getNewsId(int position) {
            // Only the upper bound is checked: positions at or past the size give null.
            if (messageArrayList.size() > position) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "TabPagerAdapter getNewsId " + position);
                return messageArrayList.get(position).getGuid();
            }
            return null;
        }

        // returns the list size when the news is not found
        int getPositionFromNewsId(String newsID) {
            int tabID = 0;
            for (FeedMessage itemMessage : messageArrayList) {
                // Linear search comparing guids; the first match wins if ids repeat. newsID must
                // not be null, which selectTab guarantees.
                if (newsID.equals(itemMessage.getGuid())) {
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "TabPagerAdapter getPositionFromNewsId " + newsID + " tabID " + tabID);
                    return tabID;
                }
                tabID++;
            }
            return tabID;
        }

        @Override
        public Fragment getItem(int i) {
            // Each page is built from its message's guid only; the detail fragment gets nothing
            // else.
            String newsID = messageArrayList.get(i).getGuid();
            Log.d("wiadomoscizpabianic", CLASS_NAME + "TabPagerAdapter getItem i " + i + " newsID " + newsID);
            Bundle arguments = new Bundle();
            arguments.putString(com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_ID, newsID);
            NewsFlowDetailFragment newMsgDetailFragment = new NewsFlowDetailFragment();
            newMsgDetailFragment.setArguments(arguments);
            return newMsgDetailFragment;
        }

        @Override
        public int getCount() {
            return messageArrayList.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Makes notifyDataSetChanged rebuild every page rather than keep the existing ones.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are just the position numbers; the tab strip is hidden, so they are not
            // displayed.
            return "" + position;
        }
    }

    /**
     * Callback for the host, fired with the guid of each news that becomes the current page
     * through swiping.
     */
    interface CurrentNewsInterface {
        void onCurrentNewsDisplayed(String newsID);
    }

}
