package co.prilevia.secco.news;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;



import co.prilevia.secco.news.utils.PreferencesInterface;

import java.io.File;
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

    protected static final File SITE = new File(System.getProperty("site.root"));

    protected Context context;

    @Before
    public void startSiteAndResetStore() throws Exception {
        PortalSite.start(SITE);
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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void waitForSync() throws InterruptedException {
        waitFor(() -> !PreferencesInterface.isSyncInProgress(context));
    }
}
