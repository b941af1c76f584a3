/*
 * Builds the about screen by filling text views with portal details, cache size and storage, app
 * version, last successful connection, and the corrupted-news count against all stored news. Each
 * value is read once in onCreate, so the screen shows a snapshot taken when it opens. Click
 * listeners open web pages or the whitelist dialog, and the options menu offers an email action.
 */
package co.prilevia.secco.news;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.prilevia.secco.commons.EdgeToEdgeUtils;
import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.dialogs.WhiteListDialog;
import co.prilevia.secco.news.images.FileCache;
import co.prilevia.secco.news.utils.PreferencesInterface;
import co.prilevia.secco.news.utils.Utils;

import java.util.Calendar;

/**
 * Every text is set once in onCreate and nothing refreshes it later, so values changed while the
 * screen is open appear only after it is created again.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeUtils.beforeSetContentView(this);
        setContentView(R.layout.activity_about);
        EdgeToEdgeUtils.afterSetContentView(this);

        final TextView title = findViewById(R.id.aboutText);
        Calendar c = Calendar.getInstance();
        // The year comes from the device clock at creation time and is the fourth format argument
        // of the about text.
        int year = c.get(Calendar.YEAR);

        // Arguments fill the aboutText format in order: portal name, portal URLs from
        // FeedDefinitions, site address, year.
        title.setText(getString(R.string.aboutText, "Newsportal", FeedDefinitions.getPortalUrls(), "http://newsportal.example", year));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.visitWebpage(AboutActivity.this, "http://newsportal.example");
            }
        });

        // Files info comes as "size|storage"
        String filesInfo = FileCache.getFilesSize(this);
        Log.d(BuildConfig.TAG, "AboutActivity filesInfo " + filesInfo);
        // The size is everything before the first '|', so "a|b" gives "a". If the separator is
        // missing, indexOf returns -1 and substring(0, -1) throws, so FileCache.getFilesSize must
        // always include it.
        String size = filesInfo.substring(0, filesInfo.indexOf("|"));
        // Storage takes everything after the first '|', so "a|b|c" would yield "b|c".
        String storage = filesInfo.substring(filesInfo.indexOf("|") + 1);

        TextView fileText = findViewById(R.id.fileText);
        fileText.setText(getString(R.string.file_storage_info, size, storage));

        TextView versionText = findViewById(R.id.versionText);
        versionText.setText(getString(R.string.application_version, Utils.getApplicationVersion()));

        TextView lastRefreshText = findViewById(R.id.lastRefresh);
        lastRefreshText.setText(getString(R.string.last_successful_connection, PreferencesInterface.getLastSuccessfulConnectionText(this)));

        TextView corruptedNewsText = findViewById(R.id.corruptedNews);
        // A NewsHandler is created only to read the total stored count shown beside the
        // corrupted-news count from preferences.
        corruptedNewsText.setText(getString(R.string.corrupted_news_in_DB, PreferencesInterface.getCorruptedNews(this), new NewsHandler(this).getCount()));

        findViewById(R.id.aboutPrivacyLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.visitWebpage(AboutActivity.this, BuildConfig.PRIVACY_LINK);
            }
        });

        findViewById(R.id.aboutWhiteListInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new WhiteListDialog(AboutActivity.this, true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.aboutmenu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_email) {
            Utils.sendEmail(this);
        }
        // False is returned even after sending email, so the framework keeps its normal handling
        // of the item.
        return false;
    }

}
