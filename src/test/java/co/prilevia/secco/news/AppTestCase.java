/*
 * Base for the Robolectric tests. Before each test it starts PortalSite on the directory named by
 * the site.root system property, and it clears the static DBIFAccess instance by reflection so the
 * next NewsHandler opens the store afresh. After each test it starts the site again on that
 * directory, so a test that swapped in another site does not leak it. The helpers build altered
 * copies of the site's feed, wait for background work by pumping the main looper, and run a
 * foreground sync that returns what its callback reported.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;



import co.prilevia.secco.news.utils.PreferencesInterface;

import co.prilevia.secco.news.rsssync.SyncUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PortalSite;

/**
 * Each test gets the stand-in portal site serving stubs/site and a fresh news store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Read once when the class loads; the property has to be set, because new File(null) throws
     * NullPointerException.
     */
    protected static final File SITE = new File(System.getProperty("site.root"));

    protected Context context;

    @Before
    public void startSiteAndResetStore() throws Exception {
        PortalSite.start(SITE);
        // Found by class and field name through reflection, so renaming either one makes every
        // test here fail in setup.
        setStatic("co.prilevia.secco.news.datamodel.DBIFAccess", "instance", null);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreSite() throws Exception {
        PortalSite.start(SITE);
    }

    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds; background tasks post their results there.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms, about 10 seconds; each round sleeps for background
        // threads, then runs the work they posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void waitForSync() throws InterruptedException {
        waitFor(() -> !PreferencesInterface.isSyncInProgress(context));
    }

    /**
     * A copy of the stand-in site whose feed has this lastBuildDate and these items (item(...)).
     */
    protected static File siteWithFeed(String lastBuildDate, String... items) throws IOException {
        File copy = Files.createTempDirectory("site").toFile();
        try (Stream<Path> paths = Files.walk(SITE.toPath())) {
            // Files.walk yields each directory before its contents, so target directories exist
            // before files are copied into them.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The root maps to the copy itself, and every other path keeps its place relative
                // to the root.
                Path target = copy.toPath().resolve(SITE.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The channel title and link are fixed, and the items are joined in order with no
        // separator; with no items the channel is empty.
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
                + "xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>Epainfo</title><link>https://epainfo.pl</link><lastBuildDate>" + lastBuildDate
                + "</lastBuildDate>" + String.join("", items) + "</channel></rss>";
        // Only the copy's feed/index.xml is overwritten; the original directory is left unchanged.
        Files.write(copy.toPath().resolve("feed/index.xml"), feed.getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    protected static String item(String guid, String title, Date pubDate) {
        // The link ends with the guid, and the date uses the RSS day-month format in the US
        // locale, so names are English whatever the default locale.
        return "<item><title>" + title + "</title><link>https://epainfo.pl/" + guid + "/</link><dc:creator>Jan</dc:creator><pubDate>"
                + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(pubDate) + "</pubDate><guid>" + guid
                + "</guid><description><![CDATA[<p>About " + title + " [&#8230;]</p>]]></description></item>";
    }

    protected static Date hoursAgo(double hours) {
        // 1.5 hours gives 5 400 000 ms before now; the cast drops any fraction of a millisecond.
        return new Date(System.currentTimeMillis() - (long) (hours * 3600_000));
    }

    /**
     * Records what a sync reports.
     */
    protected static class Result implements SyncUtils.CallBackInterface {
        /**
         * Stays null until a callback arrives, and syncNow waits on it.
         */
        String message;
        /**
         * An Integer, so a sync that ended with errors leaves it null.
         */
        Integer newMessages;
        boolean error;

        @Override
        public void successfullyFinished(String message, int newMessages) {
            this.message = message;
            this.newMessages = newMessages;
        }

        @Override
        public void finishedWithErrors(String message) {
            this.message = message;
            this.error = true;
        }
    }

    protected Result syncNow() throws InterruptedException {
        Result result = new Result();
        // A foreground request causes no alarm, widget or notification work, and with no network
        // it reports an error message instead of scheduling a job.
        SyncUtils.runRSSSyncImmediately(context, result, false);
        // A request ignored as in progress never calls back, so this wait would fail as timed out.
        waitFor(() -> result.message != null);
        return result;
    }
}
