/*
 * Shows one stored news item whose ID comes in the ARG_ITEM_ID argument. onAttach keeps the
 * context, and onCreate then uses it to read the item from NewsHandler. onCreateView fills the
 * header fields, image and share button, then starts a ContentLoader whose result returns through
 * onContentLoaded or onContentError. Those callbacks put the body into the web view and stop the
 * pull-to-refresh spinner, and pull-to-refresh reloads the image and restarts the loader with its
 * flag set to true. When no item is found, the layout is returned with none of these views set up.
 */
package co.prilevia.secco.news;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.images.ImageLoader;
import co.prilevia.secco.news.rsssync.ContentLoader;
import co.prilevia.secco.news.utils.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A fragment representing a single NewsFlow detail screen.
 */
public class NewsFlowDetailFragment extends Fragment implements ContentLoader.ContentAsyncLoaderCallBack {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    static final String ARG_ITEM_ID = "item_id";

    private static final String CLASS_NAME = "NewsFlowDetailFragment ";

    /**
     * The news item this fragment is presenting.
     */
    private FeedMessage mItem;

    /**
     * Stays null when mItem is null, so both loader callbacks check it before stopping the
     * spinner.
     */
    private SwipeRefreshLayout pullToRefresh;

    private ImageView imageView;
    /**
     * Assigned before the ContentLoader starts, because the loader callbacks write into it; it
     * stays null when no item was found.
     */
    private WebView mWebView;
    private String newsID;

    /**
     * Set in onAttach, which runs before onCreate, so NewsHandler and ContentLoader receive a
     * context.
     */
    private Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the ID argument, mItem stays null and onCreateView binds nothing.
        if (getArguments() != null && getArguments().containsKey(ARG_ITEM_ID)) {

            newsID = getArguments().getString(ARG_ITEM_ID);

            Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreate newsID " + newsID);
            NewsHandler dataHandler = new NewsHandler(mContext);
            // The item is read once per fragment instance; a refresh reuses this same object.
            mItem = dataHandler.getFeedMessageAndMarkRead(newsID, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_newsflow_detail, container, false);

        Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreateView newsID " + newsID);
        if (mItem != null) {
            TextView txtDate = rootView.findViewById(R.id.details_date);
            TextView txtAuthor = rootView.findViewById(R.id.details_author);
            TextView txtTitle = rootView.findViewById(R.id.details_title);
            TextView txtLink = rootView.findViewById(R.id.details_link);
            imageView = rootView.findViewById(R.id.details_picture);
            // Tapping the picture passes the item's image link to openImage.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImage(mItem.getImageLink());
                }
            });

            txtDate.setText(mItem.getPubDateOutput());
            txtAuthor.setText(mItem.getCreator());
            txtTitle.setText(mItem.getTitle());
            txtLink.setText(mItem.getLink());

            FeedDefinitions.setPortalImage(rootView.findViewById(R.id.details_portal_image), mItem.getFeedDefinitionId());

            mWebView = rootView.findViewById(R.id.details_web);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setJavaScriptEnabled(true);
            // Started with false on first display; pull-to-refresh starts a new loader with true,
            // and either one reports back to this fragment.
            new ContentLoader(mContext,
                    mItem,
                    false,
                    this);

            ImageLoader.displayImage(mContext, mItem, imageView, R.drawable.background_sketch);

            FloatingActionButton shareFAB = rootView.findViewById(R.id.share_button);
            shareFAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.sendIt(mContext, mItem.getTitle(),
                            mContext.getString(R.string.share_text_link, getString(R.string.app_name), mItem.getLink()),
                            mContext.getResources().getString(R.string.share_via));
                }
            });

            pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reloads the picture into the same view before restarting content loading;
                    // the spinner is stopped only by the loader callbacks.
                    ImageLoader.refreshImage(mContext, imageView, mItem, R.drawable.background_sketch);
                    new ContentLoader(mContext,
                            mItem,
                            true,
                            NewsFlowDetailFragment.this);
                }
            });
            Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreateView newsID " + newsID + " hidden: " + this.isHidden());
        }
        return rootView;
    }

    /**
     * A null link does nothing; otherwise the link goes out as a VIEW intent, and a missing
     * handler app is only logged.
     */
    private void openImage(String link) {
        if (link == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            //this happens when the user click on the place-holder (sketchy background) image
            Log.d("wiadomoscizpabianic", CLASS_NAME + "openImage exception as the user clicked on place-holder image");
        }
    }

    /**
     * Gives the web content width in dp: screen pixels divided by density and rounded, and above
     * 900 dp the list pane and 50 dp of padding are taken off. For example, 2560 px at density 2.0
     * is 1280 dp; with an item_width of 700 px, which is 350 dp, the result is 1280 - 350 - 50 =
     * 880.
     */
    private int dpScreenWidth2Pane() {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

        int wPx = displayMetrics.widthPixels;
        int wDP = (int) (wPx / displayMetrics.density + 0.5);

        Log.v("wiadomoscizpabianic", CLASS_NAME + "dpScreenWidth2Pane px: " + wPx + " | dp: " + wDP);
        if (wDP > 900) {
            // getDimension returns pixels, so the value is truncated to int, divided by density
            // and rounded to get the pane width in dp.
            int leftPaneDimension = (int) ((int) mContext.getResources().getDimension(R.dimen.item_width) / displayMetrics.density + 0.5);
            Log.v("wiadomoscizpabianic", CLASS_NAME + "dpScreenWidth2Pane dp: " + wDP + " | leftPaneDimension: " + leftPaneDimension);

            //subtract the left pane and the padding
            wDP = wDP - leftPaneDimension - 50;
        }
        return wDP;
    }

    @Override
    public void onContentLoaded() {
        if (mWebView != null) {
            int dp2PaneWidth = dpScreenWidth2Pane();
            Log.d("wiadomoscizpabianic", CLASS_NAME + "onContentLoaded setting dp2PaneWidth " + dp2PaneWidth);
            // The HTML is built for the computed width and loaded as UTF-8 text, not fetched from
            // a URL.
            mWebView.loadData(mItem.getContentOnline(dp2PaneWidth), "text/html; charset=utf-8", "utf-8");
            Log.d("wiadomoscizpabianic", CLASS_NAME + "onContentLoaded " + mItem.getContentOnline(dp2PaneWidth));
        } else {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "onContentLoaded webView null");
        }
        if (pullToRefresh != null)
            pullToRefresh.setRefreshing(false);
    }

    @Override
    public void onContentError() {
        if (mWebView != null) {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "onContentError");
            // When the content could not be loaded, the web view opens the item's own article link
            // instead.
            mWebView.loadUrl(mItem.getLink());
        } else {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "onContentError webView null");
        }
        if (pullToRefresh != null)
            pullToRefresh.setRefreshing(false);
    }
}
