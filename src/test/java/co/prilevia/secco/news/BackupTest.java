/*
 * Tests backup and restore through BackupActivity, which hands the choice of file to a
 * SimpleStorageHelper. pick clicks a button and checks that a picker was started for a result. It
 * then reaches the private helper by reflection and invokes its created-file or selected-files
 * callback with a local file. The backup is read back as gzip-compressed JSON with feedinfo and
 * feedmessages arrays. A restore puts the store back to exactly that content, read flags included,
 * while a wrong file name or unreadable content leaves it untouched. oldStore writes raw SQLite
 * tables at versions 1 and 2 to check that NewsHandler upgrades them.
 */
package co.prilevia.secco.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;

import androidx.documentfile.provider.DocumentFile;

import com.anggrayudi.storage.SimpleStorageHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.PortalSite;

/**
 * Backup and restore through the host's file picker, and the upgrades of older stores.
 */
public class BackupTest extends AppTestCase {

    /**
     * Presses the button, which starts the host's file picker, and hands the helper's callback the
     * file the picker would return.
     */
    private void pick(BackupActivity activity, int button, File file) {
        // The press alone should launch the host's picker; Robolectric runs no real picker, so the
        // callback is invoked by hand.
        activity.findViewById(button).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        try {
            // Reached by its private field name, so renaming the field breaks this helper.
            Field field = BackupActivity.class.getDeclaredField("storageHelper");
            field.setAccessible(true);
            SimpleStorageHelper helper = (SimpleStorageHelper) field.get(activity);
            if (button == R.id.buttonBackup) {
                helper.getOnFileCreated().invoke(777, DocumentFile.fromFile(file));
            } else {
                // Restore takes a list of files, and a single one is offered.
                helper.getOnFileSelected().invoke(0, Collections.singletonList(DocumentFile.fromFile(file)));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String toastAfter(Runnable action) throws InterruptedException {
        // Reset first, so a toast left over from earlier cannot end the wait.
        ShadowToast.reset();
        action.run();
        // Backup and restore report with a toast when their work ends, and the wait pumps the
        // looper until one appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void backupWritesTheNewsToThePickedFileAndRestoreBringsThemBack() throws Exception {
        syncNow();
        NewsHandler newsHandler = new NewsHandler(context);
        // Marks one message read, so the restore can be checked for keeping read flags.
        newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", true);
        NewsFlowListActivity list = Robolectric.buildActivity(NewsFlowListActivity.class).setup().get();
        // The menu starts BackupActivity for a result, and its intent is reused so that a result
        // can be fed back to the list later.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup));
        ShadowActivity.IntentForResult backupRequest = shadowOf(list).getNextStartedActivityForResult();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, backupRequest.intent).setup().get();

        // The name follows the pattern restore accepts, as the refused notes.txt case in the next
        // test shows.
        File file = new File(Files.createTempDirectory("backup").toFile(), "wiadomoscizpabianic-test.bkp");
        assertEquals(context.getString(R.string.backup_successful, file.getName()),
                toastAfter(() -> pick(backup, R.id.buttonBackup, file)));
        JSONObject json;
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Holds one channel and the five synced messages.
        assertEquals(1, json.getJSONArray("feedinfo").length());
        assertEquals(5, json.getJSONArray("feedmessages").length());

        // The site now serves one item newer than the backup, so the store grows to 6 before the
        // restore.
        PortalSite.start(siteWithFeed("Fri, 18 Dec 2026 08:00:00 +0000", item("new", "Nowa", hoursAgo(1))));
        syncNow();
        assertEquals(6, newsHandler.getCount());
        assertEquals(context.getString(R.string.restore_successful), toastAfter(() -> pick(backup, R.id.buttonRestore, file)));
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        // The restore replaced the store: back to 5 messages, the newer item gone and the read
        // flag kept.
        assertEquals(5, newsHandler.getCount());
        assertNull(newsHandler.getFeedMessageAndMarkRead("new", false));
        assertTrue(newsHandler.getFeedMessageAndMarkRead("https://epainfo.pl/?p=104", false).hasBeenRead());

        // Passing RESULT_OK to the list makes it reload; its adapter is then expected to report 6
        // items.
        shadowOf(list).receiveResult(backupRequest.intent, Activity.RESULT_OK, null);
        assertEquals(6, ((RecyclerView) list.findViewById(R.id.newsflow_list)).getAdapter().getItemCount());
    }

    @Test
    public void aFileThatIsNotABackupLeavesTheStoreAsItWas() throws Exception {
        syncNow();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        File folder = Files.createTempDirectory("backup").toFile();
        File notes = new File(folder, "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());
        // A name without the expected pattern is refused with the name error before anything is
        // read.
        assertEquals(context.getString(R.string.restore_database_name_error), toastAfter(() -> pick(backup, R.id.buttonRestore, notes)));
        File broken = new File(folder, "wiadomoscizpabianic-broken.bkp");
        // A file with a matching name but no gzip content gives the general restore error instead;
        // in neither case do the 5 stored messages change or RESULT_OK get set.
        Files.write(broken.toPath(), "not gzip".getBytes());
        assertEquals(context.getString(R.string.restore_error), toastAfter(() -> pick(backup, R.id.buttonRestore, broken)));
        assertEquals(5, new NewsHandler(context).getCount());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backup).getResultCode());
    }

    private void oldStore(int version, String messageColumns, String infoColumns) {
        // Writes the store file directly with raw SQL, so NewsHandler later finds the old schema
        // and version.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("wiadomoscizpabianic.db"), null);
        db.execSQL("CREATE TABLE feedinfo(_id INTEGER PRIMARY KEY AUTOINCREMENT, _title TEXT, _description TEXT, _link TEXT, "
                + "_language TEXT, _copyright TEXT, _lastbuilddate TEXT" + infoColumns + ");");
        db.execSQL("CREATE TABLE feedmessages(_guid TEXT PRIMARY KEY, _title TEXT, _description TEXT, _link TEXT, _content TEXT, "
                + "_creator TEXT, _pubdate TEXT, _flagread TEXT" + messageColumns + ");");
        ContentValues values = new ContentValues();
        values.put("_guid", "old");
        values.put("_title", "Old news");
        values.put("_description", "<p>Old</p>");
        values.put("_content", "");
        // The row has no feed id column; the upgrade is expected to give it the value 1.
        values.put("_pubdate", "Mon, 14 Dec 2026 10:00:00 +0000");
        values.put("_flagread", "Y");
        db.insert("feedmessages", null, values);
        // The stored version decides which upgrade steps run when the store is next opened.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void storesOfVersionsOneAndTwoAreUpgraded() throws Exception {
        oldStore(1, "", "");
        // A version 1 store lacks _imagelink; after the upgrade the row has feed id 1, a null
        // image link and its read flag kept.
        FeedMessage old = new NewsHandler(context).getFeedMessageAndMarkRead("old", false);
        assertEquals(1, old.getFeedDefinitionId());
        assertNull(old.getImageLink());
        assertTrue(old.hasBeenRead());

        // The static instance is dropped and the file deleted, so the next NewsHandler opens the
        // new version 2 file instead of the upgraded store.
        setStatic("co.prilevia.secco.news.datamodel.DBIFAccess", "instance", null);
        context.deleteDatabase("wiadomoscizpabianic.db");
        oldStore(2, ", _imagelink TEXT", "");
        assertEquals(1, new NewsHandler(context).getFeedMessageAndMarkRead("old", false).getFeedDefinitionId());
        // After the version 2 upgrade a sync still adds all five feed items, since the old row's
        // guid differs from theirs.
        assertEquals(5, (int) syncNow().newMessages);
    }
}
