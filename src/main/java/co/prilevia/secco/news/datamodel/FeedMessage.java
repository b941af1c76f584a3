/*
 * Models one feed article: its raw title, description, link, guid, creator, publication date, read
 * flag, image link and full HTML content, tied to a feed definition id that picks per-feed rules
 * from FeedDefinitions. Messages are rebuilt from JSON by the constructor and saved by
 * getJSONObject, which leaves content empty; compareTo orders them newest first by the parsed
 * date. getDescriptionOnline and getContentOnline run the raw HTML through fixed chains of
 * TexUtils and ImageExchangeSrcset steps for display, leaving the stored fields unchanged. Date
 * parsing and link building read the feed definition id, so it should be set before setPubDate.
 */
package co.prilevia.secco.news.datamodel;

import android.util.Log;

import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.images.ImageLoader;
import co.prilevia.secco.news.utils.ImageExchangeSrcset;
import co.prilevia.secco.news.utils.TexUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedMessage implements Comparable<FeedMessage> {
	private String title;
	private String description;
	private String link;
	private String guid;
	private String pubDate;
    /**
     * Parsed form of pubDate used only for sorting; it stays null until a successful setPubDate,
     * and compareTo throws NullPointerException if either message has none.
     */
    private Date pubDateAsDate;

    // transform loaded datetime to do this format:
    private static final String DATE_TIME_FORMAT_OUTPUT = "dd/MM/yyyy HH:mm";

	private String creator;
	/**
	 * Read state: exactly FLAG_READ means read, any other value including null means unread.
	 */
	private String flagRead;
	// local read status:
	static final String FLAG_READ = "Y";

    /**
     * Starts as an empty string, so hasNoContent and toString can take its length even when the
     * JSON had no _content key.
     */
    private String content = ""; // full content of the message
	private String imageLink;

    /**
     * Defaults to 0 until set; passed to FeedDefinitions for the date format, portal URL and
     * per-feed content rules.
     */
    private int feedDefinitionId;

	// globals
    private static final int IMAGE_WIDTH_SRCSET_PICKER_SRC_MULTIPLIER = 1;
    /**
     * Target widths for the srcset picker in getContentOnline: for a 400 pixel screen, the src
     * target is 400 and the href target is 1200.
     */
    private static final int IMAGE_WIDTH_SRCSET_PICKER_HREF_MULTIPLIER = 3;
    /**
     * Content of at most this many characters counts as missing: an empty string or the
     * 7-character "<p></p>" both make hasNoContent true.
     */
    private static final int NO_CONTENT_LENGTH = 10;
	
	// constructors:
	public FeedMessage() {}

    /**
     * The _guid, _title, _description, _link, _creator, _pubdate, _flagread and _feedid keys are
     * required and throw JSONException when absent, while _imagelink and _content are optional and
     * only logged, leaving imageLink null and content empty. setPubDate runs before
     * setFeedDefinitionId here, so the date is parsed with the format FeedDefinitions returns for
     * id 0.
     */
    public FeedMessage(JSONObject jsonmessage) throws JSONException {
        setGuid(jsonmessage.getString("_guid"));
        setTitle(jsonmessage.getString("_title"));
        setDescription(jsonmessage.getString("_description"));
        setLink(jsonmessage.getString("_link"));
        setCreator(jsonmessage.getString("_creator"));
        setPubDate(jsonmessage.getString("_pubdate"));
        setFlagRead(jsonmessage.getString("_flagread"));
        try {
            setImageLink(jsonmessage.getString("_imagelink"));
        } catch (JSONException JSONE) {
            Log.w("wiadomoscizpabianic", "FeedMessage.restoreFromJSONFile no imagelink for " + getGuid());
        }
        setFeedDefinitionId(jsonmessage.getInt("_feedid"));
        try {
            setContent(jsonmessage.getString("_content"));
        } catch (JSONException JSONE) {
            Log.w("wiadomoscizpabianic", "FeedMessage.restoreFromJSONFile no content for " + getGuid());
        }
    }

    /*
     * compareTo() invoked by sort - to compare publication dates
     * IMPORTANT: made it *(-1) to REVERSE the order so sort gives from newest to oldest
     * IMPORTANT: don't add other rules - sorting from newest to oldest is the only way we need here
     */
    @Override
    public int compareTo(FeedMessage compareFeedMessage) {
        // Date.compareTo returns -1, 0 or 1, so negating it cannot overflow; a message dated later
        // than the argument gets -1 and sorts first.
        return getPubDateAsDate().compareTo(compareFeedMessage.getPubDateAsDate()) * (-1);
    }
	
	public String getTitle() { return title; }
	public void setTitle(String title) {
		this.title = title;
	}

    /**
     * Each TexUtils step takes the previous step's output, starting from the stored description,
     * which is left untouched; the final step depends on the feed definition id.
     */
    public String getDescriptionOnline() {

        String onlineDescription = this.description;
        Log.v("wiadomoscizpabianic", "FeedMessage - onlineDescription ORIGINAL : " + onlineDescription);

        onlineDescription = TexUtils.removeAllBR(onlineDescription);
        onlineDescription = TexUtils.removeAllSpecialChars(onlineDescription);
        onlineDescription = TexUtils.getParagraphContentFromDescription(onlineDescription);
        onlineDescription = TexUtils.removePhotoFromDescription(onlineDescription);
        onlineDescription = TexUtils.removeLinkFromDescription(onlineDescription);
        onlineDescription = TexUtils.replaceDotsWithReadMore(onlineDescription, this.feedDefinitionId);

        Log.v("wiadomoscizpabianic", "FeedMessage - onlineDescription: " + onlineDescription);
        return onlineDescription;
    }
    /**
     * Raw, unprocessed description, used for serialization and by the text filter in DBIFAccess.
     */
    String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getGuid() { return guid; }
	public void setGuid(String guid) {
		this.guid = guid;
	}

	String getPubDate() { return pubDate; }
    /**
     * The raw string is always kept; the Date is parsed with the feed's server format in Locale.US
     * so English day and month names match. On ParseException pubDateAsDate keeps its previous
     * value, which is null on the first call.
     */
    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(FeedDefinitions.getRSS_SERVER_DATE_TIME_FORMAT(feedDefinitionId), Locale.US);
            pubDateAsDate = sdf.parse(pubDate);
        } catch (ParseException dtpex) {
            Log.e("wiadomoscizpabianic", "FeedMessage - cannot parse the date: " + this.pubDate);
        }
    }

    public Date getPubDateAsDate() { return pubDateAsDate; }
    /**
     * Re-parses the raw pubDate on each call instead of using pubDateAsDate, then formats it as
     * dd/MM/yyyy HH:mm in the device's default time zone; an unparseable date yields an empty
     * string.
     */
    public String getPubDateOutput() {
        String pubDateForOutput = "";
        SimpleDateFormat sdf, sdfFormatter;
        try {
            sdf = new SimpleDateFormat(FeedDefinitions.getRSS_SERVER_DATE_TIME_FORMAT(feedDefinitionId), Locale.US);
            Date pubDateForConversion = sdf.parse(pubDate);
            if (pubDateForConversion != null) {
                sdfFormatter = new SimpleDateFormat(DATE_TIME_FORMAT_OUTPUT, Locale.US);
                pubDateForOutput = sdfFormatter.format(pubDateForConversion);
            }
        } catch (ParseException ex) {
            Log.e("wiadomoscizpabianic", "FeedMessage - cannot parse the date: " + this.pubDate);
            pubDateForOutput = "";
        }
        return pubDateForOutput;
    }

    public String getContent() { return this.content; }
    public void setContent(String content) {
        this.content = content;
    }

    public boolean hasNoContent() {
        Log.d("wiadomoscizpabianic", "FeedMessage content.length() " + this.content.length());
        return this.content.length() <= NO_CONTENT_LENGTH;
    }

    /**
     * Steps run in a fixed order on a local copy of content, each taking the previous result: the
     * removal steps come first, then the width-capping steps use screenWidth, and the script,
     * in-content ad and SVG steps come last. Two steps run only when their per-feed flag in
     * FeedDefinitions is set, while removeBlockquoteEverywhere runs for every feed.
     */
    public String getContentOnline(int screenWidth) {
        String onlineContent = this.content;
        // we have to fix this content to prepare it for displaying on-line:
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline ORIGINAL " + onlineContent);

        onlineContent = TexUtils.removeFigure(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_FIGURE " + onlineContent);

        onlineContent = TexUtils.removeAllSpecialChars(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline after removeAllSpecialChars " + onlineContent);

        if (FeedDefinitions.getREMOVE_BACKQUOTE_FROM_CONTENT(this.feedDefinitionId)) {
            onlineContent = TexUtils.removeBlockquote(onlineContent);
            Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_BACKQUOTE_FROM_CONTENT " + onlineContent);
        }
        onlineContent = TexUtils.removeBlockquoteEverywhere(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_BACKQUOTE_EVERYWHERE_FROM_CONTENT " + onlineContent);

        onlineContent = TexUtils.removeStartPhotoFromContent(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_PHOTO_FROM_CONTENT " + onlineContent);
        onlineContent = TexUtils.removeNewStartPhotoFromContent(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_PHOTO_FROM_CONTENT " + onlineContent);

        onlineContent = TexUtils.removeOgloszenia(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_OGLOSZENIA_FROM_CONTENT " + onlineContent);

        onlineContent = TexUtils.removeSelfAd(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_SELF_AD_FROM_CONTENT " + onlineContent);

        onlineContent = TexUtils.blockGalleryDivVisibility(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline BLOCK_GALLERY_DIV_VISIBILITY_CONTENT " + onlineContent);

        onlineContent = TexUtils.removeFooterFromDescription(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_POST_FOOTER_FROM_CONTENT " + onlineContent);

        onlineContent = TexUtils.setAllImgMaxWidth(onlineContent, screenWidth);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline setAllImgMaxWidth " + onlineContent);

        // Img widths are capped before the srcset exchange that follows, which picks image sizes
        // from the same screenWidth.
        onlineContent = TexUtils.setAllImgDivMaxWidth(onlineContent, screenWidth);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline setAllImgDivMaxWidth " + onlineContent);

        // do some code here, to pick up the image from srcset and put to src  (picking-up the image orientation as well):
        onlineContent = ImageExchangeSrcset.exchangeAllImagesFromSrcset(onlineContent,
                screenWidth*IMAGE_WIDTH_SRCSET_PICKER_SRC_MULTIPLIER, screenWidth*IMAGE_WIDTH_SRCSET_PICKER_HREF_MULTIPLIER);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline exchangeAllImagesFromSrcset " + onlineContent);

        onlineContent = TexUtils.setAllVideoMaxWidth(onlineContent, screenWidth);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline setAllVideoMaxWidth " + onlineContent);

        onlineContent = TexUtils.addLineBreaksToPreTag(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline addLineBreaksToPreTag " + onlineContent);

        // Runs only for feeds whose definition sets ADD_LINK_TO_PLAIN_IMAGES, after the srcset
        // exchange has already run.
        if (FeedDefinitions.getADD_LINK_TO_PLAIN_IMAGES(this.feedDefinitionId)) {
            onlineContent = TexUtils.addLinkToPlainImages(onlineContent);
            Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline addLintToPlainImages " + onlineContent);
        }

        onlineContent = TexUtils.fixScrTagIfNoHttps(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline fixScrTagIfNoHttps " + onlineContent);

        onlineContent = TexUtils.setAllIframeMaxWidth(onlineContent, screenWidth);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline setAllIframeMaxWidth " + onlineContent);

        onlineContent = TexUtils.setAllFigureMaxWidth(onlineContent, screenWidth);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline setAllFigureMaxWidth " + onlineContent);
        onlineContent = TexUtils.removeScriptFromContent(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_SCRIPT_FROM_CONTENT " + onlineContent);
        onlineContent = TexUtils.removeInContentAds(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_IN_CONTENT_ADS_CONTENT " + onlineContent);
        onlineContent = TexUtils.replaceSVGwithScrLazy(onlineContent);
        Log.v("wiadomoscizpabianic", "FeedMessage getContentOnline REMOVE_SVG " + onlineContent);

        Log.d("wiadomoscizpabianic", "FeedMessage getContentOnline original length " + this.content.length()
                + " onlineContent length: " + onlineContent.length());
        return onlineContent;
    }

    public String getCreator() {
        return creator;
    }
    public void setCreator(String creator) { this.creator = creator; }

	String getFlagRead() {
		return flagRead;
	}
	public void setFlagRead(String flagRead) {
		this.flagRead = flagRead;
	}
    /**
     * Compares from the constant side, so a null flag returns false instead of throwing.
     */
    public boolean hasBeenRead() {
        return FLAG_READ.equals(this.flagRead);
    }
    /**
     * Changes only this object; the read state is saved when the message is next written through
     * getJSONObject under _flagread.
     */
    void markAsRead() {
        this.flagRead = FLAG_READ;
    }
	
	public String getImageLink () {
        // sometimes for some websites images are published without https://...
        // in such case (safe) we rebuild the ImageLink
        // in order it to display properly
        if (this.imageLink != null && !this.imageLink.startsWith("http") && !this.imageLink.equals(ImageLoader.NO_ARTICLE_IMAGE)) {
            Log.d("wiadomoscizpabianic", "FeedMessage.getImageLink BUILT " + "https://" +FeedDefinitions.getPORTAL_URL(this.feedDefinitionId) + this.imageLink);
            return "https://" +FeedDefinitions.getPORTAL_URL(this.feedDefinitionId) + this.imageLink;
        } else {
            Log.d("wiadomoscizpabianic", "FeedMessage.getImageLink OLD " + this.imageLink);
            return this.imageLink;
        }
    }
	public void setImageLink (String imageLink) {
        this.imageLink = imageLink;
    }

    public int getFeedDefinitionId() { return feedDefinitionId; }
    public void setFeedDefinitionId( int feedDefinitionID ) { this.feedDefinitionId = feedDefinitionID; }

	@Override
	public String toString() {
		return "FeedMessage [title=" + title + ", description=" + description
				+ ", link=" + link + ", guid=" + guid + ", pubDate=" + pubDate
				+ ", creator=" + creator + ", flagRead=" + flagRead
				+ ", imageLink=" + imageLink
                + ", feedDefinitionId=" + feedDefinitionId
                + ", contentLENGTH=" + this.content.length() + "]";
	}

    /**
     * Uses the same keys the JSON constructor reads, but stores getImageLink, so a relative link
     * is saved already expanded, and always writes an empty _content, so a restored message
     * reports hasNoContent true. A null field is dropped by JSONObject.put, which the constructor
     * tolerates only for _imagelink.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonmessage = new JSONObject();
        jsonmessage.put("_guid", getGuid());
        jsonmessage.put("_title", getTitle());
        jsonmessage.put("_description", getDescription());
        jsonmessage.put("_link", getLink());
        jsonmessage.put("_creator", getCreator());
        jsonmessage.put("_pubdate", getPubDate());
        jsonmessage.put("_flagread", getFlagRead());
        jsonmessage.put("_imagelink", getImageLink());
        jsonmessage.put("_feedid", getFeedDefinitionId());
        jsonmessage.put("_content", "");
        // DO NOT PUT THE PROPER CONTENT - TOO MUCH TEXT DATA TO BE PUT INTO SHARED PREFFERENCES
        return jsonmessage;
    }
}
