/*
 * Downloads the RSS text for a feed id through Utils.httpConnect and parses it into a DOM. It
 * builds a Feed holding one FeedInfo from the first channel and one FeedMessage per item found
 * below it. Download failures become ServerRSSConnectionException, while malformed XML or a feed
 * without a channel surfaces as SAXException, so callers can tell a server problem from a content
 * problem. Every field is read through text, which looks only at direct children and gives "" for
 * a missing element instead of null.
 */
package co.prilevia.secco.news.rsssync;

import android.content.Context;
import android.util.Log;

import co.prilevia.secco.news.constant.FeedDefinitions;
import co.prilevia.secco.news.datamodel.Feed;
import co.prilevia.secco.news.datamodel.FeedInfo;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.utils.Utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads one RSS 2.0 feed with DOM into a Feed holding its channel info and one message per item.
 */
public class ParseXMLDOM {

    private static final String CLASS_NAME = "ParseXMLDOM ";

    /**
     * The server could not be read.
     */
    public static class ServerRSSConnectionException extends Exception {
        ServerRSSConnectionException(String message) {
            super(message);
        }
    }

    public static Feed readRSSFeed(Context context, int feedID) throws ServerRSSConnectionException,
            ParserConfigurationException, IOException, SAXException {
        String rss;
        try {
            rss = Utils.httpConnect(context, FeedDefinitions.getFEED_URL(feedID));
        } catch (IOException | Utils.Response404Exception | Utils.AppOutOfMemoryException e) {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "readRSSFeed " + e.getMessage());
            throw new ServerRSSConnectionException(e.getMessage());
        }
        // The factory keeps its default of not being namespace aware, so node names keep their
        // prefixes and text can match "dc:creator" and "content:encoded" literally.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(rss)));
        // Only the first channel is read; item(0) gives null when the document has none.
        Element channel = (Element) document.getElementsByTagName("channel").item(0);
        if (channel == null) {
            throw new SAXException("no channel in the feed");
        }
        Feed feed = new Feed();
        feed.getFeedInfos().add(new FeedInfo(text(channel, "title"), text(channel, "link"),
                text(channel, "description"), text(channel, "language"), text(channel, "copyright"),
                text(channel, "lastBuildDate"), feedID));

        // getElementsByTagName searches all descendants of the channel, in document order.
        NodeList items = channel.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            FeedMessage message = new FeedMessage();
            message.setTitle(text(item, "title"));
            message.setLink(text(item, "link"));
            message.setGuid(text(item, "guid"));
            // This is a per-feed setting; when it is off, the description is stored as "" whatever
            // the item holds.
            message.setDescription(FeedDefinitions.getRSS_GET_FEED_DESCRIPTION(feedID) ? text(item, "description") : "");
            message.setCreator(text(item, "dc:creator"));
            // the date format is looked up by the feed id
            message.setFeedDefinitionId(feedID);
            message.setPubDate(text(item, "pubDate"));
            message.setContent(text(item, "content:encoded"));
            // unread; a backup needs the flag of every message
            message.setFlagRead("N");
            feed.getMessages().add(message);
        }
        Log.d("wiadomoscizpabianic", CLASS_NAME + "readRSSFeed items " + items.getLength());
        return feed;
    }

    /**
     * The trimmed text of the first child element with this name, or "" when there is none.
     */
    private static String text(Element parent, String tagName) {
        // Walks only the direct children, in order, so the first match wins; the channel title is
        // therefore never taken from an item's title, since that title sits one level deeper.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
                // getTextContent joins all text below the element, including CDATA sections,
                // before trimming.
                return node.getTextContent().trim();
            }
        }
        return "";
    }
}
