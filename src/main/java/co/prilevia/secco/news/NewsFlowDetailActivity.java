package co.prilevia.secco.news;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.prilevia.secco.commons.EdgeToEdgeUtils;

/**
 * An activity representing a single NewsFlow detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link SwipeNewsFragment}.
 */
public class NewsFlowDetailActivity extends AppCompatActivity implements SwipeNewsFragment.CurrentNewsInterface {

    /**
     * The news shown, kept across recreation, so going back returns the list to it.
     */
    private String newsID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeUtils.beforeSetContentView(this);
        setContentView(R.layout.activity_newsflow_detail);
        EdgeToEdgeUtils.afterSetContentView(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                myOnBackPressed();
            }
        });

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            // Read on first creation; after recreation it comes back from the saved state.
            newsID = getIntent().getStringExtra(NewsFlowDetailFragment.ARG_ITEM_ID);

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString(NewsFlowDetailFragment.ARG_ITEM_ID, newsID);
            SwipeNewsFragment fragment = new SwipeNewsFragment();
            fragment.setCurrentNewsInterface(this);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.newsflow_detail_container, fragment)
                    .commit();
        } else {
            newsID = savedInstanceState.getString(NewsFlowDetailFragment.ARG_ITEM_ID);
            // The re-added fragment gets this listener back, so swipes still report the news shown.
            ((SwipeNewsFragment) getSupportFragmentManager().findFragmentById(R.id.newsflow_detail_container)).setCurrentNewsInterface(this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(NewsFlowDetailFragment.ARG_ITEM_ID, newsID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goToListView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void myOnBackPressed() {
        goToListView();
    }

    private void goToListView() {
        Intent itemsIntent = new Intent(this, NewsFlowListActivity.class);
        // The list uses this id to return to the news last shown while swiping, not only the one
        // first opened.
        itemsIntent.putExtra("LINK_FROM_DETAIL_ACTIVITY", newsID);
        Log.d("wiadomoscizpabianic", "NewsFlowDetailActivity goToListView " + newsID);
        startActivity(itemsIntent);
    }

    @Override
    public void onCurrentNewsDisplayed(String newsID) {
        Log.d("wiadomoscizpabianic", "NewsFlowDetailActivity onCurrentNewsDisplayed " + newsID);
        this.newsID = newsID;
    }
}
