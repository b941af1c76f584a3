/*
 * Writes the whole news database to a user-chosen document as gzip-compressed UTF-8 JSON on a
 * background task. Creating the object starts the work: doInBackground fills isSuccess and
 * message, and onPostExecute passes them to the callback. The JSON holds the backup time under
 * backup_date, a feedinfo array and a feedmessages array, which are the keys RestoreTask reads
 * back. Each message's content is loaded from the database before it is serialised.
 */
package co.prilevia.secco.news.backup;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import co.prilevia.secco.commons.MyAsyncTask;
import co.prilevia.secco.news.R;
import co.prilevia.secco.news.datamodel.Feed;
import co.prilevia.secco.news.datamodel.FeedInfo;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupTask extends MyAsyncTask {

    private static final String CLASS_NAME = "BackupTask ";
    private final Context context;
    private final DocumentFile file;
    private final BackupUtils.BackupRestoreCallback callBackInterface;
    /**
     * Stays empty only if onPostExecute ran without doInBackground setting a result.
     */
    private String message = "";
    private boolean isSuccess = false;

    public BackupTask(Context context, BackupUtils.BackupRestoreCallback callBackInterface, DocumentFile file) {
        this.context = context;
        this.callBackInterface = callBackInterface;
        this.file = file;
        Log.i("wiadomoscizpabianic", CLASS_NAME + "execute");
        // Started from the constructor after every field is assigned, so the background work sees
        // the context, file and callback.
        this.execute();
    }

    @Override
    protected void onPostExecute() {
        if (callBackInterface != null) {
            callBackInterface.onResult(isSuccess, message);
        }
    }

    @Override
    protected void doInBackground() {
        Log.i("wiadomoscizpabianic", CLASS_NAME + "doInBackground");
        BufferedWriter writer = null;
        try {
            // Chain: content resolver stream for the document, then gzip compression, then UTF-8
            // text, buffered.
            writer = new BufferedWriter(new OutputStreamWriter(
                    new GZIPOutputStream(
                            context.getContentResolver().openOutputStream(file.getUri())
                    )
                    , StandardCharsets.UTF_8));
            NewsHandler nh = new NewsHandler(context);
            Feed feed = nh.getFeed();
            Log.d("wiadomoscizpabianic", CLASS_NAME + "backupDBToJSON feed.getFeedInfos() " + feed.getFeedInfos().size());
            JSONArray jsonArrayFeedInfo = new JSONArray();
            for (FeedInfo feedInfo : feed.getFeedInfos()) {
                jsonArrayFeedInfo.put(feedInfo.getJSONObject());
            }
            Log.d("wiadomoscizpabianic", CLASS_NAME + "backupDBToJSON feed.getMessages() " + feed.getMessages().size());
            // get content from database
            JSONArray jsonArrayFeedMessages = new JSONArray();
            for (FeedMessage feedMessage : feed.getMessages()) {
                // Messages from getFeed are filled with their stored content before conversion, so
                // the backup carries it.
                nh.setContentFromDBToMessageFeedObject(feedMessage);
                jsonArrayFeedMessages.put(feedMessage.getJSONObject());
            }
            // The whole backup is built in memory as one JSON object and written in a single call.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(BackupUtils.JSON_BACKUP_DATE, BackupUtils.getDateTimeFormatted());
            jsonObject.put("feedinfo", jsonArrayFeedInfo);
            jsonObject.put("feedmessages", jsonArrayFeedMessages);
            Log.d("wiadomoscizpabianic", CLASS_NAME + "backupDBToJSON jsonObject " + jsonObject);
            writer.write(jsonObject.toString());
            // Closing here flushes the buffer and writes the gzip trailer; success is set only
            // after this, so a failure while closing is reported as an error.
            writer.close();
            isSuccess = true;
            message = context.getString(R.string.backup_successful, file.getName());
        } catch (Exception e) {
            isSuccess = false;
            message = context.getString(R.string.backup_error);
            e.printStackTrace();
        } finally {
            // Closes the chain on error paths; after a successful close this second close has no
            // effect on a BufferedWriter.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("wiadomoscizpabianic", CLASS_NAME + "doInBackground after ALL");
    }

    @Override
    protected void onProgressUpdate(int progress) {

    }


}
