/*
 * Tests image handling through the app's own entry points: ImageLoader display and preload with
 * the files-directory cache, the sync-time prefetch that follows a preference and the network
 * type, and the way ImageActivity routes portal links. The helpers prefetchWith and setNetwork set
 * the shared preference and the shadowed connectivity state that the sync reads, so each prefetch
 * check sets the network first and then syncs. Where the behaviour has no public entry point, the
 * tests reach private members by reflection. These are ImageLoader.decodeFile and the storage
 * helper's file-created callback in ImageActivity.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.images.ImageLoader;
import co.prilevia.secco.news.utils.PreferencesInterface;
import co.prilevia.secco.news.utils.TexUtils;

import android.graphics.BitmapFactory;

import androidx.documentfile.provider.DocumentFile;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.anggrayudi.storage.SimpleStorageHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import standin.PortalSite;

/**
 * Images with their caches and prefetch, and portal links opened in ImageActivity.
 */
public class ImagesTest extends AppTestCase {

    /**
     * Writes the prefetch mode and a long image-preservation time, syncs, and then blocks until
     * the images-task flag clears, so later asserts see the finished prefetch and cleanup rather
     * than racing them. commit() writes synchronously, so the values are stored before syncNow
     * runs.
     */
    private void prefetchWith(String prefetch) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preferences_image_prefetch", prefetch)
                .putString("preferences_preserve_images_time", "9999").commit();
        syncNow();
        waitFor(() -> !PreferencesInterface.isImagesTaskInProgress(context));
    }

    /**
     * Replaces the shadowed active network with a connected one of the given type. The prefetch
     * decision reads this network, so call it before prefetchWith.
     */
    private void setNetwork(int type) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void aCoverFromTheArticlePageIsCachedAndShownFromMemory() throws Exception {
        // With mode -1 the sync downloads no covers (the prefetch test shows this), so the cover
        // below can only come from the loader itself.
        prefetchWith("-1");
        // The false argument reads the stored item without marking it read.
        FeedMessage park = new NewsHandler(context).getFeedMessageAndMarkRead("https://epainfo.pl/?p=105", false);
        ImageView imageView = new ImageView(context);
        // Item 105 has no cover in the feed, so the loader finds it through the article page. It
        // then sets the image link and writes the file under the link's last path segment.
        ImageLoader.displayImage(context, park, imageView, R.drawable.background_sketch);
        waitFor(() -> new File(context.getFilesDir(), "park.png").exists());
        assertEquals("https://epainfo.pl/images/park.png", park.getImageLink());
        // 120 is the width of park.png in the site, so a matching bitmap proves the downloaded
        // cover replaced the placeholder drawable.
        waitFor(() -> ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() == 120);

        ImageView again = new ImageView(context);
        // This is asserted without waiting, so the second display must set the bitmap
        // synchronously from the in-memory cache.
        ImageLoader.displayImage(context, park, again, R.drawable.background_sketch);
        assertEquals(120, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());

        FeedMessage noPage = new NewsHandler(context).getFeedMessageAndMarkRead("https://epainfo.pl/?p=101", false);
        // Item 101 has no article page, so preload records the NO_ARTICLE_IMAGE marker in place of
        // a link.
        ImageLoader.preloadPhoto(context, noPage);
        assertEquals(ImageLoader.NO_ARTICLE_IMAGE, noPage.getImageLink());
    }

    @Test
    public void aCoverWithAnEscapeInItsNameIsCachedOnceAndShown() throws Exception {
        // Builds a one-image site whose file name contains a space. The news item links to it in
        // escaped form with %20, and PortalSite serves this directory.
        File site = Files.createTempDirectory("site").toFile();
        new File(site, "images").mkdirs();
        Files.copy(new File(SITE, "images/park.png").toPath(), new File(site, "images/park nowy.png").toPath());
        PortalSite.start(site);
        FeedMessage park = new FeedMessage();
        park.setGuid("https://epainfo.pl/?p=1");
        park.setImageLink("https://epainfo.pl/images/park%20nowy.png");
        ImageView imageView = new ImageView(context);
        ImageLoader.displayImage(context, park, imageView, R.drawable.background_sketch);
        waitFor(() -> ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() == 120);

        // The cache file keeps the escape exactly as it appears in the link's last segment; it is
        // not decoded to a space.
        File cached = new File(context.getFilesDir(), "park%20nowy.png");
        assertTrue(cached.exists());
        long written = cached.lastModified();
        // The pause means a rewrite would leave a later modification time. An equal time shows
        // that preload found the cached file and did not download it again.
        Thread.sleep(20);
        ImageLoader.preloadPhoto(context, park);
        assertEquals(written, cached.lastModified());
    }

    @Test
    public void decodingCachedImagesLeavesNoFileOpen() throws Exception {
        // Places the cover in the cache directory so decodeFile reads a real file.
        File image = new File(context.getFilesDir(), "park.png");
        Files.copy(new File(SITE, "images/park.png").toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Method decodeFile = ImageLoader.class.getDeclaredMethod("decodeFile", File.class);
        decodeFile.setAccessible(true);
        // Counts this process's open descriptors before decoding. If each of the 50 decodes leaked
        // one, the count would rise by 50; the bound of 10 only allows for unrelated descriptors.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertEquals(120, ((android.graphics.Bitmap) decodeFile.invoke(null, image)).getWidth());
        }
        assertTrue(new File("/proc/self/fd").list().length - before < 10);
    }

    @Test
    public void prefetchFollowsThePreferenceAndOldImageFilesAreDeleted() throws Exception {
        // stale.jpg has an image extension and notes.txt does not. After the sync only the image
        // file is gone, so the cleanup leaves other files alone.
        File stale = new File(context.getFilesDir(), "stale.jpg");
        File other = new File(context.getFilesDir(), "notes.txt");
        Files.write(stale.toPath(), new byte[]{1});
        Files.write(other.toPath(), new byte[]{1});
        prefetchWith("-1");
        assertFalse(stale.exists());
        assertTrue(other.exists());
        assertFalse(new File(context.getFilesDir(), "park.png").exists());

        // Mode 0 on a mobile network downloads nothing, while mode 0 on Wi-Fi fetches both covers.
        // Mode 0 is therefore prefetch on Wi-Fi only.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        prefetchWith("0");
        assertFalse(new File(context.getFilesDir(), "park.png").exists());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        prefetchWith("0");
        assertTrue(new File(context.getFilesDir(), "park.png").exists());
        assertTrue(new File(context.getFilesDir(), "jarmark.png").exists());

        // getFilename returns the last path segment. A URL ending in a slash has none, so it falls
        // back to the decimal hashCode of the whole string.
        assertEquals("park.png", TexUtils.getFilename("https://epainfo.pl/images/park.png"));
        assertEquals(String.valueOf("https://epainfo.pl/".hashCode()), TexUtils.getFilename("https://epainfo.pl/"));
    }

    /**
     * Starts ImageActivity with a VIEW intent for the link, as a tap on a portal link would.
     */
    private ImageActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    @Test
    public void portalLinksOpenTheStoredNewsThePictureOrThePage() throws Exception {
        syncNow();
        // The permalink of a stored news item loads no page. Instead it forwards to the list,
        // carrying the item's guid ?p=105 in LINK_FROM_WEB_ACTIVITY.
        ImageActivity stored = openLink("https://epainfo.pl/2026/12/17/nowy-park/");
        Intent toList = shadowOf(stored).getNextStartedActivity();
        assertEquals(NewsFlowListActivity.class.getName(), toList.getComponent().getClassName());
        assertEquals("https://epainfo.pl/?p=105", toList.getStringExtra("LINK_FROM_WEB_ACTIVITY"));

        // A picture attachment page is resolved to its full-size image URL, and the WebView loads
        // that image rather than the page.
        ImageActivity picture = openLink("https://epainfo.pl/2026/12/14/jarmark/zdjecie-1/");
        WebView pictureView = picture.findViewById(R.id.showPictureWebView);
        waitFor(() -> shadowOf(pictureView).getLastLoadedUrl() != null);
        assertEquals("https://epainfo.pl/images/jarmark-duze.png", shadowOf(pictureView).getLastLoadedUrl());

        // A portal link that resolves to no picture falls back to loading the page itself.
        ImageActivity notAPicture = openLink("https://epainfo.pl/2026/12/99/missing/");
        WebView pageView = notAPicture.findViewById(R.id.showPictureWebView);
        waitFor(() -> shadowOf(pageView).getLastLoadedUrl() != null);
        assertEquals("https://epainfo.pl/2026/12/99/missing/", shadowOf(pageView).getLastLoadedUrl());

        // A link outside the portal is loaded at once, with no wait. Share wraps the link in a
        // chooser, and the inner intent's EXTRA_TEXT carries it.
        ImageActivity other = openLink("https://example.org/a/b");
        assertEquals("https://example.org/a/b", shadowOf((WebView) other.findViewById(R.id.showPictureWebView)).getLastLoadedUrl());
        other.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(other).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("https://example.org/a/b"));
    }

    @Test
    public void savingALongPressedImageWritesThePngToThePickedFile() throws Exception {
        ImageActivity activity = openLink("https://example.org/a/b");
        WebView webView = activity.findViewById(R.id.showPictureWebView);
        // Fakes a long press on an image by setting the hit-test result that onCreateContextMenu
        // reads from the WebView.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "https://epainfo.pl/images/park.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, webView, null);
        // Runs menu item 1, then waits until the activity starts something for a result, which is
        // the file picker.
        menu.performIdentifierAction(1, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        File png = new File(Files.createTempDirectory("save").toFile(), "picked.png");
        // storageHelper is private. Its onFileCreated callback is called directly with a
        // DocumentFile for a temporary path, as if the user had picked that file.
        Field field = ImageActivity.class.getDeclaredField("storageHelper");
        field.setAccessible(true);
        ((SimpleStorageHelper) field.get(activity)).getOnFileCreated().invoke(0, DocumentFile.fromFile(png));
        // The written file decodes as the 120-pixel-wide cover, so real PNG bytes reached the
        // picked file.
        assertEquals(120, BitmapFactory.decodeFile(png.getPath()).getWidth());
    }
}
