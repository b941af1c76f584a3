/*
 * Shows the data-sync settings screen from pref_data_sync and keeps list summaries in step with
 * their chosen entries. onAttach stores the context, super.onCreate inflates the XML, and onCreate
 * then binds each preference to this listener and calls onPreferenceChange once with the stored
 * value. FeedDefinitions decides which of four feed switches stay; the others are removed from the
 * category_sync group.
 */
package co.prilevia.secco.news;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import co.prilevia.secco.news.constant.FeedDefinitions;

import java.util.Objects;

public class DataSyncPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private static final String CLASS_NAME = "DataSyncPreferenceFragment ";
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so the bind methods can
     * read shared preferences.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_data_sync, rootKey);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already called onCreatePreferences, so findPreference can see the
        // inflated keys here.
        bindPreferenceSummaryToBooleanValue(findPreference("preferences_observe_system_sync_settings"));
        bindPreferenceSummaryToValue(findPreference("preferences_sync_frequency"));
        bindPreferenceSummaryToValue(findPreference("preferences_image_prefetch"));

        // If the category is missing, no feed switch is bound or removed.
        PreferenceCategory syncCategory = findPreference("category_sync");
        if (syncCategory != null) {

            // Each of the four feed switches follows the same rule: bound if FeedDefinitions shows
            // it, otherwise removed so it never appears.
            if (FeedDefinitions.isWzpSwitchToShow()) {
                bindPreferenceSummaryToBooleanValue(findPreference("preferences_wzp_feed"));
            } else {
                Preference preference = findPreference("preferences_wzp_feed");
                if (preference != null) syncCategory.removePreference(preference);
            }

            if (FeedDefinitions.isDnhSwitchToShow()) {
                bindPreferenceSummaryToBooleanValue(findPreference("preferences_dnh_feed"));
            } else {
                Preference preference = findPreference("preferences_dnh_feed");
                if (preference != null) syncCategory.removePreference(preference);
            }

            if (FeedDefinitions.isAlsSwitchToShow()) {
                bindPreferenceSummaryToBooleanValue(findPreference("preferences_als_feed"));
            } else {
                Preference preference = findPreference("preferences_als_feed");
                if (preference != null) syncCategory.removePreference(preference);
            }

            if (FeedDefinitions.isHfpSwitchToShow()) {
                bindPreferenceSummaryToBooleanValue(findPreference("preferences_hfp_feed"));
            } else {
                Preference preference = findPreference("preferences_hfp_feed");
                if (preference != null) syncCategory.removePreference(preference);
            }

        }


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Boolean values become "true" or "false"; for a switch the method only logs them.
        final String stringValue = value.toString();
        Log.d(BuildConfig.TAG, CLASS_NAME + "onPreferenceChange| key: " + preference.getKey() + " value: " + stringValue);

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Example: values ["60","1440"] with entries ["Hourly","Daily"] and value "1440" give
            // index 1 and summary "Daily". An unmatched value, such as the "" default, gives -1
            // and a null summary.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        }
        // Returning true accepts the change so it is saved.
        return true;
    }

    /**
     * Binds a list preference and fills its summary at once from the stored string, with "" used
     * when nothing is stored. A null preference, absent from the XML, is skipped.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        if (preference == null) return;
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);

        // Trigger the listener immediately with the preference's
        // current value.
        onPreferenceChange(preference,
                Objects.requireNonNull(PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString(preference.getKey(), "")));
    }

    /**
     * For switches the immediate call, with false when nothing is stored, only logs because the
     * summary logic applies to ListPreference alone.
     */
    private void bindPreferenceSummaryToBooleanValue(Preference preference) {
        if (preference == null) return;
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);

        // Trigger the listener immediately with the preference's
        // current value.
        onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getBoolean(preference.getKey(), false));
    }

}
