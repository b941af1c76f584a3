/*
 * Fills a FeedMessage's content off the main thread, and the constructor starts the task at once.
 * doInBackground first copies the stored content into the message through NewsHandler. It
 * downloads the article page only when a refresh is asked or nothing is stored. onPostExecute
 * judges the result by whether the message has content at the end, so a failed download still
 * reports loaded when stored content existed.
 */
package co.prilevia.secco.news.rsssync;

import android.content.Context;
import android.util.Log;

import co.prilevia.secco.commons.MyAsyncTask;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;
import co.prilevia.secco.news.utils.TexUtils;
import co.prilevia.secco.news.utils.Utils;

/**
 * Loads a message's content off the main thread: the stored content, or, when a refresh is asked
 * or nothing is stored, the content of the article page, which is then stored.
 */
public class ContentLoader extends MyAsyncTask {

    private static final String CLASS_NAME = "ContentLoader ";

    public interface ContentAsyncLoaderCallBack {
        void onContentLoaded();
        void onContentError();
    }

    private final Context context;
    private final FeedMessage message;
    private final boolean refresh;
    private final ContentAsyncLoaderCallBack callBack;

    public ContentLoader(Context context, FeedMessage message, boolean refresh, ContentAsyncLoaderCallBack callBack) {
        this.context = context;
        this.message = message;
        this.refresh = refresh;
        this.callBack = callBack;
        // Every field is set before execute(), so creating the object is all a caller does to
        // start the load.
        execute();
    }

    @Override
    protected void doInBackground() {
        NewsHandler newsHandler = new NewsHandler(context);
        newsHandler.setContentFromDBToMessageFeedObject(message);
        // A refresh downloads even when stored content exists.
        if (refresh || message.hasNoContent()) {
            try {
                String content = TexUtils.getContentsFromPage(Utils.httpConnect(context, message.getLink()));
                // A null from the page parser writes nothing, leaving the content the store gave.
                if (content != null) {
                    newsHandler.updateFeedMessageContent(message, content);
                }
            } catch (Exception e) {
                Log.e("wiadomoscizpabianic", CLASS_NAME + "doInBackground " + e.getMessage());
            }
        }
    }

    @Override
    protected void onProgressUpdate(int progress) {
    }

    @Override
    protected void onPostExecute() {
        if (message.hasNoContent()) {
            callBack.onContentError();
        } else {
            callBack.onContentLoaded();
        }
    }
}
