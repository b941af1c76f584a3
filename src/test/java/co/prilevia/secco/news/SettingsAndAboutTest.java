/*
 * Tests the settings screen, the About screen, and the white-list and rate dialogs that
 * NewsFlowListActivity can show when it starts. openSettings opens settings from the list menu
 * after forcing the ad privacy flag with a static write, and returns the two tab fragments in tab
 * order. The dialog tests read the shared preferences the dialogs write, then relaunch the list to
 * see whether a dialog comes back. ShadowDialog.reset clears the last dialog, so a later null
 * proves that no new one appeared.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import co.prilevia.secco.news.utils.PreferencesInterface;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, About, ads and the white-list and rate dialogs that the start shows.
 */
public class SettingsAndAboutTest extends AppTestCase {

    private NewsFlowListActivity startList() throws Exception {
        NewsFlowListActivity list = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        waitForSync();
        return list;
    }

    /**
     * Runs everything queued on the main looper, so work that a dialog button posts has finished
     * before preferences are read.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<Fragment> openSettings(boolean privacyOptionsRequired) throws Exception {
        NewsFlowListActivity list = startList();
        // Written before the menu opens settings, so the screen reads the forced value when it
        // builds its preferences.
        setStatic("co.prilevia.secco.commons.AdUtils", "isPrivacyOptionsRequired", privacyOptionsRequired);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(list).getNextStartedActivity();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        TabLayout tabs = settings.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(context.getString(R.string.pref_header_general), tabs.getTabAt(0).getText().toString());
        assertEquals(context.getString(R.string.pref_header_data_sync), tabs.getTabAt(1).getText().toString());
        // The content fragment hosts the tabs as child fragments: index 0 is General and index 1
        // is Data sync.
        return settings.getSupportFragmentManager().findFragmentById(android.R.id.content).getChildFragmentManager().getFragments();
    }

    @Test
    public void settingsShowBothTabsWithSummariesAndOnlyTheShownFeedSwitch() throws Exception {
        List<Fragment> tabs = openSettings(true);
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) tabs.get(0);
        PreferenceFragmentCompat dataSync = (PreferenceFragmentCompat) tabs.get(1);

        ListPreference frequency = dataSync.findPreference("preferences_sync_frequency");
        // The default summary is Every 3 hours. The change listener accepts 24, and setValue
        // updates the summary and the stored interval in hours.
        assertEquals("Every 3 hours", frequency.getSummary().toString());
        assertTrue(frequency.callChangeListener("24"));
        frequency.setValue("24");
        assertEquals("Once a day", frequency.getSummary().toString());
        assertEquals(24, PreferencesInterface.getScheduleInterval(context));
        // Prefetch defaults to Wi-Fi only. Of the three feed switches only wzp is present.
        assertEquals("On Wi-Fi only", dataSync.findPreference("preferences_image_prefetch").getSummary().toString());
        assertNotNull(dataSync.findPreference("preferences_wzp_feed"));
        assertNull(dataSync.findPreference("preferences_dnh_feed"));
        assertNull(dataSync.findPreference("preferences_hfp_feed"));
        assertEquals("Always", general.findPreference("preferences_preserve_time").getSummary().toString());

        // the privacy button works while the consent answer asks for privacy options
        assertTrue(general.findPreference("preference_ads").getOnPreferenceClickListener()
                .onPreferenceClick(general.findPreference("preference_ads")));
        // With the privacy flag false, the ads preference is removed and its category is left
        // empty.
        PreferenceFragmentCompat later = (PreferenceFragmentCompat) openSettings(false).get(0);
        assertNull(later.findPreference("preference_ads"));
        assertEquals(0, ((PreferenceCategory) later.findPreference("category_ads")).getPreferenceCount());
    }

    @Test
    public void aboutShowsTheFactsOfTheApp() throws Exception {
        NewsFlowListActivity list = startList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        // About is built from the intent the menu item started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        String aboutText = ((TextView) about.findViewById(R.id.aboutText)).getText().toString();
        assertTrue(aboutText.contains("epainfo.pl"));
        // The notice contains the current year, taken from the clock at run time.
        assertTrue(aboutText.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertEquals("Version 2.4.1", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        // None of the five stored items are corrupted.
        assertEquals("Corrupted news: 0 of 5", ((TextView) about.findViewById(R.id.corruptedNews)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.fileText)).getText().toString().startsWith("Cached files: "));
        assertEquals(context.getString(R.string.last_successful_connection, PreferencesInterface.getLastSuccessfulConnectionText(context)),
                ((TextView) about.findViewById(R.id.lastRefresh)).getText().toString());

        // No activity answers these intents under Robolectric, so both actions fall back to a
        // toast.
        about.findViewById(R.id.aboutPrivacyLink).performClick();
        assertEquals(context.getString(R.string.no_browser_application_found), ShadowToast.getTextOfLatestToast());
        about.onOptionsItemSelected(new RoboMenuItem(R.id.menu_email));
        assertEquals(context.getString(R.string.no_email_application_found), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.aboutWhiteListInfo).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theWhiteListDialogWaitsThreeDaysAfterCloseAndForeverAfterDismiss() {
        ActivityController<NewsFlowListActivity> first = Robolectric.buildActivity(NewsFlowListActivity.class).setup();
        // The first launch shows the white-list dialog. Its positive button stores the next show
        // time three days ahead, checked to within a minute.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long timeout = PreferenceManager.getDefaultSharedPreferences(context).getLong("preferences_show_white_list_dialog", 0);
        assertTrue(Math.abs(timeout - System.currentTimeMillis() - 3 * 24 * 3600_000L) < 60_000);
        ShadowDialog.reset();
        // A relaunch before that time shows no dialog.
        Robolectric.buildActivity(NewsFlowListActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // Resetting the time to 0 brings the dialog back. Its negative button stores
        // 1000000000000000000 ms, a time so far ahead that the dialog does not return.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("preferences_show_white_list_dialog", 0).commit();
        Robolectric.buildActivity(NewsFlowListActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1000000000000000000L, PreferenceManager.getDefaultSharedPreferences(context).getLong("preferences_show_white_list_dialog", 0));
    }

    @Test
    public void theRateDialogComesAfterFiftyLaunchesAndItsButtonsDoWhatTheySay() {
        // Long.MAX_VALUE keeps the white-list dialog away, so any dialog seen below is the rate
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("preferences_show_white_list_dialog", Long.MAX_VALUE).commit();
        // Counts 49 launches before the list starts; the dialog then shows on this launch.
        for (int i = 0; i < 49; i++) {
            co.prilevia.secco.commons.RateThisApp.onCreate(context);
        }
        NewsFlowListActivity list = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The neutral button hides it, and the next launch shows nothing.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowDialog.reset();
        Robolectric.buildActivity(NewsFlowListActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // After another 49 launches it returns. Its positive button opens the store page for the
        // app's package id.
        for (int i = 0; i < 49; i++) {
            co.prilevia.secco.commons.RateThisApp.onCreate(context);
        }
        NewsFlowListActivity again = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals("market://details?id=co.prilevia.secco.pabianicenews", store.getDataString());
        ShadowDialog.reset();
        // Once rated, 60 more launches still bring no dialog.
        for (int i = 0; i < 60; i++) {
            co.prilevia.secco.commons.RateThisApp.onCreate(context);
        }
        Robolectric.buildActivity(NewsFlowListActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The activity from the first launch is still running after all the dialog actions.
        assertFalse(list.isFinishing());
    }
}
