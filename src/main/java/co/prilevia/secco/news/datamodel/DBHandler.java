/*
 * Stores feed channel info and feed items in a local SQLite database through SQLiteOpenHelper,
 * which calls onCreate for a new database file and onUpgrade when the stored version is below
 * DATABASE_VERSION. Every data method first calls openDB, which reuses one writable handle kept in
 * a field and reopens it if it is missing or closed, so callers need no separate open step. Feed
 * info is replaced per feed ID, while messages are inserted keyed by guid and later patched for
 * read flag, image link or content. getFeed loads all info rows and all messages except their
 * content into one sorted Feed, and getMessageFeedContent fetches a single item's content on
 * demand.
 */
package co.prilevia.secco.news.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.prilevia.secco.news.constant.Constants;
import co.prilevia.secco.news.utils.PreferencesInterface;

import java.util.Collections;
import java.util.List;

/**
 * The constructor and data methods are package-private, so only classes in the datamodel package
 * can call them.
 */
public class DBHandler extends SQLiteOpenHelper {

    private final static String CLASS_NAME = "DBHandler ";

    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "wiadomoscizpabianic.db";

    /**
     * updateFeedInfo keeps this table at one row per feed ID. The autoincrement _id column is
     * never read by any method here.
     */
    public static final String TABLE_FEEDINFO = "feedinfo";
    private static final String COLUMN_FEEDINFO_ID = "_id";
    static final String COLUMN_FEEDINFO_TITLE = "_title";
    static final String COLUMN_FEEDINFO_DESCRIPTION = "_description";
    static final String COLUMN_FEEDINFO_LINK = "_link";
    static final String COLUMN_FEEDINFO_LANGUAGE = "_language";
    static final String COLUMN_FEEDINFO_COPYRIGHT = "_copyright";
    static final String COLUMN_FEEDINFO_LASTBUILDDATE = "_lastbuilddate";
    static final String COLUMN_FEEDINFO_FEED_ID = "_feedid";


    /**
     * Message columns reuse the info column names (_title, _link and so on), which works because
     * each query names one table. Rows are keyed by _guid, not by a numeric id.
     */
    public static final String TABLE_FEEDMESSAGES = "feedmessages";
    static final String COLUMN_FEEDMESSAGE_TITLE = "_title";
    static final String COLUMN_FEEDMESSAGE_DESCRIPTION = "_description";
    static final String COLUMN_FEEDMESSAGE_LINK = "_link";
    static final String COLUMN_FEEDMESSAGE_CONTENT = "_content";
    static final String COLUMN_FEEDMESSAGE_PUBDATE = "_pubdate";
    static final String COLUMN_FEEDMESSAGE_CREATOR = "_creator";
    static final String COLUMN_FEEDMESSAGE_FLAGREAD = "_flagread";
    static final String COLUMN_FEEDMESSAGE_IMAGELINK = "_imagelink";
    static final String COLUMN_FEEDMESSAGE_GUID = "_guid";
    static final String COLUMN_FEEDMESSAGE_FEED_ID = "_feedid";


    /**
     * One connection is shared by all methods. openDB sets it, and this class never closes it
     * itself.
     */
    private SQLiteDatabase dbSqLiteDatabase;


    /**
     * Passing DATABASE_VERSION here is what makes SQLiteOpenHelper call onCreate or onUpgrade on
     * first open. Raising the version without adding an onUpgrade case would leave older databases
     * unchanged.
     */
    DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String query;
        // Fresh installs get the version 3 schema directly, including the image link and feed ID
        // columns that onUpgrade adds to older files. Here the feed ID columns have no default,
        // whereas the upgrade path defaults them to 1.
        query = "CREATE TABLE " + TABLE_FEEDINFO + "(" + COLUMN_FEEDINFO_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_FEEDINFO_TITLE + " TEXT, "
                + COLUMN_FEEDINFO_DESCRIPTION + " TEXT, " + COLUMN_FEEDINFO_LINK
                + " TEXT, " + COLUMN_FEEDINFO_LANGUAGE + " TEXT, " + COLUMN_FEEDINFO_COPYRIGHT
                + " TEXT, " + COLUMN_FEEDINFO_LASTBUILDDATE + " TEXT,"
                + " " + COLUMN_FEEDINFO_FEED_ID + " INTEGER "
                + " );";
        db.execSQL(query);
        Log.d(Constants.TAG, CLASS_NAME + "onCreate CREATED " + TABLE_FEEDINFO);
        // Because _guid is TEXT PRIMARY KEY, a second insert with the same guid fails instead of
        // adding a duplicate row.
        query = "CREATE TABLE " + TABLE_FEEDMESSAGES + "(" + COLUMN_FEEDMESSAGE_GUID
                + " TEXT PRIMARY KEY, " + COLUMN_FEEDMESSAGE_TITLE + " TEXT, "
                + COLUMN_FEEDMESSAGE_DESCRIPTION + " TEXT, " + COLUMN_FEEDMESSAGE_LINK
                + " TEXT, " + COLUMN_FEEDMESSAGE_CONTENT + " TEXT, " + COLUMN_FEEDMESSAGE_CREATOR
                + " TEXT, " + COLUMN_FEEDMESSAGE_PUBDATE + " TEXT, " + COLUMN_FEEDMESSAGE_FLAGREAD
                + " TEXT, " + COLUMN_FEEDMESSAGE_IMAGELINK + " TEXT, " + COLUMN_FEEDMESSAGE_FEED_ID + " INTEGER "
                + " );";
        db.execSQL(query);
        Log.d(Constants.TAG, CLASS_NAME + "onCreate CREATED " + TABLE_FEEDMESSAGES);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(Constants.TAG, CLASS_NAME + "onUpgrade oldVersion: " + oldVersion);
        // The cases fall through, so a version 1 database runs both steps and a version 2 database
        // runs only the second; either way it ends with the version 3 columns.
        switch (oldVersion) {
            case 1:
                Log.d(Constants.TAG, CLASS_NAME + "onUpgrade - case: oldVersion1");
                String query = "ALTER TABLE " + TABLE_FEEDMESSAGES + " ADD COLUMN " + COLUMN_FEEDMESSAGE_IMAGELINK + " TEXT;";
                db.execSQL(query);
                // no break
            case 2:
                Log.d(Constants.TAG, CLASS_NAME + "onUpgrade - case: oldVersion2");
                // The switch body is one block, so query, declared in case 1, can be assigned here
                // even when case 2 is entered directly. DEFAULT 1 assigns existing messages and
                // info rows to feed ID 1, which FeedDefinitions uses for its first feed.
                query = "ALTER TABLE " + TABLE_FEEDMESSAGES + " ADD COLUMN " + COLUMN_FEEDMESSAGE_FEED_ID + " INTEGER DEFAULT 1;";
                db.execSQL(query);
                query = "ALTER TABLE " + TABLE_FEEDINFO + " ADD COLUMN " + COLUMN_FEEDINFO_FEED_ID + " INTEGER DEFAULT 1;";
                db.execSQL(query);
        }
    }


    /**
     * Calls getWritableDatabase when the handle is null or has been closed; an open handle is
     * reused as it is. On first open, getWritableDatabase may itself trigger onCreate or
     * onUpgrade.
     */
    private void openDB() {
        if (dbSqLiteDatabase == null) {
            Log.d(Constants.TAG, CLASS_NAME + "openDB - was null - opening");
            this.dbSqLiteDatabase = getWritableDatabase();
        } else if (!dbSqLiteDatabase.isOpen()) {
            Log.d(Constants.TAG, CLASS_NAME + "openDB - was closed - opening");
            this.dbSqLiteDatabase = getWritableDatabase();
        } else {
            Log.d(Constants.TAG, CLASS_NAME + "openDB - is open");
        }
    }


    void updateFeedInfo(FeedInfo feedInfo) {

        openDB();

        Log.d(Constants.TAG, CLASS_NAME + "updateFeedInfo");

        ContentValues values = new ContentValues();

        values.put(COLUMN_FEEDINFO_TITLE, feedInfo.getTitle());
        values.put(COLUMN_FEEDINFO_DESCRIPTION, feedInfo.getDescription());
        values.put(COLUMN_FEEDINFO_LINK, feedInfo.getLink());
        values.put(COLUMN_FEEDINFO_LANGUAGE, feedInfo.getLanguage());
        values.put(COLUMN_FEEDINFO_COPYRIGHT, feedInfo.getCopyright());
        values.put(COLUMN_FEEDINFO_LASTBUILDDATE, feedInfo.getLastBuildDate());
        values.put(COLUMN_FEEDINFO_FEED_ID, feedInfo.getFeedID());

        // Deleting by feed ID before inserting means a refresh replaces that feed's row instead of
        // adding another. The feed ID is an int and is concatenated into the SQL directly.
        dbSqLiteDatabase.execSQL("DELETE FROM " + TABLE_FEEDINFO + " WHERE " + COLUMN_FEEDINFO_FEED_ID + " = " + feedInfo.getFeedID() + ";");

        dbSqLiteDatabase.insert(TABLE_FEEDINFO, null, values);

        Log.d(Constants.TAG, CLASS_NAME + "updateFeedInfo DELETED AND INSERTED FEED INFO " + feedInfo);
    }


    /**
     * Returns the number of deleted rows: 1 when the guid exists, or 0 when it does not, since
     * guid is the primary key.
     */
    int deleteFeedMessageByID(String guid) {
        openDB();
        int res = dbSqLiteDatabase.delete(TABLE_FEEDMESSAGES, COLUMN_FEEDMESSAGE_GUID + "=?",
                new String[]{guid});
        Log.d(Constants.TAG, CLASS_NAME + "deleteFeedMessageByID DELETED ITEM ID:" + guid + " affected rows: " + res);
        return res;
    }


    void deleteAllFeedMessages() {
        openDB();
        // A where clause of "1" matches every row, and passing it makes delete return the real
        // count of removed rows.
        int affectedRows = dbSqLiteDatabase.delete(TABLE_FEEDMESSAGES, "1", null);
        Log.d(Constants.TAG, CLASS_NAME + "deleteAllFeedMessages affectedRows " + affectedRows);
    }


    void updateFeedMessageFlagReadByID(String guid) {
        openDB();
        // Marks one item as read by storing 'Y'. A guid with no matching row changes nothing and
        // raises no error.
        dbSqLiteDatabase.execSQL("UPDATE " + TABLE_FEEDMESSAGES + " SET " + COLUMN_FEEDMESSAGE_FLAGREAD + " ='Y'   WHERE " + COLUMN_FEEDMESSAGE_GUID + " = ?;",
                new Object[]{guid});
        Log.d(Constants.TAG, CLASS_NAME + "updateFeedMessageFlagReadByID UPDATED FLAGREAD FOR ITEM ID:" + guid);
    }


    void updateFeedMessageImageLinkByID(String guid, String imageLink) {
        openDB();
        // A null link is written as the SQL NULL literal with only the guid bound; otherwise both
        // the link and the guid are bound as arguments.
        if (imageLink == null) {
            dbSqLiteDatabase.execSQL("UPDATE " + TABLE_FEEDMESSAGES + " SET " + COLUMN_FEEDMESSAGE_IMAGELINK + " = null WHERE " + COLUMN_FEEDMESSAGE_GUID + " = ?;",
                    new Object[]{guid});
        } else {
            dbSqLiteDatabase.execSQL("UPDATE " + TABLE_FEEDMESSAGES + " SET " + COLUMN_FEEDMESSAGE_IMAGELINK + " = ?   WHERE " + COLUMN_FEEDMESSAGE_GUID + " = ?;",
                    new Object[]{imageLink, guid});
        }
        Log.d(Constants.TAG, CLASS_NAME + "updateFeedMessageImageLinkByID IMAGE LINK " + imageLink + " UPDATED FOR ITEM ID:" + guid);
    }


    /**
     * A null newContent fails at replaceAll with a NullPointerException before any SQL runs.
     */
    void updateFeedMessageContent(String guid, String newContent) {
        openDB();
        // quotes are doubled so the content fits inside the SQL string literal
        newContent = newContent.replaceAll("'", "''");
        // Only the guid is bound; the content goes inline between single quotes, so an input such
        // as it's reaches this statement as it''s. The log line shows the escaped text.
        dbSqLiteDatabase.execSQL("UPDATE " + TABLE_FEEDMESSAGES + " SET " + COLUMN_FEEDMESSAGE_CONTENT + " ='" + newContent + "'   WHERE " + COLUMN_FEEDMESSAGE_GUID + " = ?;",
                new Object[]{guid});
        Log.d(Constants.TAG, CLASS_NAME + "updateFeedMessageContent newContent " + newContent + " UPDATED FOR ITEM ID:" + guid);
    }


    /**
     * Returns the new row ID, or -1 when the insert fails, for example when a message with the
     * same guid is already stored, because SQLiteDatabase.insert reports errors that way instead
     * of throwing.
     */
    long insertFeedMessage(FeedMessage feedMessage) {
        openDB();

        ContentValues values = new ContentValues();

        values.put(COLUMN_FEEDMESSAGE_TITLE, feedMessage.getTitle());
        values.put(COLUMN_FEEDMESSAGE_DESCRIPTION, feedMessage.getDescription());
        values.put(COLUMN_FEEDMESSAGE_LINK, feedMessage.getLink());
        values.put(COLUMN_FEEDMESSAGE_GUID, feedMessage.getGuid());
        values.put(COLUMN_FEEDMESSAGE_CONTENT, feedMessage.getContent());
        values.put(COLUMN_FEEDMESSAGE_CREATOR, feedMessage.getCreator());
        values.put(COLUMN_FEEDMESSAGE_PUBDATE, feedMessage.getPubDate());
        values.put(COLUMN_FEEDMESSAGE_FLAGREAD, feedMessage.getFlagRead());
        values.put(COLUMN_FEEDMESSAGE_IMAGELINK, feedMessage.getImageLink());
        values.put(COLUMN_FEEDMESSAGE_FEED_ID, feedMessage.getFeedDefinitionId());

        // This stores the content column, which getFeed does not read back; only
        // getMessageFeedContent returns it.
        long res = dbSqLiteDatabase.insert(TABLE_FEEDMESSAGES, null, values);

        Log.d(Constants.TAG, CLASS_NAME + "insertFeedMessage result " + res + " INSERTED FEED MESSAGE:" + feedMessage);

        return res;
    }


    Feed getFeed(Context context) {

        String cn = CLASS_NAME + "getFeed ";
        openDB();
        Log.d(Constants.TAG, cn + "FEED");
        // Builds the in-memory Feed from both tables: all info rows first, then all messages,
        // counting any message rows that fail to read.
        Feed feed = new Feed();

        // INFO
        String query = "SELECT * FROM " + TABLE_FEEDINFO + " WHERE 1;";
        // WHERE 1 selects every row. Columns are looked up by name, so their order in the table
        // does not matter.
        Cursor c = dbSqLiteDatabase.rawQuery(query, null);
        List<FeedInfo> fis = feed.getFeedInfos();
        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop body is
        // skipped and the list stays empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String title = c.getString(c.getColumnIndex(COLUMN_FEEDINFO_TITLE));
            String link = c.getString(c.getColumnIndex(COLUMN_FEEDINFO_LINK));
            String description = c.getString(c.getColumnIndex(COLUMN_FEEDINFO_DESCRIPTION));
            String language = c.getString(c.getColumnIndex(COLUMN_FEEDINFO_LANGUAGE));
            String copyright = c.getString(c.getColumnIndex(COLUMN_FEEDINFO_COPYRIGHT));
            String lastbuilddate = c.getString(c.getColumnIndex(COLUMN_FEEDINFO_LASTBUILDDATE));
            int feedid = c.getInt(c.getColumnIndex(COLUMN_FEEDINFO_FEED_ID));
            // Arguments are passed as title, link, description, which is not the table's column
            // order, so keep this order in step with FeedInfo's constructor.
            FeedInfo fi = new FeedInfo(title, link, description, language, copyright, lastbuilddate, feedid);
            fis.add(fi);
            c.moveToNext();
        }
        c.close();
        Log.d(Constants.TAG, cn + "INFO ROWS IN THE DB: " + fis.size());

        // MESSAGE
        Log.d(Constants.TAG, cn + "FEEDMESSAGES");
        // The content column is not selected, so messages built here carry no content;
        // getMessageFeedContent reads it per guid.
        query = "SELECT " + COLUMN_FEEDMESSAGE_TITLE + ", "
                + COLUMN_FEEDMESSAGE_DESCRIPTION
                + ", " + COLUMN_FEEDMESSAGE_GUID
                + ", " + COLUMN_FEEDMESSAGE_LINK
                + ", " + COLUMN_FEEDMESSAGE_CREATOR
                + ", " + COLUMN_FEEDMESSAGE_PUBDATE + ", "
                + COLUMN_FEEDMESSAGE_FLAGREAD + ", "
                + COLUMN_FEEDMESSAGE_IMAGELINK + ", "
                + COLUMN_FEEDMESSAGE_FEED_ID
                + " FROM "
                + TABLE_FEEDMESSAGES + " ;";
        Cursor cfm = dbSqLiteDatabase.rawQuery(query, null);
        List<FeedMessage> fms = feed.getMessages();
        cfm.moveToFirst();
        // Counts rows whose read throws IllegalStateException. Such a row is skipped, and the loop
        // still advances to the next row.
        int int_corrupted = 0;
        while (!cfm.isAfterLast()) {
            try {
                FeedMessage fm = new FeedMessage();
                String title = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_TITLE));
                String description = cfm.getString(cfm
                        .getColumnIndex(COLUMN_FEEDMESSAGE_DESCRIPTION));
                String guid = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_GUID));
                String link = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_LINK));
                String creator = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_CREATOR));
                String pubDate = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_PUBDATE));
                String flagRead = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_FLAGREAD));
                String imageLink = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_IMAGELINK));
                int feedid = cfm.getInt(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_FEED_ID));
                fm.setDescription(description);
                fm.setGuid(guid);
                fm.setLink(link);
                fm.setTitle(title);
                fm.setPubDate(pubDate);
                fm.setCreator(creator);
                fm.setFlagRead(flagRead);
                fm.setImageLink(imageLink);
                fm.setFeedDefinitionId(feedid);
                fms.add(fm);
            } catch (IllegalStateException e) {
                Log.e(Constants.TAG, cn + "IllegalStateException for counter : " + int_corrupted + " cfm.getColumnCount " + cfm.getColumnCount());
                e.printStackTrace();
                int_corrupted++;
            }
            cfm.moveToNext();

        }
        // The count is passed on after every load, including 0 when no row failed.
        PreferencesInterface.setCorruptedNews(context, int_corrupted);
        Log.d(Constants.TAG, cn + "MESSAGE ROWS IN THE DB: " + fms.size());
        cfm.close();

        Log.d(Constants.TAG, cn + "SORT START");
        // Sorts, in place and by FeedMessage's natural ordering, the same list object the Feed
        // holds, after all rows are loaded.
        Collections.sort(feed.getMessages());
        Log.d(Constants.TAG, cn + "SORT END");

        return feed;
    }


    String getMessageFeedContent(String guid) {
        String cn = CLASS_NAME + "getMessageFeedContent ";
        openDB();
        Log.d(Constants.TAG, cn + "for guid " + guid);
        // Stays the empty string when no row has this guid; otherwise it takes whatever getString
        // returns for the stored content.
        String content = "";

        // MESSAGE
        String query = "SELECT " + COLUMN_FEEDMESSAGE_CONTENT
                + " FROM " + TABLE_FEEDMESSAGES
                + " WHERE " + COLUMN_FEEDMESSAGE_GUID + " = ?;";
        // The guid is bound as an argument, so any characters it contains are passed as data
        // rather than as SQL.
        Cursor cfm = dbSqLiteDatabase.rawQuery(query, new String[]{guid});
        cfm.moveToFirst();
        if (!cfm.isAfterLast()) {
            content = cfm.getString(cfm.getColumnIndex(COLUMN_FEEDMESSAGE_CONTENT));
            Log.d(Constants.TAG, cn + "for guid " + guid + " content length " + content.length());
        }
        cfm.close();

        return content;
    }


}
