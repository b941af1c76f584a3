/*
 * Shows the settings screen as two swipeable tabs, general preferences and data sync preferences,
 * inside a ViewPager whose tab strip is filled from the adapter's page titles. Each onCreateView
 * builds new preference fragments, and the inner adapter hands them to the pager by position. The
 * pager's fragments live in the child fragment manager, which is why onHiddenChanged forwards the
 * hidden state to whatever that manager currently holds.
 */
package co.prilevia.secco.news;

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

import co.prilevia.secco.commons.EdgeToEdgeUtils;

import com.google.android.material.tabs.TabLayout;

public class SettingsFragment extends Fragment {

    /**
     * Prefix for log lines; the trailing space separates it from the method name that follows.
     */
    private static final String CLASS_NAME = "SettingsFragment ";

    /**
     * Replaced on every onCreateView; getItem reads these through the enclosing instance, so they
     * must be set before the adapter is attached.
     */
    private GeneralPreferenceFragment generalPreferenceFragment;
    private DataSyncPreferenceFragment dataSyncPreferenceFragment;

    /**
     * Page positions used by getItem and getPageTitle; TABS_NUMBER has to equal the number of
     * positions they handle.
     */
    private static final int GENERAL_SETTINGS = 0;
    private static final int DATA_SYNC_SETTINGS = 1;
    private static final int TABS_NUMBER = 2;

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onHiddenChanged hidden " + hidden);
        // Child fragments are not told when this fragment is hidden or shown, so the event is
        // forwarded here, to the pages the pager holds; after a recreation these are the restored
        // ones, not the fields.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onHiddenChanged(hidden); // manually dispatch event
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabs_viewpager, container, false);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreateView");
        // FragmentPagerAdapter calls getItem only when no fragment is already attached for that
        // position, so these new instances are used only for pages that are not restored.
        generalPreferenceFragment = new GeneralPreferenceFragment();
        dataSyncPreferenceFragment = new DataSyncPreferenceFragment();
        ViewPager viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        // Builds one tab per adapter page, labelled with getPageTitle, and keeps the tab selection
        // and the pager position in step.
        tabLayout.setupWithViewPager(viewPager);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // edge to edge display with gesture navigation
        EdgeToEdgeUtils.manageInsets(rootView);
    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fragmentManager) {
            // With this behavior only the visible page is resumed; the other page stays at most
            // started, so its onResume runs only when the user swipes to it.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int i) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "TabPagerAdapter getItem i " + i);
            // Any position other than DATA_SYNC_SETTINGS, including GENERAL_SETTINGS, yields the
            // general page.
            if (i == DATA_SYNC_SETTINGS) {  // dataSyncPreferenceFragment clicked
                return dataSyncPreferenceFragment;
            } else { // generalPreferenceFragment clicked
                return generalPreferenceFragment;
            }
        }

        @Override
        public int getCount() {
            return TABS_NUMBER;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager re-instantiate every page whenever
            // notifyDataSetChanged is called instead of keeping the existing ones.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case GENERAL_SETTINGS:
                    return getString(R.string.pref_header_general);
                case DATA_SYNC_SETTINGS:
                    return getString(R.string.pref_header_data_sync);
                // Positions outside the two tabs have no title.
                default:
                    return null;
            }
        }
    }

}
