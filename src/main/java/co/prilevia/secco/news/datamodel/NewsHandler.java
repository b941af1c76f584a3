/*
 * Syncs the enabled RSS feeds into the local database and serves messages from the feed cached by
 * DBIFAccess. refreshNewsList parses each configured feed and matches every message to a stored
 * copy by guid. A matched message keeps its image link, read flag and stored content, and each
 * message is then written again to the database. After all feeds, it folds the per-feed
 * RSSFeedback results into one, prunes old messages, reloads the cached feed and may start
 * ManageImagesTask. That task deletes cached image files not needed by recent messages and
 * prefetches images, guarded by an in-progress flag kept in preferences.
 */
package co.prilevia.secco.news.datamodel;

import android.content.Context;
import android.util.Log;

import co.prilevia.secco.commons.MyAsyncTask;
import co.prilevia.secco.news.BuildConfig;
import co.prilevia.secco.news.R;
import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.images.FileCache;
import co.prilevia.secco.news.images.ImageLoader;
import co.prilevia.secco.news.rsssync.ParseXMLDOM;
import co.prilevia.secco.news.rsssync.SyncUtils;
import co.prilevia.secco.news.utils.PreferencesInterface;
import co.prilevia.secco.news.utils.TexUtils;
import co.prilevia.secco.news.utils.Utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NewsHandler {

    /**
     * Values read from the prefetch preference; prefetchImages returns without fetching for any
     * value other than ONLY_ON_WIFI or ALWAYS.
     */
    private static final int PREFETCH_IMAGES_NEVER = -1;
    private static final int PREFETCH_IMAGES_ONLY_ON_WIFI = 0;
    private static final int PREFETCH_IMAGES_ALWAYS = 1;

    private final static String CLASS_NAME = "NewsHandler ";

    /**
     * Used for every DBIFAccess, preference and string-resource call; the public constructor sets
     * it.
     */
    private Context context = null;

    @SuppressWarnings("unused")
    private NewsHandler() {}

    public NewsHandler(Context context) {
        this.context = context;
    }

    /**
     * Scans the whole cached message list on each call and compares guids ignoring case, returning
     * the first match or null. Merging n parsed messages therefore costs n full scans.
     */
    private FeedMessage findMessageInTheList(FeedMessage feedMessage) {
        ArrayList<FeedMessage> oldFeedMessageList = DBIFAccess.getInstance(context).getFeed().getMessages();
        for (FeedMessage oldFeedMessage : oldFeedMessageList) {
            if (feedMessage.getGuid().equalsIgnoreCase(oldFeedMessage.getGuid())) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "FEED MESSAGE FOUND:" + feedMessage);
                return oldFeedMessage;
            }
        }
        Log.d("wiadomoscizpabianic", CLASS_NAME + "FEED MESSAGE NOT FOUND:" + feedMessage);
        return null;
    }

    /**
     * The cutoff is now minus preserveTime days, at the current time of day. Example: with
     * preserveTime 7 and a run at noon on the 10th, the cutoff is noon on the 3rd, so a message
     * from the 3rd at 11:00 is deleted and one from 13:00 is kept. Only database rows are removed;
     * the cached list changes when refreshFeed runs.
     */
    private void deleteOldestMessagesFromDB(int preserveTime) {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -preserveTime);
        Date deleteMessagesBefore = calendar.getTime();
        Log.d("wiadomoscizpabianic", CLASS_NAME + "deleteOldestMessagesFromDB DELETE ALL BEFORE: " + deleteMessagesBefore);
        ArrayList<FeedMessage> messages = DBIFAccess.getInstance(context).getFeed().getMessages();
        for (FeedMessage message : messages) {
            // compareTo > 0 means the cutoff is later than the publication date, so a message
            // published exactly at the cutoff is kept.
            if (deleteMessagesBefore.compareTo(message.getPubDateAsDate()) > 0) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "DELETING BECAUSE DATE: " + message.getPubDate());
                DBIFAccess.getInstance(context).getDBHandler().deleteFeedMessageByID(message.getGuid());
            }
        }
    }

    /**
     * Returns one combined RSSFeedback for all feeds and has side effects beyond the database
     * merge: it prunes messages, reloads the cached feed and can start the image task.
     */
    public RSSFeedback refreshNewsList() {
        int feedID=0;
        int allNumberOfLatestNewsFound=0;
        ArrayList<RSSFeedback> allFeedsRSSFeedback=new ArrayList<>();
        // Each feed id is handled inside its own try, so a failure in one feed adds an error
        // result and the loop goes on with the next.
        for (int i=0; i<BuildConfig.FEEDS_TO_SHOW.length; i++) {
            Feed newFeedFromRSS;
            RSSFeedback rssFeedback;
            int numberOfLatestNewsFound=0;
            String messageFromRSSCall=null;
            int affectedRows;
            long isRecordInsertedToDB;

            feedID = BuildConfig.FEEDS_TO_SHOW[i];
            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList feedID " + feedID);
            try {
                String FEED_SYNC_ENABLED_KEY = FeedDefinitions.getPREFERENCE_KEY(feedID);
                // A disabled feed adds no RSSFeedback at all, which the empty-list check after the
                // loop relies on.
                if (PreferencesInterface.isFeedSyncEnabled(context, FEED_SYNC_ENABLED_KEY)) {

                    Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList SYNC ENABLED feedID " + feedID);

                    // If parsing throws, the successful-connection time below is not stored and
                    // control goes to the matching catch.
                    newFeedFromRSS = ParseXMLDOM.readRSSFeed(context, feedID);
                    PreferencesInterface.setLastSuccessfulConnection(context);

                    Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList from RSS : " + feedID + " "+
                            newFeedFromRSS.getFeedInfo(feedID).toString());
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList from DB  : " + feedID + " " +
                            DBIFAccess.getInstance(context).getFeed().getFeedInfo(feedID).toString());

                    FeedInfo newFeedInfoFromRSS = newFeedFromRSS.getFeedInfo(feedID);
                    FeedInfo oldFeedInfoFromDB = DBIFAccess.getInstance(context).getFeed().getFeedInfo(feedID);
                    // Messages are processed only when the channel build date differs from the
                    // stored one. With an equal date, the feed reports zero new messages and
                    // nothing is written.
                    if (!newFeedInfoFromRSS.getLastBuildDate().equals(oldFeedInfoFromDB.getLastBuildDate())) {
                        Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList - UPDATES FOUND ON THE CHANNEL | in DB: " +
                                oldFeedInfoFromDB.getLastBuildDate() + " | in RSS: " + newFeedInfoFromRSS.getLastBuildDate());
                        ArrayList<FeedMessage> messages = newFeedFromRSS.getMessages();
                        for (FeedMessage feedMessage : messages) {
                            // check if in cached list
                            FeedMessage oldMessage = findMessageInTheList(feedMessage);
                            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList oldMessage " + oldMessage);

                            // A guid with no stored copy counts as a new message; a matched one is
                            // counted as an update and not as new.
                            if (oldMessage == null) {
                                numberOfLatestNewsFound++;
                            } else {
                                // copy the image link from old message to new message
                                String oldImageLink = oldMessage.getImageLink();
                                // The parsed message replaces the stored row, so these values are
                                // copied across; without this, every refresh would drop image
                                // links and read state.
                                feedMessage.setImageLink(oldImageLink);
                                Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList oldImageLink " + oldImageLink);
                                // copy the get read flag from old message to new message
                                String flagRead = oldMessage.getFlagRead();
                                feedMessage.setFlagRead(flagRead);
                                Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList oldFlagRead " + flagRead);
                                // copy the old content if any
                                if (feedMessage.hasNoContent()) {
                                    Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList WZP CONTENT - saving old content " +
                                            "for gid: " + feedMessage.getGuid());
                                    // Loads the content stored under this guid into the parsed
                                    // message, so a feed item without content does not wipe
                                    // content kept earlier.
                                    setContentFromDBToMessageFeedObject(feedMessage);
                                }
                                // delete old from DB
                                affectedRows = DBIFAccess.getInstance(context).getDBHandler().deleteFeedMessageByID(feedMessage.getGuid());
                                Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList affectedRows " + affectedRows);
                            }
                            // insert new into DB
                            isRecordInsertedToDB = DBIFAccess.getInstance(context).getDBHandler().insertFeedMessage(feedMessage);
                            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList insertResult " + isRecordInsertedToDB);
                        }
                        // The new build date is stored only after the messages are processed. If
                        // processing throws, the next run sees a new date and tries again.
                        DBIFAccess.getInstance(context).getDBHandler().updateFeedInfo(newFeedInfoFromRSS);
                    } else {
                        Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList THE SAME UPDATE DATE IN RSS FEED" + " feedID "+feedID);
                    }
                    Log.i("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList numberOfLatestNewsFound " + numberOfLatestNewsFound);
                    // A feed that parsed without error always yields a non-error result, even with
                    // a count of zero.
                    rssFeedback=new RSSFeedback(false, numberOfLatestNewsFound, messageFromRSSCall);
                    allFeedsRSSFeedback.add(rssFeedback);
                } else {
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList SYNC DISABLED feedID " + feedID);
                }

            } catch (ParseXMLDOM.ServerRSSConnectionException serverError) {
                // Each catch adds an error result with zero new messages and a localized text;
                // only parser configuration and SAX errors are also sent to Crashlytics.
                messageFromRSSCall = context.getString(R.string.error_server_connect);
                Log.e("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList " + messageFromRSSCall);
                rssFeedback = new RSSFeedback(true, 0, messageFromRSSCall);
                allFeedsRSSFeedback.add(rssFeedback);
            } catch (ParserConfigurationException parserError) {
                messageFromRSSCall = context.getString(R.string.error_rss_structure);
                Log.e("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList " + messageFromRSSCall);
                rssFeedback=new RSSFeedback(true, 0, messageFromRSSCall);
                allFeedsRSSFeedback.add(rssFeedback);
                FirebaseCrashlytics.getInstance().recordException(parserError);
            } catch (IOException parserIOException) {
                messageFromRSSCall = context.getString(R.string.error_input_source);
                Log.e("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList " + messageFromRSSCall);
                rssFeedback=new RSSFeedback(true, 0, messageFromRSSCall);
                allFeedsRSSFeedback.add(rssFeedback);
            } catch (SAXException saxException) {
                messageFromRSSCall = context.getString(R.string.error_sax);
                Log.e("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList " + messageFromRSSCall);
                rssFeedback=new RSSFeedback(true, 0, messageFromRSSCall);
                allFeedsRSSFeedback.add(rssFeedback);
                FirebaseCrashlytics.getInstance().recordException(saxException);
            } catch (Exception exception) {
                // The catch-all uses the exception's own message instead of a string resource.
                messageFromRSSCall = exception.getMessage();
                Log.e("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList " + messageFromRSSCall);
                rssFeedback=new RSSFeedback(true, 0, messageFromRSSCall);
                allFeedsRSSFeedback.add(rssFeedback);
            }
        }
        // isError starts true and turns false if any feed succeeded, so the combined result is an
        // error only when every synced feed failed. Texts of failed feeds are appended with no
        // separator. Example: feeds with 2 and 3 new messages and one failing feed give isError
        // false, count 5, and the failing feed's text.
        String messageToCall="";
        boolean isError=true;
        for (RSSFeedback rssFeedback : allFeedsRSSFeedback) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList rssFeedback.numberOfLatestNewsFound "+rssFeedback.numberOfLatestNewsFound);
            allNumberOfLatestNewsFound += rssFeedback.numberOfLatestNewsFound;
            if (!rssFeedback.isRSSError) {
                isError=false;
            } else {
                messageToCall=messageToCall+rssFeedback.messageFromRSSCall;
            }
        }
        // With no enabled feeds the list is empty, so isError stays true and the text becomes the
        // no-feed-enabled message.
        if (allFeedsRSSFeedback.size()==0) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList - all switched off");
            messageToCall = context.getString(R.string.error_no_feed_enabled);
        }
        RSSFeedback returnFeedback=new RSSFeedback(isError, allNumberOfLatestNewsFound, messageToCall);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList returnFeedback "+returnFeedback);
        // delete old messages from the DB
        int preserveTime = PreferencesInterface.getPreserveTime(context);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList after getPreserveTime");
        deleteOldestMessagesFromDB(preserveTime);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList after deleteOldestMessagesFromDB");
        // refresh the rss feed, so new, replaced and deleted messages all show
        DBIFAccess.getInstance(context).refreshFeed(context);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList after getFeed");
        // The preferences flag keeps a second image task from starting while one runs; it is set
        // before the task starts and cleared in onPostExecute.
        if (!PreferencesInterface.isImagesTaskInProgress(context)) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList PERFORM ManageImagesTask");
            PreferencesInterface.setImagesTaskInProgress(context, true);
            // The constructor calls execute itself, so the new object does not need to be kept.
            new ManageImagesTask(context);
        } else {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList DO NOT PERFORM ManageImagesTask");
        }
        Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshNewsList after ManageImagesTask");
        return returnFeedback;
    }

    /**
     * Matches guid exactly (unlike findMessageInTheList, which ignores case) and returns null if
     * no message matches. The database row and the cached object are marked read only when
     * isFromRead is true and the message is still unread, so reopening a read message writes
     * nothing.
     */
    public FeedMessage getFeedMessageAndMarkRead(String guid, boolean isFromRead) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getFeedMessageAndMarkRead ID: " + guid);
        ArrayList<FeedMessage> allMessages = DBIFAccess.getInstance(context).getFeed().getMessages();
        for (FeedMessage entry : allMessages) {
            if (guid.equals(entry.getGuid())) {
                Log.d("wiadomoscizpabianic", "getFeedMessageAndMarkRead markAsRead " + isFromRead + " " + entry);
                if ((!entry.hasBeenRead()) && isFromRead) {
                    DBIFAccess.getInstance(context).getDBHandler().updateFeedMessageFlagReadByID(guid);
                    entry.markAsRead();
                }
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the first cached message whose link equals the argument exactly, or null; link must
     * not be null.
     */
    public FeedMessage getFeedMessageByLink(String link) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getFeedMessageByLink: " + link);
        ArrayList<FeedMessage> allMessages = DBIFAccess.getInstance(context).getFeed().getMessages();
        for (FeedMessage entry : allMessages) {
            if (link.equals(entry.getLink())) {
                Log.d("wiadomoscizpabianic", entry.toString());
                return entry;
            }
        }
        return null;
    }

    /**
     * Counts every cached message, not the filtered list from getMessageListToDisplay.
     */
    public int getCount() {
        int count = DBIFAccess.getInstance(context).getFeed().getMessages().size();
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getCount: " + count);
        return count;
    }

    /**
     * The search text stored in preferences is passed unchanged to DBIFAccess, which does the
     * filtering.
     */
    public ArrayList<FeedMessage> getMessageListToDisplay() {
        String requestedFilter = PreferencesInterface.getSearchedFor(context);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getMessageListToDisplay requestedFilter: " + requestedFilter);
        return DBIFAccess.getInstance(context).getMessageListToDisplayWithFilter(requestedFilter);
    }

    /**
     * The preference decides whether to fetch; ONLY_ON_WIFI fetches only while a Wi-Fi network is
     * connected. Images are then preloaded only for messages inside the preserveTime window, the
     * same window deleteOldestImages uses to pick the files it keeps.
     */
    private void prefetchImages(int preserveTime) throws Utils.AppOutOfMemoryException {

        int prefetchImages = PreferencesInterface.getPrefetchImages(context);
        Log.d("wiadomoscizpabianic", CLASS_NAME + "prefetchImages: " + prefetchImages);

        switch (prefetchImages) {
            case NewsHandler.PREFETCH_IMAGES_NEVER:
                Log.d("wiadomoscizpabianic", CLASS_NAME + "prefetchImages never fetching");
                return;
            case NewsHandler.PREFETCH_IMAGES_ONLY_ON_WIFI:
                if (!SyncUtils.isWifiNetworkConnected(context)) {
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "prefetchImages no WIFI doing nothing");
                    return;
                } else {
                    Log.d("wiadomoscizpabianic", CLASS_NAME + "prefetchImages on WIFI fetching");
                }
                break;
            case NewsHandler.PREFETCH_IMAGES_ALWAYS:
                Log.d("wiadomoscizpabianic", CLASS_NAME + "prefetchImages always fetching");
                break;
            // An unknown preference value fetches nothing.
            default:
                return;
        }

        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -preserveTime);
        Date resultOf = calendar.getTime();

        ArrayList<FeedMessage> messages = DBIFAccess.getInstance(context).getFeed().getMessages();
        for (FeedMessage message : messages) {
            // <= 0 means the publication date is at or after the cutoff, the opposite test to the
            // one deleteOldestMessagesFromDB uses for deletion.
            if (resultOf.compareTo(message.getPubDateAsDate()) <= 0) {
                Log.d("wiadomoscizpabianic", CLASS_NAME + "prefetchImages PREFETCHING IMAGE FOR gid: "+message.getGuid());
                ImageLoader.preloadPhoto(context, message);
            } else {
                Log.v("wiadomoscizpabianic", CLASS_NAME + "prefetchImages NOT PREFETCHING IMAGE FOR gid: "+message.getGuid()+" because date: "+message.getPubDateAsDate());
            }
        }
    }

    /**
     * Builds the set of file names to keep from the image links of messages inside the window,
     * then deletes each cache file ending in jpg or png that is not in that set. Messages without
     * an image link keep nothing. Example: with 3 days, the file for a 2-day-old message's link is
     * kept, and the file for a 5-day-old message is deleted.
     */
    private void deleteOldestImages(int preserveTime) {

        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -preserveTime);
        Date resultOf = calendar.getTime();
        Log.d("wiadomoscizpabianic", CLASS_NAME + "deleteOldestImages DELETE ALL IMAGE FILES BEFORE: " + resultOf);

        // A set, so messages that share an image file add its name only once.
        Set<String> filenamesToBeSaved = new LinkedHashSet<>();
        ArrayList<FeedMessage> messages = DBIFAccess.getInstance(context).getFeed().getMessages();
        for (FeedMessage message : messages) {
            if (resultOf.compareTo(message.getPubDateAsDate()) <= 0) {
                Log.v("wiadomoscizpabianic", CLASS_NAME + "deleteOldestImages getPubDate(): " + message.getPubDate());
                String imageLink = message.getImageLink();
                if (imageLink != null) {
                    filenamesToBeSaved.add(TexUtils.getFilename(imageLink));
                }
            }
        }

        File[] files = FileCache.listFiles(context);

        // When listFiles returns null, nothing is deleted.
        if (files != null) {
            for (File file : files) {
                String fullFilename = file.getName();
                // only jpg and png files are treated as cached images
                if (fullFilename.endsWith("jpg") || fullFilename.endsWith("png")) {
                    if (filenamesToBeSaved.contains(fullFilename)) {
                        Log.v("wiadomoscizpabianic", CLASS_NAME + "deleteOldestImages THIS WE SAVE: " + fullFilename);
                    } else {
                        Log.v("wiadomoscizpabianic", CLASS_NAME + "deleteOldestImages THIS FILE TO BE DELETED " + fullFilename);
                        FileCache.deleteFileByFilename(context, fullFilename);
                    }
                } else {
                    // Files not ending in jpg or png are left in the cache untouched.
                    Log.v("wiadomoscizpabianic", CLASS_NAME + "deleteOldestImages some other file " + fullFilename);
                }
            }
        }
    }

    /**
     * Keeps the object and the database row, found by guid, in step; the cached feed list is not
     * reloaded here.
     */
    public void updateFeedMessageContent(FeedMessage feedMessage, String content) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "updateFeedMessageContent");
        feedMessage.setContent(content);
        DBIFAccess.getInstance(context).getDBHandler().updateFeedMessageContent(feedMessage.getGuid(), content);
    }

    public void updateFeedMessageImageLink(FeedMessage feedMessage, String imageLink) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "updateFeedMessageImageLink");
        feedMessage.setImageLink(imageLink);
        DBIFAccess.getInstance(context).getDBHandler().updateFeedMessageImageLinkByID(feedMessage.getGuid(), imageLink);
    }

    /**
     * Overwrites the message's content with whatever the database holds for its guid.
     */
    public void setContentFromDBToMessageFeedObject(FeedMessage message) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "setContentFromDBToMessageFeedObject");
        message.setContent(DBIFAccess.getInstance(context).getDBHandler().getMessageFeedContent(message.getGuid()));
    }

    public void forceRefreshFeed() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "forceRefreshFeed");
        DBIFAccess.getInstance(context).refreshFeed(context);
    }

    public Feed getFeed() {
        return DBIFAccess.getInstance(context).getFeed();
    }

    /**
     * Order: delete all stored messages, write each FeedInfo through updateFeedInfo (feed info
     * rows are not deleted first), insert all messages, then reload the cache. The database calls
     * use the context passed in, while forceRefreshFeed uses this object's own context.
     */
    public void deleteAllAndReinsertAll(Context context, ArrayList<FeedInfo> feedInfoList, ArrayList<FeedMessage> messages) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "deleteAllAndReinsertAll");
        DBIFAccess.getInstance(context).getDBHandler().deleteAllFeedMessages();

        for (FeedInfo feedInfo : feedInfoList) {
            Log.v("wiadomoscizpabianic", CLASS_NAME + "restoreFromJSONFile insert "+feedInfo);
            DBIFAccess.getInstance(context).getDBHandler().updateFeedInfo(feedInfo);
        }
        for (FeedMessage feedMessage : messages) {
            Log.v("wiadomoscizpabianic", CLASS_NAME + "restoreFromJSONFile insert "+feedMessage);
            DBIFAccess.getInstance(context).getDBHandler().insertFeedMessage(feedMessage);
        }
        // reload the feed from the DB
        forceRefreshFeed();
    }

    /**
     * Static, so it holds only the context it is given and no NewsHandler; it creates its own
     * NewsHandler in the background.
     */
    private static class ManageImagesTask extends MyAsyncTask {

        boolean result=false;
        private final Context context;

        ManageImagesTask(Context context) {
            this.context = context;
            execute();
        }

        /**
         * Unused files are deleted first, then missing ones are fetched. Both steps use the image
         * preserve time, which is separate from the message preserve time used in refreshNewsList.
         */
        @Override
        protected void doInBackground() {

            // delete old images
            int preserveTime = PreferencesInterface.getPreserveImagesTime(context);
            NewsHandler newsHandler = new NewsHandler(context);
            newsHandler.deleteOldestImages(preserveTime);
            Log.d("wiadomoscizpabianic", CLASS_NAME + "ManageImagesTask.doInBackground after deleteOldestImages");
            // prefetch the images
            Log.d("wiadomoscizpabianic", CLASS_NAME + "ManageImagesTask.doInBackground after extractImageLinks");
            try {
                newsHandler.prefetchImages(preserveTime);
            } catch (Utils.AppOutOfMemoryException appOutOfMemoryException) {
                result=false;
                Log.e("wiadomoscizpabianic", CLASS_NAME + "ManageImagesTask.doInBackground AppOutOfMemoryException "+appOutOfMemoryException.getMessage());
            }
            Log.d("wiadomoscizpabianic", CLASS_NAME + "ManageImagesTask.doInBackground after extractImageLinks");
            result=true;
        }

        @Override
        protected void onProgressUpdate(int progress) {

        }

        @Override
        protected void onPostExecute() {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "ManageImagesTask.onPostExecute " + result);
            // Clears the flag set in refreshNewsList, so the next refresh can start a new task.
            PreferencesInterface.setImagesTaskInProgress(context, false);
        }

    }

}
