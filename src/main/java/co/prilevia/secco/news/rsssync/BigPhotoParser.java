package co.prilevia.secco.news.rsssync;

import android.content.Context;
import android.util.Log;

import co.prilevia.secco.commons.MyAsyncTask;
import co.prilevia.secco.news.utils.TexUtils;
import co.prilevia.secco.news.utils.Utils;

/**
 * Finds the big picture of a picture page off the main thread; the page url itself is handed back
 * when the page has none or cannot be read.
 */
public class BigPhotoParser extends MyAsyncTask {

    public interface BigPhotoParserCallback {
        void onBigPhotoParserFinished(String url);
    }

    private final Context context;
    private final String url;
    private final BigPhotoParserCallback callback;
    private String result;

    public BigPhotoParser(Context context, String url, BigPhotoParserCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
        execute();
    }

    @Override
    protected void doInBackground() {
        try {
            result = TexUtils.getBigImageFromPage(Utils.httpConnect(context, url));
        } catch (Exception e) {
            Log.d("wiadomoscizpabianic", "BigPhotoParser no big picture for " + url + " " + e.getMessage());
            result = url;
        }
    }

    @Override
    protected void onProgressUpdate(int progress) {
    }

    @Override
    protected void onPostExecute() {
        callback.onBigPhotoParserFinished(result);
    }
}
