package co.prilevia.secco.news.datamodel;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Process-wide cache over DBHandler: holds the last feed read from the db plus the last filtered
 * list, so repeated calls with an unchanged filter skip refiltering.
 */
class DBIFAccess {
    private static final String CLASS_NAME = "DBIFAccess ";
    private static DBIFAccess instance;

    // access the Model db directly:
    private final DBHandler dbHandler;

    private Feed currentDBFeed = new Feed();
    private ArrayList<FeedMessage> messageListToDisplay = null;
    private String lastAppliedFilter = "";

    private DBIFAccess (Context context) {
        dbHandler = new DBHandler(context);
        // getFeed from db - to keep the data
        try {
            // If loading runs out of memory, currentDBFeed stays the empty Feed set at its
            // declaration, so callers get an empty list rather than null.
            currentDBFeed = dbHandler.getFeed(context);
        } catch (OutOfMemoryError OOM) {
           Log.e("wiadomoscizpabianic", CLASS_NAME + "constructor OutOfMemoryError");
        }
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances; the Context of the
     * first call is the only one the constructor ever uses.
     */
    static synchronized DBIFAccess getInstance(Context context) {
        if (instance == null) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "getInstance - creating new instance");
            instance = new DBIFAccess(context);
        }
        return instance;
    }

// GETTERS:
    Feed getFeed() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getFeed" );
        return currentDBFeed;
    }
    DBHandler getDBHandler() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getDBHandler" );
        return dbHandler;
    }

    void refreshFeed(Context context) {
        try {
            // On OutOfMemoryError the old feed and the old filter cache are both kept, so the
            // displayed list stays consistent with the feed it came from.
            currentDBFeed = dbHandler.getFeed(context);
            // just invalidate the filter to let getMessageListToDisplayWithFilter redo the list:
            lastAppliedFilter = "";
            Log.d("wiadomoscizpabianic", CLASS_NAME + "refreshFeed force getMessageListToDisplayWithFilter to do FILTERING");
        } catch (OutOfMemoryError OOM) {
            Log.e("wiadomoscizpabianic", "DBIFAccess.refreshFeed OutOfMemoryError");
        }
    }

    /*
    The list to display has to be a list of the messages to be displayed.
    If no filter, then all messages should be filtered in
    If filter is provided then new filtered list should be recreated basing on Model
    If old filter is the same, then no need to filter again, just reuse the one from the list
     */
    ArrayList<FeedMessage> getMessageListToDisplayWithFilter(String requestedFilter) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getMessageListToDisplayWithFilter requestedFilter: " + requestedFilter
                + " lastAppliedFilter " + lastAppliedFilter);

        // An empty filter means no filtering; a null filter fails here on the "equals" path only
        // later, at lastAppliedFilter.equals, when a non-empty filter follows.
        if (!"".equals(requestedFilter)) {
            // filtering strings are provided...
            if (!lastAppliedFilter.equals(requestedFilter)) {
                // new filtering strings
                Log.d("wiadomoscizpabianic", CLASS_NAME + "getMessageListToDisplayWithFilter FILTERING");
                // A fresh list each time, so a list returned earlier to a caller is not changed by
                // this refilter.
                messageListToDisplay = new ArrayList<>();
                for (FeedMessage msg : getFeed().getMessages()) {
                    // Case-insensitive substring match on title, then description, then guid; the
                    // else-if chain adds each message at most once even if several fields match.
                    if (msg.getTitle().toLowerCase().contains(requestedFilter.toLowerCase()))
                        messageListToDisplay.add(msg);
                    else if (msg.getDescription().toLowerCase().contains(requestedFilter.toLowerCase()))
                        messageListToDisplay.add(msg);
                    else if (msg.getGuid().toLowerCase().contains(requestedFilter.toLowerCase()))
                        messageListToDisplay.add(msg);
                }
                Log.d("wiadomoscizpabianic", CLASS_NAME + "getMessageListToDisplay messageListToDisplay FILTERED");
            } else {
                // filter the same as it was before - so no need to redo filtering - keep old filtered messageListToDisplay
                Log.d("wiadomoscizpabianic", CLASS_NAME + "getMessageListToDisplay messageListToDisplay NOT FILTERED");
            }
        } else {
            // NO filtering strings provided - no filtering - just use the whole list of messages from datamodel
            Log.d("wiadomoscizpabianic", CLASS_NAME + "getMessageListToDisplay messageListToDisplay NOT FILTERED");
            // This is the feed's own list, not a copy: changes made by the caller show up in the
            // feed itself.
            messageListToDisplay = getFeed().getMessages();
        }
        // remember latest applied filter:
        lastAppliedFilter = requestedFilter;
        Log.d("wiadomoscizpabianic", CLASS_NAME + "getMessageListToDisplay messageListToDisplay size: "
                + messageListToDisplay.size() + " lastAppliedFilter " + lastAppliedFilter);
        return messageListToDisplay;
    }

}
