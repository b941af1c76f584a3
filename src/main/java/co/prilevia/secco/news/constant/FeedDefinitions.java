/*
 * Maps a numeric feed ID to its FeedDefinition and exposes that definition's settings through
 * static getters, so callers pass only the ID. Four definitions are built once as static
 * instances, and their per-feed flags are set in the static initializer before any getter can run.
 * An ID outside those four yields a fresh definition with ID 0 and empty strings. The build-time
 * array BuildConfig.FEEDS_TO_SHOW decides which feeds getPortalUrls lists and which switches
 * report as shown. Portal logos are decoded from drawable resources on first request and then
 * cached in static fields for the life of the process.
 */
package co.prilevia.secco.news.constant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import co.prilevia.secco.news.BuildConfig;
import co.prilevia.secco.news.R;
import co.prilevia.secco.news.datamodel.FeedDefinition;

public final class FeedDefinitions {

    private final static String CLASS_NAME = "FeedDefinitions ";

    /**
     * These IDs link the switch cases below, the FeedDefinition constructors and the values
     * compared against BuildConfig.FEEDS_TO_SHOW, so renumbering one means changing all three.
     * DBHandler's upgrade also defaults old rows to feed ID 1, which is the first ID here.
     */
    private final static int WZP_FEED_DEF_ID = 1;
    private final static int DNH_FEED_DEF_ID = 11;
    private final static int ALS_FEED_DEF_ID = 12;
    private final static int HFP_FEED_DEF_ID = 13;

    /**
     * Shared single instances: the getters return these same objects for matching IDs, so any
     * change to their public fields is seen by every later caller.
     */
    private final static FeedDefinition wzpFeed = new FeedDefinition(WZP_FEED_DEF_ID, "https://epainfo.pl/feed/", "epainfo.pl", "preferences_wzp_feed");
    private final static FeedDefinition dnhFeed = new FeedDefinition(DNH_FEED_DEF_ID, "https://dailynewshungary.com/feed/", "dailynewshungary.com", "preferences_dnh_feed");
    private final static FeedDefinition alsFeed = new FeedDefinition(ALS_FEED_DEF_ID, "https://english.atlatszo.hu/feed/", "english.atlatszo.hu", "preferences_als_feed");
    private final static FeedDefinition hfpFeed = new FeedDefinition(HFP_FEED_DEF_ID, "https://hungarianfreepress.com/feed/", "hungarianfreepress.com", "preferences_hfp_feed");

    /**
     * Lazily decoded logos stay null until the matching getter first runs; once decoded, a bitmap
     * is kept for the rest of the process.
     */
    private static Bitmap wzpLogo = null;
    private static Bitmap dnhLogo = null;
    private static Bitmap alsLogo = null;
    private static Bitmap hfpLogo = null;


    static {
        // Per-feed switches are set once, when the class loads. A field not set here for a feed
        // keeps whatever value FeedDefinition's constructor leaves in it.
        wzpFeed.REMOVE_BACKQUOTE_FROM_CONTENT = true;
        wzpFeed.RSS_GET_FEED_DESCRIPTION = true;
        wzpFeed.SEARCH_FOR_COVER_VIDEO_LINK = true;
        wzpFeed.READ_MORE = "[Czytaj dalej]";

        alsFeed.NO_BRACKETS_JUST_3_DOTS = true;
        alsFeed.ADD_LINK_TO_PLAIN_IMAGES = true;

        hfpFeed.RSS_GET_FEED_DESCRIPTION = true;
    }

    /**
     * Resolves an ID to its shared definition. An unknown ID, such as 0 or 2, gets a new throwaway
     * definition with ID 0 and empty strings, so the getters below can dereference the result
     * without a null check.
     */
    private static FeedDefinition getFeedDefinitionByID(int feedID) {
        switch (feedID) {
            case WZP_FEED_DEF_ID:
                return wzpFeed;
            case DNH_FEED_DEF_ID:
                return dnhFeed;
            case ALS_FEED_DEF_ID:
                return alsFeed;
            case HFP_FEED_DEF_ID:
                return hfpFeed;
        }
        // empty
        return new FeedDefinition(0, "", "", "");
    }


    /**
     * Each getter below reads one field of the resolved definition; for an unknown ID the value
     * comes from the empty fallback definition.
     */
    public static String getPREFERENCE_KEY(int feedID) {
        return getFeedDefinitionByID(feedID).PREFERENCE_KEY;
    }

    public static String getREAD_MORE(int feedID) {
        return getFeedDefinitionByID(feedID).READ_MORE;
    }


    public static String getFEED_URL(int feedID) {
        return getFeedDefinitionByID(feedID).FEED_URL;
    }

    public static String getRSS_SERVER_DATE_TIME_FORMAT(int feedID) {
        // Every feed definition holds the same RSS date pattern, whatever its ID.
        return getFeedDefinitionByID(feedID).RSS_SERVER_DATE_TIME_FORMAT;
    }

    public static boolean getADD_LINK_TO_PLAIN_IMAGES(int feedID) {
        return getFeedDefinitionByID(feedID).ADD_LINK_TO_PLAIN_IMAGES;
    }

    /**
     * Unlike its neighbours, this one tests the item link rather than a feed ID. Any link
     * containing the text epainfo.pl returns true and any other link returns false; a null link
     * throws NullPointerException.
     */
    public static boolean getLINK_WITH_2_LEVELS_IS_A_PICTURE(String feedLink) {
        return feedLink.contains("epainfo.pl");
    }

    public static boolean getNO_BRACKETS_JUST_3_DOTS(int feedID) {
        return getFeedDefinitionByID(feedID).NO_BRACKETS_JUST_3_DOTS;
    }

    public static boolean getREMOVE_BACKQUOTE_FROM_CONTENT(int feedID) {
        return getFeedDefinitionByID(feedID).REMOVE_BACKQUOTE_FROM_CONTENT;
    }

    public static boolean getRSS_GET_FEED_DESCRIPTION(int feedID) {
        return getFeedDefinitionByID(feedID).RSS_GET_FEED_DESCRIPTION;
    }

    public static boolean getSEARCH_FOR_COVER_VIDEO_LINK(int feedID) {
        return getFeedDefinitionByID(feedID).SEARCH_FOR_COVER_VIDEO_LINK;
    }

    public static String getPORTAL_URL(int feedID) {
        return getFeedDefinitionByID(feedID).PORTAL_URL;
    }


    // general
    public static String getPortalUrls() {
        Log.d(Constants.TAG, "getPortalUrls");
        int[] feedsToShow = BuildConfig.FEEDS_TO_SHOW;
        // Builds a comma-separated list: with FEEDS_TO_SHOW of {1, 12} and portal URLs A and B,
        // the loop yields "A, B, " and the trim below cuts it to "A, B".
        String portalUrls = "";
        for (int feedDefinitionID : feedsToShow) {
            portalUrls += FeedDefinitions.getPORTAL_URL(feedDefinitionID) + ", ";
        }
        // The trailing ", " is removed only when the string is longer than that separator, so an
        // empty FEEDS_TO_SHOW returns the empty string.
        if (portalUrls.length() > 2) {
            portalUrls = portalUrls.substring(0, portalUrls.length() - 2);
        }
        Log.d(Constants.TAG, "getPortalUrls portals " + portalUrls);
        return portalUrls;
    }

 /*************************************************************************************************
  * bitmaps and view items
  ************************************************************************************************/


    private static Bitmap getWZPLogo(Context context) {
        // Decodes the resource only on the first call; later calls return the cached bitmap
        // whatever Context they pass. The "display cached" log line also prints right after a
        // fresh decode.
        if (wzpLogo == null) {
            Log.i(Constants.TAG, CLASS_NAME + "getWZPLogo CREATE NEW");
            wzpLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.webpage_logo_wzp);
        }
        Log.d(Constants.TAG, CLASS_NAME + "getWZPLogo display cached");
        return wzpLogo;
    }


    /**
     * Same lazy caching as getWZPLogo, applied to the DNH logo.
     */
    private static Bitmap getDNHLogo(Context context) {

        if (dnhLogo == null) {
            Log.i(Constants.TAG, CLASS_NAME + "getDNHLogo CREATE NEW");
            dnhLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.webpage_logo_dnh);
        }
        Log.d(Constants.TAG, CLASS_NAME + "getDNHLogo display cached");
        return dnhLogo;
    }


    /**
     * Same lazy caching as getWZPLogo, applied to the ALS logo.
     */
    private static Bitmap getALSLogo(Context context) {

        if (alsLogo == null) {
            Log.i(Constants.TAG, CLASS_NAME + "getALSLogo CREATE NEW");
            alsLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.webpage_logo_als);
        }
        Log.d(Constants.TAG, CLASS_NAME + "getALSLogo display cached");
        return alsLogo;
    }


    /**
     * Same lazy caching as getWZPLogo, applied to the HFP logo.
     */
    private static Bitmap getHFPLogo(Context context) {

        if (hfpLogo == null) {
            Log.i(Constants.TAG, CLASS_NAME + "getHFPLogo CREATE NEW");
            hfpLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.webpage_logo_hfp);
        }
        Log.d(Constants.TAG, CLASS_NAME + "getHFPLogo display cached");
        return hfpLogo;
    }


    public static void setPortalImage(ImageView imageView, int feedDefinitionID) {
        Log.d(Constants.TAG, CLASS_NAME + "setPortalImage " + feedDefinitionID);
        // There is no default branch, so an ID without a case leaves the ImageView showing
        // whatever it showed before. The Context used for decoding comes from the view itself.
        switch (feedDefinitionID) {
            case WZP_FEED_DEF_ID:
                imageView.setImageBitmap(getWZPLogo(imageView.getContext()));
                break;
            case DNH_FEED_DEF_ID:
                imageView.setImageBitmap(getDNHLogo(imageView.getContext()));
                break;
            case ALS_FEED_DEF_ID:
                imageView.setImageBitmap(getALSLogo(imageView.getContext()));
                break;
            case HFP_FEED_DEF_ID:
                imageView.setImageBitmap(getHFPLogo(imageView.getContext()));
                break;
        }
    }


    /**
     * A linear search of BuildConfig.FEEDS_TO_SHOW that returns on the first match. Duplicates in
     * the array make no difference, and an empty array yields false.
     */
    private static boolean isSwitchToShow(int feedDefinitionID) {
        Log.d(Constants.TAG, "isSwitchToShow switchID " + feedDefinitionID);
        int[] feedsToShow = BuildConfig.FEEDS_TO_SHOW;
        for (int i = 0; i <  feedsToShow.length ; i++) {
            if (feedsToShow[i] == feedDefinitionID) {
                Log.d(Constants.TAG, "isSwitchToShow true for switchID " + feedDefinitionID);
                return true;
            }
        }
        Log.d(Constants.TAG, "isSwitchToShow false for switchID " + feedDefinitionID);
        return false;
    }


    /**
     * These wrappers fix the ID, so callers can ask about each feed's switch without knowing the
     * numeric IDs.
     */
    public static boolean isWzpSwitchToShow() {
        return isSwitchToShow(WZP_FEED_DEF_ID);
    }

    public static boolean isDnhSwitchToShow() {
        return isSwitchToShow(DNH_FEED_DEF_ID);
    }

    public static boolean isAlsSwitchToShow() {
        return isSwitchToShow(ALS_FEED_DEF_ID);
    }

    public static boolean isHfpSwitchToShow() {
        return isSwitchToShow(HFP_FEED_DEF_ID);
    }

}
