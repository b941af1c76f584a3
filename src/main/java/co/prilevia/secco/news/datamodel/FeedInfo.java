package co.prilevia.secco.news.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedInfo {
	private String title;
	private String link;
	private String description;
	private String language;
	private String copyright;
	private String lastBuildDate;
	private int feedID;

    FeedInfo() {
        this.title = "";
        this.link = "";
        this.description = "";
        this.language = "";
        this.copyright = "";
        this.lastBuildDate = "";
        this.feedID = 0;
    }

    /**
     * The empty defaults are overwritten right away; if any of the seven keys is missing,
     * getString or getInt throws JSONException and no object is returned, so partial records are
     * rejected rather than filled with blanks.
     */
    public FeedInfo(JSONObject jsonfeedinfo) throws JSONException {
        this.title = "";
        this.link = "";
        this.description = "";
        this.language = "";
        this.copyright = "";
        this.lastBuildDate = "";
        this.feedID = 0;
        // and then set:
        this.title = jsonfeedinfo.getString("_title");
        this.link = jsonfeedinfo.getString("_link");
        this.description = jsonfeedinfo.getString("_description");
        this.language = jsonfeedinfo.getString("_language");
        this.copyright = jsonfeedinfo.getString("_copyright");
        this.lastBuildDate = jsonfeedinfo.getString("_lastbuilddate");
        this.feedID = jsonfeedinfo.getInt("_feedid");
    }


    public FeedInfo(String title, String link, String description, String language,
                    String copyright, String lastBuildDate, int feedID) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.language = language;
        this.copyright = copyright;
        this.lastBuildDate = lastBuildDate;
        this.feedID = feedID;
    }

	String getTitle() {
		return title;
	}

	String getLink() {
		return link;
	}

	String getDescription() {
		return description;
	}

	String getLanguage() {
		return language;
	}

	String getCopyright() {
		return copyright;
	}

	String getLastBuildDate() {
		return lastBuildDate;
	}

	int getFeedID() {
		return feedID;
	}


    @Override
    public String toString() {
        return "Feed [ copyright=" + copyright + ", description="
                + description + ", language=" + language + ", link=" + link + ", lastBuildDate=" + lastBuildDate
                + ", title=" + title + ", feedID=" + feedID + "]";
    }

    /**
     * Key names must stay identical to those read in FeedInfo(JSONObject); renaming one here
     * breaks restoring saved headers, since that constructor then throws on the missing key.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonfeedinfo = new JSONObject();
        jsonfeedinfo.put("_title", getTitle());
        jsonfeedinfo.put("_description", getDescription());
        jsonfeedinfo.put("_link", getLink());
        jsonfeedinfo.put("_language", getLanguage());
        jsonfeedinfo.put("_copyright", getCopyright());
        jsonfeedinfo.put("_lastbuilddate", getLastBuildDate());
        jsonfeedinfo.put("_feedid", getFeedID());
        return jsonfeedinfo;
    }
}
