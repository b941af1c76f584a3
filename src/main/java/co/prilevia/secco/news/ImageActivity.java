/*
 * Takes a link opened from outside the app through a VIEW intent and decides what to do with it. A
 * link that matches a stored news opens the news list at that item. A link that FeedDefinitions
 * marks as a picture goes to BigPhotoParser, which reports back through onBigPhotoParserFinished.
 * A page without path segments loads nothing, and any other link loads straight into the web view.
 * Long-pressing an image offers a save item: downloadImage decodes the image into downloadedBitmap
 * on a worker thread and asks SimpleStorageHelper for a target file, and the onFileCreated
 * callback from setupSimpleStorage writes it as PNG.
 */
package co.prilevia.secco.news;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.prilevia.secco.commons.EdgeToEdgeUtils;
import co.prilevia.secco.news.backup.BackupUtils;
import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.rsssync.BigPhotoParser;
import co.prilevia.secco.news.utils.PreferencesInterface;
import co.prilevia.secco.news.utils.Utils;

import com.anggrayudi.storage.SimpleStorageHelper;
import com.anggrayudi.storage.file.DocumentFileUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shows an image or an article opened from a link in a web view,
 * and lets the user save images from it.
 */
public class ImageActivity extends AppCompatActivity implements BigPhotoParser.BigPhotoParserCallback {
    private static final String CLASS_NAME = "ImageActivity ";

    /**
     * Must be looked up in onCreate before handleLinkFromBrowser runs, because that call can load
     * a page into it synchronously.
     */
    private WebView webView;

    /**
     * The link most recently passed to showImageOrArticle, which the share button sends; it is
     * null until that method runs.
     */
    private String showingLink;
    /**
     * Built as a field initializer bound to this activity, so it exists before onCreate restores
     * its state and registers its callbacks.
     */
    private final SimpleStorageHelper storageHelper = new SimpleStorageHelper(ImageActivity.this);
    /**
     * Written by the download thread and read on the main thread in onFileCreated; decodeStream
     * leaves it null when the data is not a decodable image, and the compress call then lands in
     * the catch and shows the failure toast.
     */
    private Bitmap downloadedBitmap = null;

    /**
     * Records the link for sharing, then loads it at 100% scale with pinch zoom but no on-screen
     * zoom buttons, a cached copy preferred over the network, and JavaScript on.
     */
    private void showImageOrArticle(String link) {
        showingLink = link;
        Log.d("wiadomoscizpabianic", CLASS_NAME + "showImageOrArticle URL: " + link);
        webView.setInitialScale(100);
        webView.setBackgroundColor(ContextCompat.getColor(webView.getContext(), R.color.webview_background));
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(link);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeUtils.beforeSetContentView(this);
        setContentView(R.layout.activity_image);
        EdgeToEdgeUtils.afterSetContentView(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // System back goes through goBack, so it opens the news list with the last opened news
        // instead of just finishing this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                myOnBackPressed();
            }
        });

        webView = findViewById(R.id.showPictureWebView);
        // Registering the web view makes a long press on it call onCreateContextMenu.
        registerForContextMenu(webView);

        // Runs after webView is assigned and before the share button exists; it may start the list
        // activity or begin loading a page.
        handleLinkFromBrowser();

        FloatingActionButton shareFAB = findViewById(R.id.share_button);
        shareFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.sendIt(ImageActivity.this, getString(R.string.app_name),
                        getString(R.string.share_text_link, getString(R.string.app_name), showingLink),
                        getResources().getString(R.string.share_via));
            }
        });

        // Restores helper state and registers the storage callbacks that downloadImage depends on
        // to write the file.
        setupSimpleStorage(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int id = mi.getItemId();
        // Only the home button is consumed; other items return false so default handling
        // continues.
        if (id == android.R.id.home) {
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, v, contextMenuInfo);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreateContextMenu");

        // Captured as final so the menu click listener later reads the hit that opened this menu,
        // not a newer one.
        final WebView.HitTestResult webViewHitTestResult = webView.getHitTestResult();

        // Only images and linked images get the save item; any other long press gets a menu with
        // no items from here.
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            Log.d("wiadomoscizpabianic", CLASS_NAME + "onCreateContextMenu IF");
            MenuItem saveImage =
                    contextMenu.add(Menu.NONE, 1, 0, R.string.image_activity_save_popup);
            saveImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // For these hit types the extra is the image URL; one that URLUtil rejects is
                    // dropped with no message.
                    String downloadPath = webViewHitTestResult.getExtra();
                    if (URLUtil.isValidUrl(downloadPath)) {
                        downloadImage(downloadPath);
                    }
                    // Returning false leaves the click unconsumed, so the menu's normal handling
                    // still runs.
                    return false;
                }
            });
        }
    }

    @Override
    public void onBigPhotoParserFinished(String url) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "onBigPhotoParserFinished");
        // BigPhotoParser hands back the URL to display, which then loads like any other link.
        showImageOrArticle(url);
    }

    public void myOnBackPressed() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "myOnBackPressed");
        goBack();
    }

    /**
     * Reads the last opened news ID and then clears the stored value to an empty string, so a
     * later return does not reuse it, before opening the list at that ID.
     */
    private void goBack() {
        String lastID = PreferencesInterface.getLastOpenedNews(this);
        PreferencesInterface.setLastOpenedNews(this, "");
        goToListView(lastID);
    }

    /**
     * Starts the list with the news ID under the LINK_FROM_WEB_ACTIVITY key; this activity is not
     * finished here.
     */
    private void goToListView(String newsID) {
        Intent itemsIntent = new Intent(this, NewsFlowListActivity.class);
        itemsIntent.putExtra("LINK_FROM_WEB_ACTIVITY", newsID);
        startActivity(itemsIntent);
    }

    private void handleLinkFromBrowser() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser");

        Intent intent = getIntent();
        if (intent == null) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser NULL");
            return;
        }

        String action = intent.getAction();
        // Only VIEW intents are handled; any other action leaves the web view empty.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (getIntent().getData() != null) {
                Uri url = getIntent().getData();
                String scheme = url.getScheme();
                // The encoded scheme-specific part keeps the slashes, host, path and query but not
                // the fragment, so "https" + ":" + "//host/a/b?x=1" rebuilds the link in the form
                // it is matched against in the database.
                String fullPath = url.getEncodedSchemeSpecificPart();
                Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser fullPath:   " + fullPath);

                String urlShared = scheme + ":" + fullPath;

                NewsHandler dataHandler = new NewsHandler(this);
                // A stored news with exactly this link opens the list at that news rather than
                // showing the page.
                FeedMessage feedMessage = dataHandler.getFeedMessageByLink(urlShared);
                if (feedMessage != null) {
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser found news for url: " + urlShared);
                    goToListView(feedMessage.getGuid());
                } else {
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser NOTHING found for url: " + urlShared);
                    List<String> params = url.getPathSegments();
                    // With no path segments the link is the site's home page, and nothing is
                    // loaded.
                    if (params.isEmpty()) {
                        Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser no params so homepage");
                    } else {
                        if (FeedDefinitions.getLINK_WITH_2_LEVELS_IS_A_PICTURE(urlShared)) {
                            Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser params " + params.size() + " so an image or an article not present in DB");
                            // The parser is given this activity as callback; the URL to show
                            // arrives later through onBigPhotoParserFinished.
                            new BigPhotoParser(this, urlShared, this);
                        } else {
                            Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser NO HOMEPAGE, NO EPAINFO");
                            showImageOrArticle(urlShared);
                        }
                    }
                }
            } else {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "handleLinkFromBrowser NO url");
                // A VIEW intent without data goes straight back to the list.
                goBack();
            }
        }
    }

    /**
     * Downloads the image in the background and then asks the user where to save it.
     *
     * @param webPath address of the image
     */
    private void downloadImage(final String webPath) {
        // Fetching Data from URL
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so the file picker and the toasts run on the UI thread rather
        // than the download thread.
        Handler myHandler = new Handler(Looper.getMainLooper());

        // Each call makes a new single-thread executor, shut down below once its download is done.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(webPath);
                    // The cast accepts only HTTPS connections; a plain http URL throws
                    // ClassCastException, which the catch below turns into the failure toast.
                    httpURLConnection = (HttpsURLConnection) url.openConnection();
                    httpURLConnection.connect();
                    InputStream is = httpURLConnection.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                    downloadedBitmap = BitmapFactory.decodeStream(bufferedInputStream);
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Opens the system create-file dialog with an image MIME type and a
                            // generated name; the chosen file arrives in the onFileCreated
                            // callback.
                            storageHelper.createFile("image/*", BackupUtils.getBackupOutputFilenameIMG());
                        }
                    });

                } catch (Exception e) {
                    Log.e("wiadomoscizpabianic", CLASS_NAME + "execute.run: " + e.getMessage());
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageActivity.this, R.string.image_activity_save_ko, Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // The connection is released whether decoding succeeded or threw.
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }
            }
        });
        // shutdown does not block: the queued download still runs, and the thread ends after it.
        executor.shutdown();
    }

    /**
     * Restores helper state first, then registers callbacks; storage access is only logged, while
     * file creation writes downloadedBitmap into the chosen file.
     */
    private void setupSimpleStorage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            storageHelper.onRestoreInstanceState(savedInstanceState);
        }

        storageHelper.setOnStorageAccessGranted((requestCode, root) -> {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "storageHelper.setOnStorageAccessGranted: " + DocumentFileUtils.getAbsolutePath(root, getBaseContext()));
            return null;
        });

        storageHelper.setOnFileCreated((requestCode, file) -> {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "storageHelper.setOnFileCreated: " + file.getName());
            // Opening the stream can return null, and the success toast still shows without
            // writing. The stream is closed on every path.
            try (OutputStream fos = getContentResolver().openOutputStream(file.getUri())) {
                if (fos != null) {
                    // PNG is lossless, so the quality value of 100 does not affect the output.
                    downloadedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }
                Toast.makeText(ImageActivity.this, R.string.image_activity_save_ok, Toast.LENGTH_LONG).show();
            } catch (final Throwable t) {
                Toast.makeText(ImageActivity.this, R.string.image_activity_save_ko, Toast.LENGTH_LONG).show();
                Log.e("wiadomoscizpabianic", CLASS_NAME + "saveBitmap" + t.getMessage());
            }
            return null;
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The helper's pending request is saved with the activity so a result arriving after
        // recreation can still be matched.
        storageHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        storageHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards picker results to the helper, which then fires onFileCreated.
        storageHelper.getStorage().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results so the helper can continue a request that needed them.
        storageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
