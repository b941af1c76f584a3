/*
 * Holds a feed's messages and per-feed header records; both getters return the live lists, so
 * callers edit the feed in place.
 */
package co.prilevia.secco.news.datamodel;

import java.util.ArrayList;

public class Feed {

	private final ArrayList<FeedMessage> entries;
	private final ArrayList<FeedInfo> headers;

    public Feed() {
            entries = new ArrayList<>();
            headers = new ArrayList<>();
    }

    public ArrayList<FeedMessage> getMessages() {
		return entries;
	}

	public ArrayList<FeedInfo> getFeedInfos() {
        return headers;
    }

    FeedInfo getFeedInfo (int feedID) { // should return only one FeedInfo
        for (FeedInfo fi : headers)
            if (fi.getFeedID() == feedID)
                return fi;
        // No match yields a fresh empty FeedInfo with feedID 0, never null.
        return new FeedInfo();
    }

}
