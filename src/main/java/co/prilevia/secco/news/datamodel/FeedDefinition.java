package co.prilevia.secco.news.datamodel;

/*
This class is a local holder of the feed's Definition
independent of the saved feed messages (list of FeedMessage objects)
    */

public class FeedDefinition {
    /**
     * SimpleDateFormat pattern for RSS dates, e.g. "Mon, 02 Jan 2006 15:04:05 +0000".
     */
    public final String RSS_SERVER_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    /**
     * Stored but not read anywhere in this class.
     */
    private final int FEED_DEFINITION_ID;
    public final String FEED_URL;
    public final String PORTAL_URL;
    public final String PREFERENCE_KEY;

    /**
     * The non-final fields are per-feed options that can be changed after construction.
     */
    public String READ_MORE = " [Read more]";

    public boolean REMOVE_BACKQUOTE_FROM_CONTENT = false;
    public boolean RSS_GET_FEED_DESCRIPTION = false;
    public boolean SEARCH_FOR_COVER_VIDEO_LINK = false;
    public boolean NO_BRACKETS_JUST_3_DOTS = false;
    public boolean ADD_LINK_TO_PLAIN_IMAGES = false;

    public FeedDefinition(int ID, String fURL, String portalURL, String PrefKey) {
        FEED_DEFINITION_ID = ID;
        FEED_URL = fURL;
        PORTAL_URL = portalURL;
        PREFERENCE_KEY = PrefKey;
    }
}
