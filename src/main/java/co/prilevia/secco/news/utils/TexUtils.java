/*
 * Rewrites article HTML and feed description text with regular expressions and plain string
 * replacement, and extracts links, cover media and the article body from whole pages. Every method
 * is static and works only on its arguments; the single shared state is the read-only entity
 * table. getContentsFromPage tries a fixed series of start and end marker pairs through a private
 * overload and reports a ParseException to Crashlytics when none fits. The tag-resizing and
 * link-adding methods share one loop: each tag found by a Matcher over the unchanged input is
 * rewritten, and every literal copy of it in the working string is replaced. The cover video and
 * big image extractors throw ParseException when nothing matches.
 */
package co.prilevia.secco.news.utils;

import android.util.Log;

import co.prilevia.secco.news.constant.FeedDefinitions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TexUtils {
    /**
     * Only a self-closing break directly followed by a newline is turned into ". ", so "a<br
     * />\nb" becomes "a. b"; a "<br>" without slash, or a break with no newline after it, is left
     * as is. A null description throws NullPointerException at replaceAll.
     */
    public static String removeAllBR(String description){
        Log.v("NewsApp", "removeAllBR: " + description);
        description = description.replaceAll("<br\\s?/>\n", ". ");
        Log.v("NewsApp", "removeAllBR: " + description);

        return description;
    }

    // html entity -> plain replacement
    private static final String []
            [] specialCharList = {
            {"&#38;", "&"},
            {"&#124;", "|"},
            {"&#160;", " "},
            {"&#8211;", "-"},
            {"&#8212;", "-"},
            {"&#8216;", "'"},
            {"&#8217;", "'"},
            {"&#8218;", "'"},
            {"&#8220;", "\""},
            {"&#8221;", "\""},
            {"&#8222;", "\""},
            {"&#8230;", "..."},
            {"&#8242;", "\'"},
            {"&#215;", "x"},
    };

    /**
     * Entries run in table order through replaceAll, so each key is a regex. Because "&#38;" comes
     * first, "&#38;#8211;" becomes "&#8211;" and then "-" within the same call.
     */
    public static String removeAllSpecialChars(String description){
        // Example: "Tom&#8217;s &#8220;X&#8221;" becomes "Tom's \"X\"". Each key and value is
        // passed to replaceAll, so the replacement text would read '$' or '\' as group references
        // or escapes; none of the current values contain them.
        for(String [] replaceByRow : specialCharList) {
            description = description.replaceAll(replaceByRow[0], replaceByRow[1]);
        }
        // just a log for entities not covered by the table above
        if(description.contains("&#")){
            Log.w("NewsApp", "removeAllSpecialChars still some unchanged chars &#: " + description);
        }
        return description;
    }

    /**
     * The match is exact text: another spacing inside the style value, or any attribute before
     * rel, leaves the gallery div hidden.
     */
    public static String blockGalleryDivVisibility(String htmlPage){
        return htmlPage.replaceAll("<div style=\"display:none\"><a rel=\"gallery\"", "<div style=\"display:block; margin-bottom: 10px;\"><a rel=\"gallery\"");
    }

    /**
     * Without DOTALL the greedy ".+" stays on one line but runs to the last "</a></tag>" on that
     * line, so text between several such anchors on one line goes too. The two tag names are not
     * required to be the same.
     */
    public static String removeOgloszenia(String htmlPage){
        return htmlPage.replaceAll("<\\w+><a href=\"http://classifieds.example\">.+</a></\\w+>", "");
    }

    /**
     * Removes a paragraph of that fixed wording around two links; [^>]* in the anchors means their
     * text cannot contain '>', and any whitespace change outside the \s* spots stops the match.
     */
    public static String removeSelfAd(String htmlPage){
        return htmlPage.replaceAll("<p>\\s*Artykuł\\s*<a[^>]*>[^>]*</a>\\s*pochodzi\\s*z\\s*serwisu\\s*<a[^>]*>[^>]*</a>[^>]*</p>", "");
    }

    /**
     * The opening tag must carry wp-embedded-content among its attributes; with no DOTALL the
     * greedy ".*" spans one line only, up to the last "</blockquote>" on it.
     */
    public static String removeBlockquote(String htmlPage){
        return htmlPage.replaceAll("<blockquote[^>]*wp-embedded-content[^>]*>.*</blockquote>", "");
    }

    /**
     * Only bare tags without attributes are dropped; the quoted text stays in the page.
     */
    public static String removeBlockquoteEverywhere(String htmlPage){
        return htmlPage.replaceAll("<blockquote>", "").replaceAll("</blockquote>", "");
    }

    /**
     * Takes the text after the last slash, e.g. "/a/b.jpg?x=1" gives "b.jpg?x=1". With no slash,
     * or a slash at the very end, the decimal hashCode of the whole url is used instead, which can
     * be negative, e.g. "-1234".
     */
    public static String getFilename(String url){
        String filename = null;
        int index = url.lastIndexOf("/");
        if (index != -1 && index + 1 < url.length()) {
            filename = url.substring(index + 1);
        }else{
            filename = String.valueOf(url.hashCode());
        }
        Log.d("NewsApp", "TexUtils.getFilename filename: " + filename + " for url: " + url );
        return filename;
    }

    public static String setAllVideoMaxWidth(String htmlPage, int webViewWidth){
        // [^>]* between the tags means only iframes whose body holds no tag or '>' are found; an
        // iframe with inner markup is left unchanged.
        Pattern pattern = Pattern.compile("(<iframe[^>]+>[^>]*</iframe>)");
        Matcher matcher = pattern.matcher(htmlPage);
        while (matcher.find()) {
            Log.v("NewsApp", "TexUtils.setAllVideoMaxWidth - matcher found");
            String iframeOriginal = matcher.group(1);
            if(iframeOriginal != null){
                // With webViewWidth 360 a tag with width="640" height="360" gets width="340" and
                // its height attribute removed; only plain digit values match here, so "640px" is
                // kept as it is.
                String iframeNew = iframeOriginal.replaceAll("(width=\"\\d+\")", "width=\"" + (webViewWidth - 20) + "\"").replaceAll("(height=\"\\d+\")", "");
                Log.v("NewsApp", "TexUtils.setAllVideoMaxWidth originalIframe: " + iframeOriginal);
                Log.d("NewsApp", "TexUtils.setAllVideoMaxWidth iframeNew: " + iframeNew);
                // String.replace swaps every copy of this iframe in the working page, while the
                // matcher keeps scanning the original input, so its positions stay valid as the
                // page grows or shrinks.
                htmlPage = htmlPage.replace(iframeOriginal, iframeNew);
            }
        }
        Log.v("NewsApp", "TexUtils.setAllVideoMaxWidth htmlPage: " + htmlPage);
        return htmlPage;
    }

    public static String addLineBreaksToPreTag(String htmlPage){
        // Pre blocks holding any tag, or a '>', are not matched; [^>] also matches newlines, so a
        // multi-line block needs no DOTALL.
        Pattern pattern = Pattern.compile("(<pre>[^>]*</pre>)");
        Matcher matcher = pattern.matcher(htmlPage);
        while (matcher.find()) {
            Log.v("NewsApp", "TexUtils.addLineBreaksToPreTag - matcher found");
            String originalPreTag = matcher.group(1);
            if(originalPreTag != null){
                // "<pre>a\nb</pre>" becomes "<pre>a<br/>\nb</pre>"; the newline is kept after the
                // break.
                String newPreTag = originalPreTag.replaceAll("\n", "<br/>\n");
                Log.v("NewsApp", "TexUtils.addLineBreaksToPreTag original: " + originalPreTag);
                Log.d("NewsApp", "TexUtils.addLineBreaksToPreTag new: " + newPreTag);
                htmlPage = htmlPage.replace(originalPreTag, newPreTag);
            }
        }
        Log.v("NewsApp", "TexUtils.addLineBreaksToPreTag htmlPage: " + htmlPage);
        return htmlPage;
    }

    public static String getCoverImageFromPage(String htmlPage){
        // looks for <meta property="og:image" content="...jpg|png|gif"/>
        Pattern pattern = Pattern.compile("<meta\\s*property\\s*=\\s*['\"]*og:image['\"]*\\s*content\\s*=\\s*['\"]*([^>\"]*(jpg|png|gif))['\"]*\\s*/*[^>]*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlPage);
        String cover = null;
        if (matcher.find()) {
            // Applying the same pattern to the matched text with "$1" leaves only group 1, the
            // content value; the first match in the page wins.
            cover = matcher.group().replaceAll("<meta\\s*property\\s*=\\s*['\"]*og:image['\"]*\\s*content\\s*=\\s*['\"]*([^>\"]*(jpg|png|gif))['\"]*\\s*/*[^>]*", "$1");
            Log.v("NewsApp", "TexUtils.getCoverImageFromPage link " + cover);
        }
        return cover;
    }

    /**
     * The constructor is package-private, so only code in this package creates it; the extractors
     * below throw it and getContentsFromPage reports it without throwing.
     */
    public static class ParseException extends Exception {
        ParseException(String string){
            super(string);
        }
    }

    /**
     * Eight start and end pairs are tried in fixed order and the first hit is returned, from its
     * captured opening up to just before the end marker. Order matters: NFH2 needs an inner div
     * before the first paragraph and is tried before NFH, whose start is looser and shares the
     * same end. A null input throws at length(); no match gives null, which callers must handle.
     */
    public static String getContentsFromPage(String contentOrig){
        Log.i("NewsApp", "TexUtils.getContentsFromPage contentOrig " + contentOrig.length());
        String content;
        // WZP3 SHORT
        String contentEnd = "<div[^>]*content_bottom";
        // this is a <!-- content --> marker from the theme
        String contentStart = "<!--\\s*content\\s*-->\\s*<div[^>]*>\\s*</div>\\s*(<[hp].*)";
        // Start and end are joined into one pattern. The greedy ".*" inside the group runs it up
        // to the last end marker in the page.
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);
        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for WZP3");
            return content;
        }
        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for WZP3");

        // WZP2
        contentEnd = "<div[^>]*content_bottom";
        // The lazy ".*?" skips from the post-content class to its first "<p" tag; WZP2 and WZP
        // share this start and differ only in the end marker.
        contentStart = "<div\\s+class\\s*=\\s*\"td-post-content.*?(<p.*)";
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);
        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for WZP2");
            return content;
        }
        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for WZP2");
        // WZP
        contentEnd = "<!-- A generated by theme -->";
        contentStart = "<div\\s+class\\s*=\\s*\"td-post-content.*?(<p.*)";
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);
        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for WZP");
            return content;
        }
        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for WZP");

        // Capture starts right after the wrapper's opening tag, so unlike the earlier pairs it
        // does not have to begin with a paragraph.
        contentEnd = "<div\\s*class=\"mfn-builder-content";
        contentStart = "<div\\s+class\\s*=\\s*\"the_content_wrapper\\s*\"\\s*>(.*)";
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);
        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for NFH5");
            return content;
        }
        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for NFH5");

        contentEnd = "<section\\s*id=\"comments\"";
        contentStart = "<div\\s+class\\s*=\\s*\"entry-content\"\\s*>(.*)";
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);
        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for NFH4");
            return content;
        }
        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for NFH4");

        // This end marker is plain text used as a regex; it holds no metacharacters, so it must
        // appear with exactly this quoting and spacing.
        contentEnd = "<div class='rp4wp-related-posts'>";
        contentStart = "<div\\s+class\\s*=\\s*\"entry-content\"\\s*>\\s*(<p.*)";
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);
        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for NFH3");
            return content;
        }
        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for NFH3");

        contentEnd = "<div class=\"cresta-box-class\"></div>";
        contentStart = "<div\\s+class\\s*=\\s*\"entry-content\"\\s*>\\s*<div[^>]*>\\s*(<p.*)";
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);
        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for NFH2");
            return content;
        }
        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for NFH2");

        contentEnd = "<div class=\"cresta-box-class\"></div>";
        contentStart = "<div\\s+class\\s*=\\s*\"entry-content\"\\s*>\\s*(<p.*)";
        content = getContentsFromPage(contentOrig, contentStart + contentEnd);

        if(content != null){
            Log.i("NewsApp", "TexUtils.getContentsFromPage content found for NFH");
            return content;
        }

        Log.d("NewsApp", "TexUtils.getContentsFromPage content NOT found for NFH");

        // Reported as a non-fatal event; the method then returns null rather than throwing.
        FirebaseCrashlytics.getInstance().recordException(new TexUtils.ParseException("No content found for the page"));
        return null;
    }


    /**
     * DOTALL lets '.' cross newlines so the body may span the whole page; the pattern is compiled
     * anew on each call and group 1 of the first match is returned, or null.
     */
    private static String getContentsFromPage(String htmlPage, String pattern){
        String content;
        Pattern contentPattern = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = contentPattern.matcher(htmlPage);

        if (matcher.find()) {
            content = matcher.group(1);
            Log.v("NewsApp", "TexUtils.getContentsFromPage content " + content);
            return content;
        }else{
            Log.v("NewsApp", "TexUtils.getContentsFromPage content not found");
            return null;
        }

    }

    /**
     * Returns nothing: the only effects are a log line when a td_youtube_player iframe is present
     * or a ParseException when it is not. With no DOTALL the iframe and its closing tag must be on
     * one line.
     */
    public static void getCoverVideoFromMessageContent(String content) throws ParseException {
        Log.v("NewsApp", "TexUtils.getCoverVideoFromMessageContent");
        String mediaVideo = "";
        Pattern pattern = Pattern.compile("(<iframe id=\"td_youtube_player\".*</iframe>)");
        Matcher matcher = pattern.matcher(content) ;
        if (matcher.find()) {
            mediaVideo = matcher.group().replaceAll("(<iframe id=\"td_youtube_player\".*</iframe>)", "$1");
            Log.v("NewsApp", "TexUtils.getCoverVideoFromMessageContent iframe " + mediaVideo);
        }else{
            throw new ParseException("TexUtils.getCoverVideoFromMessageContent - nothing found");
        }
    }

    public static String getCoverVideoFromPage(String content) throws ParseException {
        Log.v("NewsApp", "TexUtils.getCoverVideoFromPage");
        String mediaVideo = "";
        // The iframe must follow the video wrapper's closing quote and '>' with only whitespace
        // between; the greedy ".*" runs to the last "</iframe>" on that line.
        Pattern pattern = Pattern.compile("wpb_video_wrapper\"\\s*>\\s*(<iframe id=\"td_youtube_player\".*</iframe>)");
        Matcher matcher = pattern.matcher(content) ;
        if (matcher.find()) {
            // Re-running the pattern on the matched text with "$1" strips the wrapper prefix,
            // leaving only the iframe markup that is returned.
            mediaVideo = matcher.group().replaceAll("wpb_video_wrapper\"\\s*>\\s*(<iframe id=\"td_youtube_player\".*</iframe>)", "$1");
            Log.v("NewsApp", "TexUtils.getCoverVideoFromPage iframe " + mediaVideo);
        }else{
            throw new ParseException("TexUtils.getCoverVideoFromPage - nothing found");
        }
        return mediaVideo;
    }

    public static String getBigImageFromPage(String html) throws ParseException {
        Log.v("NewsApp", "TexUtils.bigPictureParser");
        String link = null;
        // The class attribute must come before src inside the img tag; the link runs up to the
        // next double quote.
        Pattern pattern = Pattern.compile("<img\\s*class\\s*=\\s*['\"]*td-attachment-page-image['\"]*[^>]*src\\s*=\\s*['\"]*([^\"]*)['\"]*");
        Matcher matcher = pattern.matcher(html) ;
        if (matcher.find()) {
            link = matcher.group().replaceAll("<img\\s*class\\s*=\\s*['\"]*td-attachment-page-image['\"]*[^>]*src\\s*=\\s*['\"]*([^\"]*)['\"]*", "$1");
            Log.v("NewsApp", "TexUtils.bigPictureParser link " + link);
        }else{
            throw new ParseException("TexUtils.bigPictureParser - nothing found");
        }
        return link;
    }

    /**
     * Only self-closed img tags whose attributes include attachment-td are resized.
     */
    public static String setAllImgMaxWidth(String htmlPage, int webViewWidth){
        return setAllObjectMaxWidth(htmlPage, "(<img[^>]+attachment-td[^>]+/>)", webViewWidth);
    }

    /**
     * Every self-closed img tag is resized, not only those with attachment-td.
     */
    public static String setAllImgDivMaxWidth(String htmlPage, int webViewWidth){
        return setAllObjectMaxWidth(htmlPage, "(<img[^>]+/>)", webViewWidth);
    }

    /**
     * Only the opening iframe tag is matched, so unlike setAllVideoMaxWidth no closing tag or
     * empty body is needed.
     */
    public static String setAllIframeMaxWidth(String htmlPage, int webViewWidth){
        return setAllObjectMaxWidth(htmlPage, "(<iframe[^>]+>)", webViewWidth);
    }

    public static String setAllFigureMaxWidth(String htmlPage, int webViewWidth){
        // figure width="1165" style="width: 1160px;"
        Pattern pattern = Pattern.compile("(<figure[^>]+>)");
        Matcher matcher = pattern.matcher(htmlPage);
        while (matcher.find()) {
            Log.v("NewsApp", "TexUtils.setAllFigureMaxWidth - matcher found");
            String figureOriginal = matcher.group(1);
            if(figureOriginal != null){
                // The style attribute is replaced as a whole, e.g. with webViewWidth 400
                // style="width: 1160px;" becomes style="width: 380px"; the separate width
                // attribute of the figure is kept.
                String figureNew = figureOriginal.replaceAll("(style=\"[^>]*\\d+[px]*[^>]*\")", "style=\"width: "+ (webViewWidth - 20) + "px" + "\"");
                Log.v("NewsApp", "TexUtils.setAllFigureMaxWidth originalFigure: " + figureOriginal);
                Log.d("NewsApp", "TexUtils.setAllFigureMaxWidth newFigure: " + figureNew);
                htmlPage = htmlPage.replace(figureOriginal, figureNew);
            }
        }
        Log.v("NewsApp", "TexUtils.setAllFigureMaxWidth htmlPage: " + htmlPage);
        return htmlPage;
    }

    /**
     * Shared by the img and iframe resizers: the caller's pattern must put the whole tag in group
     * 1, which is then rewritten and replaced throughout the page.
     */
    private static String setAllObjectMaxWidth(String htmlPage, String patternString, int webViewWidth){
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(htmlPage);
        while (matcher.find()) {
            Log.v("NewsApp", "TexUtils.setAllObjectMaxWidth - matcher found");
            String tagOriginal = matcher.group(1);
            if(tagOriginal != null){
                // [px]* is a character class, so any run of 'p' and 'x' may follow the digits:
                // with webViewWidth 360, width="1200px" becomes width="340" and any height
                // attribute is removed.
                String tagNew = tagOriginal.replaceAll("(width=\"\\d+[px]*\")", "width=\"" + (webViewWidth - 20) + "\"").replaceAll("(height=\"\\d+[px]*\")", "");
                Log.v("NewsApp", "TexUtils.setAllObjectMaxWidth originalTag: " + tagOriginal);
                Log.d("NewsApp", "TexUtils.setAllObjectMaxWidth tagNew: " + tagNew);
                htmlPage = htmlPage.replace(tagOriginal, tagNew);
            }
        }
        Log.v("NewsApp", "TexUtils.setAllObjectMaxWidth htmlPage: " + htmlPage);
        return htmlPage;
    }

    public static String addLinkToPlainImages(String htmlPage){
        // Only an image that is the sole child of a paragraph, with no whitespace around it and
        // self-closed, is matched; group 2 is its src value.
        Pattern pattern = Pattern.compile("<p[^>]*>(<img[^>]+src=\"([^>\"]+)\"[^>]*/>)</p>");
        Matcher matcher = pattern.matcher(htmlPage);
        while (matcher.find()) {
            String imageOriginal = matcher.group(1);
            if(imageOriginal != null){
                Log.v("NewsApp", "TexUtils.addLinkToPlainImages - matcher found originalImage " + imageOriginal);
                String imageOriginalLink = matcher.group(2);
                Log.v("NewsApp", "TexUtils.addLinkToPlainImages - matcher found originalImageLink " + imageOriginalLink);

                // "<p><img src=\"a.jpg\"/></p>" becomes "<p><a href='a.jpg'><img
                // src=\"a.jpg\"/></a></p>", so tapping the image opens its own file.
                String imageNew = "<a href='" + imageOriginalLink + "'>" + imageOriginal + "</a>";

                htmlPage = htmlPage.replace(imageOriginal, imageNew);
            }
        }
        Log.v("NewsApp", "TexUtils.addLinkToPlainImages htmlPage: " + htmlPage);
        return htmlPage;
    }

    public static String getParagraphContentFromDescription(String description) {
        // Greedy and without DOTALL, so the match runs from the first "<p>" to the last "</p>" on
        // one line: "<p>a</p><p>b</p>" yields "a</p><p>b". With no match the description is
        // returned unchanged.
        Pattern pattern = Pattern.compile("<p>(.*)</p>");
        Matcher matcher = pattern.matcher(description);
        if (matcher.find()) {
            description = matcher.group().replaceAll("<p>(.*)</p>", "$1");
            Log.v("NewsApp", "TexUtils.getParagraphContentFromDescription onlineDescription " + description);
        }
        return description;
    }

    public static String removeStartPhotoFromContent(String content) {
        // "^" anchors to the start of the whole string, and the greedy ".+" runs to the last "/>"
        // on the first line, so everything up to there is dropped when the content begins with an
        // image.
        return content.replaceAll("^<img.+/>", "");
    }

    public static String removeNewStartPhotoFromContent(String content) {
        // Matches only this exact featured-image wrapper, with no spaces between the tags.
        return content.replaceAll("<div class=\"td-post-featured-image\"><a[^>]*><img[^>]*></a></div>", "");
    }

    public static String removePhotoFromDescription(String description) {
        // Greedy without DOTALL, so on each line everything from the first "<img" to the last "/>"
        // is removed, text between included.
        return description.replaceAll("<img.+/>", "");
    }

    public static String removeLinkFromDescription(String description) {
        // Anchor text must be non-empty and hold no '>', so links wrapping other tags stay.
        return description.replaceAll("<a[^>]+>[^>]+</a>", "");
    }

    /**
     * The feed flag picks plain "..." or bracketed "[...]"; every such run is replaced by the
     * feed's read-more text, which goes through replaceAll and so treats '$' or '\' in it as a
     * group reference or escape.
     */
    public static String replaceDotsWithReadMore(String description, int feedId) {
        if(FeedDefinitions.getNO_BRACKETS_JUST_3_DOTS(feedId)) {
            return description.replaceAll("\\.\\.\\.", FeedDefinitions.getREAD_MORE(feedId));
        }else{
            return description.replaceAll("\\[\\.\\.\\.\\]", FeedDefinitions.getREAD_MORE(feedId));
        }
    }

    public static String fixScrTagIfNoHttps(String content) {
        // protocol-relative src="//..." becomes src="https://..."
        return content.replaceAll("src=\"//", "src=\"https://");
    }

    public static String removeFooterFromDescription(String description) {
        // everything from the et_bloom footer trigger on is cut off
        int descriptionEnd = description.indexOf("<span class=\"et_bloom_bottom_trigger\"></span>");
        // The test is > 0, not >= 0, so a marker at the very start leaves the description whole
        // instead of emptying it.
        if(descriptionEnd > 0){
            return description.substring(0, descriptionEnd);
        }else{
            return description;
        }
    }

    public static String removeScriptFromContent(String content) {
        // remove <script> tags
        String scriptTag = "<script[^>]*>[^<]*</script>";
        content = content.replaceAll(scriptTag, "");
        Log.v("NewsApp", "TexUtils.removeScriptFromContent html " + content);
        return content;
    }

    /**
     * Each figure, from "<figure" to its own "</figure>", is reduced to the first https img inside
     * it; DOTALL lets a figure span lines.
     */
    public static String removeFigure(String html) {
            // The kept image must be self-closed and start exactly with "<img src=\"https", with
            // src as its first attribute.
            Pattern pattern = Pattern.compile("<figure.*?(<img src=\"https[^>]*/>).*?</figure>", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                String newTag = matcher.group(1);
                String oldTag = matcher.group(0);
                Log.v("NewsApp", "TexUtils.removeFigure oldTag  " + oldTag);
                Log.v("NewsApp", "TexUtils.removeFigure imgLink  " + newTag);
                if(oldTag != null && newTag != null){
                    html = html.replace(oldTag, newTag);
                    Log.v("NewsApp", "TexUtils.removeFigure REPLACED  " + html);
                }
            }
        Log.v("NewsApp", "TexUtils.removeFigure html " + html);
        return html;
    }

    public static String removeInContentAds(String html) {
        // Only empty ins elements are removed; any content between the tags stops the match.
        String adTag = "<ins[^>]*></ins>";
        html = html.replaceAll(adTag, "");
        Log.v("NewsApp", "TexUtils.removeInContentAds html " + html);
        return html;
    }

    public static String replaceSVGwithScrLazy(String htmlPage) {
        // lazy-loaded images carry an svg placeholder in src and the real link in data-lazy-src
        Pattern pattern = Pattern.compile("<img[^>]*\\s?src=\"(data:image/svg[^\"]*)\"[^>]*\\s?data-lazy-src=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlPage);
        while (matcher.find()) {
            Log.v("NewsApp", "TexUtils.replaceSVGwithScrLazy - matcher found");
            Log.d("NewsApp", "TexUtils.replaceSVGwithScrLazy matcher.group(0): " + matcher.group(0));
            String svgLink = matcher.group(1);
            String scrLink = matcher.group(2);
            String tagOriginal = matcher.group(0);
            Log.d("NewsApp", "TexUtils.replaceSVGwithScrLazy svgLink: " + svgLink);
            Log.d("NewsApp", "TexUtils.replaceSVGwithScrLazy plainLink: " + scrLink);
            if(tagOriginal != null && svgLink != null && scrLink != null){
                // Only the matched text, from "<img" to the end of data-lazy-src, is changed: the
                // placeholder is swapped for the real link, e.g. src="data:image/svg+xml,..."
                // becomes src="a.jpg", and data-lazy-src is kept.
                String tagNew = tagOriginal.replace(svgLink, scrLink);
                htmlPage = htmlPage.replace(tagOriginal, tagNew);
            }
        }
        Log.v("NewsApp", "TexUtils.replaceSVGwithScrLazy htmlPage: " + htmlPage);
        return htmlPage;
    }
}
