package co.prilevia.secco.news;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.prilevia.secco.commons.EdgeToEdgeUtils;

/**
 * The settings screen: SettingsFragment with its General and Data sync tabs.
 */
public class PreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsFragment manages the insets of its own view
        EdgeToEdgeUtils.beforeSetContentView(this);
        EdgeToEdgeUtils.actionBarColorChanges(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
