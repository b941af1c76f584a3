/*
 * Rewrites img tags that carry a srcset in an HTML string so each shows a single width-capped
 * candidate and, if it isn't already linked, links to a larger one. The public method runs two
 * regex passes over the page: first images wrapped in an anchor, which keep their existing link,
 * then every remaining img with a srcset, which gets a new anchor. Each matched tag goes through
 * exchangeImageFromScrset, which drops width, height and srcset and picks URLs with
 * getBestImageFromSrcset. The rewritten tag then replaces the original text in the page.
 */
package co.prilevia.secco.news.utils;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageExchangeSrcset {

    public static String exchangeAllImagesFromSrcset(String htmlPage, int maxWidthDisplayedImage, int maxWidthOpenableImage) {

        // Linked images must go first. Their rewritten tags lose srcset, so the second pattern no
        // longer matches them and they don't get a second, nested anchor.
        htmlPage = exchangeAllImagesFromSrcset(htmlPage, "<a[^>]+>\\s*(<img[^>]*srcset=[^>]+/*>)\\s*</a>",
                false, maxWidthDisplayedImage, maxWidthOpenableImage);

        htmlPage = exchangeAllImagesFromSrcset(htmlPage, "(<img[^>]+srcset=[^>]+/*>)",
                true, maxWidthDisplayedImage, maxWidthOpenableImage);

        Log.v("wiadomoscizpabianic", "ImageExchangeSrcset htmlPage: " + htmlPage);
        return htmlPage;
    }

    private static String exchangeAllImagesFromSrcset(String htmlPage, String regex, boolean addHrefIfInsideUnknown, int maxWidthDisplayedImage, int maxWidthOpenableImage) {
        Matcher m = Pattern.compile(regex).matcher(htmlPage);
        // The matcher walks the page as it was before this loop, while each rewrite goes into a
        // new string. String.replace swaps every identical copy of the tag at once.
        while (m.find()) {
            Log.v("wiadomoscizpabianic", "ImageExchangeSrcset IMAGE WITH SRCSET");
            String originalImageTag = m.group(1);
            if (originalImageTag != null) {
                Log.v("wiadomoscizpabianic", "ImageExchangeSrcset originalImageTag: " + originalImageTag);
                String newImageTag = exchangeImageFromScrset(originalImageTag, addHrefIfInsideUnknown, maxWidthDisplayedImage, maxWidthOpenableImage);
                htmlPage = htmlPage.replace(originalImageTag, newImageTag);
            }
        }
        Log.v("wiadomoscizpabianic", "ImageExchangeSrcset htmlPage: " + htmlPage);
        return htmlPage;
    }

    private static String exchangeImageFromScrset(String imageTag, boolean addHrefIfInsideUnknown, int maxWidthDisplayedImage, int maxWidthOpenableImage) {
        String originalImageTagHref = "";
        String bestImageFoundForHref = originalImageTagHref;
        String bestImageFoundForSrc = originalImageTagHref;
        // Width and height are stripped so the chosen candidate isn't drawn at the original
        // image's declared size.
        String newImageTag = imageTag.replaceAll("(width=\"\\d+\")", "");
        newImageTag = newImageTag.replaceAll("(height=\"\\d+\")", "");

        // Only URLs made of word characters, slash, colon, underscore, hyphen and dot match. A src
        // with a query string is not found, so the src later stays unchanged.
        Matcher m0 = Pattern.compile("src=\"([\\w\\d/:_\\-\\.]+)\"").matcher(imageTag);
        if (m0.find()) {
            originalImageTagHref = m0.group(1);
            Log.v("wiadomoscizpabianic", "ImageExchangeSrcset originalImageTagHref: " + originalImageTagHref);
        }
        if (originalImageTagHref != null) {
            Matcher m = Pattern.compile("srcset=\"([\\w\\d/:_\\-\\s\\.,]+)\"").matcher(imageTag);
            String scrsetInfo;
            if (m.find() && (scrsetInfo = m.group(1)) != null) {
                Log.v("wiadomoscizpabianic", "ImageExchangeSrcset scrsetInfo: " + scrsetInfo);
                // The two calls use different limits, e.g. 800 for display and 1200 for the link,
                // so the shown image and the linked one can differ.
                bestImageFoundForSrc = getBestImageFromSrcset(scrsetInfo, maxWidthDisplayedImage);
                bestImageFoundForHref = getBestImageFromSrcset(scrsetInfo, maxWidthOpenableImage);
                Log.v("wiadomoscizpabianic", "ImageExchangeSrcset maxWidthDisplayedImage " + maxWidthDisplayedImage);
                Log.v("wiadomoscizpabianic", "ImageExchangeSrcset bestImageFoundForSrc " + bestImageFoundForSrc);
                Log.v("wiadomoscizpabianic", "ImageExchangeSrcset maxWidthOpenableImage " + maxWidthOpenableImage);
                Log.v("wiadomoscizpabianic", "ImageExchangeSrcset bestImageFoundForA " + bestImageFoundForHref);
            }
            else {
                bestImageFoundForHref = originalImageTagHref;
                bestImageFoundForSrc = bestImageFoundForHref;
            }
            newImageTag = newImageTag.replaceAll("srcset=\"[^\"]*\"", "");
            // Replaces every occurrence of the original URL in the tag text. A null best candidate
            // leaves the src as it was.
            if(bestImageFoundForSrc != null && !originalImageTagHref.isEmpty()){
                newImageTag = newImageTag.replace(originalImageTagHref, bestImageFoundForSrc);
            }
            if (addHrefIfInsideUnknown) {
                Log.v("wiadomoscizpabianic", "ImageExchangeSrcset ADDING HREF");
                // When no candidate is narrower than the limit, the link goes to the original src.
                newImageTag = "<a href=\"" + (bestImageFoundForHref != null ? bestImageFoundForHref : originalImageTagHref) + "\">" + newImageTag + "</a>";
            }
        }
        Log.v("wiadomoscizpabianic", "ImageExchangeSrcset newImageTag " + newImageTag);
        Log.v("wiadomoscizpabianic", "ImageExchangeSrcset imageTag " + imageTag);
        return newImageTag;
    }

    // Returns the URL of the widest srcset candidate that is still narrower than maxWidth
    private static String getBestImageFromSrcset(String scrsetInfo, int maxWidth) {
        String bestImageFound = null;
        int bestWidthFound = 0;
        // A candidate counts only if it starts with http and ends in a width descriptor such as
        // 768w. Density descriptors like 2x never match.
        Pattern pattern = Pattern.compile("(http.*[\\w\\d/:_\\-\\s\\.,]+)\\s(\\d+)w");
        for (String source : scrsetInfo.split(",")) {
            Matcher m = pattern.matcher(source.trim());
            while (m.find()) {
                String imageUrl = m.group(1);
                String imageWidthString = m.group(2);
                if (imageWidthString != null) {
                    // A width too long for an int makes parseInt throw NumberFormatException.
                    int imageWidth = Integer.parseInt(imageWidthString);
                    if (imageWidth > bestWidthFound && imageWidth < maxWidth) {
                        bestWidthFound = imageWidth;
                        bestImageFound = imageUrl;
                    }
                }
            }
        }
        return bestImageFound;
    }
}
