/*
 * Shows the general settings screen from pref_general, binding notification, retention and
 * error-logging preferences so list summaries match their chosen entries. onAttach stores the
 * context, super.onCreate inflates the XML, and onCreate binds each key and calls
 * onPreferenceChange once with its stored value. ActivityUtils then receives the activity and this
 * fragment for any further setup.
 */
package co.prilevia.secco.news;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import co.prilevia.secco.commons.ActivityUtils;

import java.util.Objects;

public class GeneralPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private static final String CLASS_NAME = "GeneralPreferenceFragment ";
    /**
     * Set in onAttach, which runs before onCreate, so bindings in onCreate can read shared
     * preferences.
     */
    private Context context;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_general, rootKey);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // A Boolean arrives as "true" or "false"; such values only get logged, since only
        // ListPreference changes the summary.
        final String stringValue = value.toString();
        Log.d(BuildConfig.TAG, CLASS_NAME + "onPreferenceChange| key: " + preference.getKey() + " value: " + stringValue);

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // A stored value not among the list's values, such as the "" default, gives -1 and
            // clears the summary.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        }
        // Returning true lets the new value be saved.
        return true;
    }

    private void bindPreferenceSummaryToValue(Preference preference) {
        // Missing keys return early, so a preference absent from the XML is skipped.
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
     * A switch with nothing stored is reported as false.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already called onCreatePreferences, so every findPreference below
        // sees the inflated keys.
        super.onCreate(savedInstanceState);

        bindPreferenceSummaryToBooleanValue(findPreference("preferences_notifications_new_message"));
        bindPreferenceSummaryToValue(findPreference("preferences_preserve_time"));
        bindPreferenceSummaryToValue(findPreference("preferences_preserve_images_time"));
        // This key comes from a string resource, unlike the literal keys above.
        bindPreferenceSummaryToBooleanValue(findPreference(getString(R.string.pref_enable_error_logging_key)));


        // Runs after all bindings so ActivityUtils sees preferences that already have listeners
        // and summaries.
        ActivityUtils.onGeneralPreferenceFragmentCreated(getActivity(), this);

    }
}
