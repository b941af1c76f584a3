/*
 * Launches the news list the way the launcher does, checks the first-run dialog and the alarm,
 * waits for the first sync to fill the list, then renders the window into a PNG and checks that no
 * notification was posted.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.prilevia.secco.news.utils.AlarmUtils;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, as the launcher starts the app; the picture of the list is written to
 * target/list-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTestCase {

    @Test
    public void startOpensTheListAndSyncsAnEmptyStore() throws Exception {
        // setup() drives the activity through create, start and resume, so the dialog and the
        // first sync already exist when the next lines run.
        NewsFlowListActivity activity = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        assertTrue(context instanceof NewsApplication);

        // getLatestDialog returns null when no dialog was shown, which assertNotNull catches
        // before the cast result is used.
        AlertDialog whiteList = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(whiteList);
        assertTrue(whiteList.isShowing());
        whiteList.dismiss();
        assertTrue(AlarmUtils.isAlarm(context));

        waitForSync();
        RecyclerView list = activity.findViewById(R.id.newsflow_list);
        // five news and the ad row at position 2
        assertEquals(6, list.getAdapter().getItemCount());

        View root = activity.getWindow().getDecorView();
        // EXACTLY 720 by 1280 pixels equals the 360 by 640 dp qualifier at xhdpi density 2, so the
        // bitmap of the same size is filled edge to edge; without measure and layout the views
        // would draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws and the test fails
        // here.
        try (FileOutputStream out = new FileOutputStream("target/list-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The first sync into an empty store must leave the notification manager with nothing
        // posted.
        assertEquals(0, shadowOf(notifications).size());
    }
}
