/*
 * Restores the news database from a backup document: checks the file name, reads the
 * gzip-compressed UTF-8 JSON, rebuilds FeedInfo and FeedMessage objects from the feedinfo and
 * feedmessages arrays, and replaces all stored data with them. Like BackupTask, the constructor
 * starts the background work and onPostExecute reports isSuccess and message to the callback. Both
 * arrays are parsed completely before the database is touched, so a damaged file fails without
 * changing stored data.
 */
package co.prilevia.secco.news.backup;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import co.prilevia.secco.commons.MyAsyncTask;
import co.prilevia.secco.news.R;
import co.prilevia.secco.news.datamodel.FeedInfo;
import co.prilevia.secco.news.datamodel.FeedMessage;
import co.prilevia.secco.news.datamodel.NewsHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreTask extends MyAsyncTask {

    private static final String CLASS_NAME = "RestoreTask ";
    private final Context context;
    private final DocumentFile file;
    private final BackupUtils.BackupRestoreCallback callBackInterface;
    private String message = "";
    private boolean isSuccess = false;

    public RestoreTask(Context context, BackupUtils.BackupRestoreCallback callBackInterface, DocumentFile file) {
        this.context = context;
        this.callBackInterface = callBackInterface;
        this.file = file;
        Log.i("wiadomoscizpabianic", CLASS_NAME + "execute");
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
        String filename = file.getName();
        Log.i("wiadomoscizpabianic", CLASS_NAME + "doInBackground filename " + filename);
        // Both parts may appear anywhere in the name, so any name from
        // BackupUtils.getBackupOutputFilenameBKP passes, while a file named only with the
        // extension is rejected.
        if (filename.contains(BackupUtils.BKP_FILENAME) && filename.contains(BackupUtils.BKP_EXTENSION)) {
            BufferedReader reader = null;
            // The opened stream is closed on every path, also when it turns out not to be gzip.
            try (InputStream inputStream = context.getContentResolver().openInputStream(file.getUri())) {
                // GZIPInputStream reads the gzip header on construction, so a file that is not
                // gzip fails here and lands in the catch.
                reader = new BufferedReader(
                        new InputStreamReader(
                                new GZIPInputStream(inputStream),
                                StandardCharsets.UTF_8));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks; BackupTask writes the JSON as one toString
                    // result, in which line breaks inside strings are escaped, so joining the
                    // lines without separators leaves it unchanged.
                    stringBuilder.append(line);
                }
                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                ArrayList<FeedInfo> feedInfoArrayList = new ArrayList<>();
                ArrayList<FeedMessage> feedMessageArrayList = new ArrayList<>();
                // read from file and insert into database
                JSONArray jsonArrayFeedInfo = jsonObject.getJSONArray("feedinfo");
                Log.d("wiadomoscizpabianic", CLASS_NAME + "restoreFromJSONFile jsonArrayFeedInfo " + jsonArrayFeedInfo.length());
                FeedInfo feedInfo;
                for (int i = 0; i < jsonArrayFeedInfo.length(); i++) {
                    // An element that is not a JSON object fails the cast and is handled as a
                    // restore error.
                    feedInfo = new FeedInfo((JSONObject) jsonArrayFeedInfo.get(i));
                    Log.v("wiadomoscizpabianic", CLASS_NAME + "restoreFromJSONFile " + feedInfo);
                    feedInfoArrayList.add(feedInfo);
                }
                JSONArray jsonArrayFeedMessages = jsonObject.getJSONArray("feedmessages");
                Log.d("wiadomoscizpabianic", CLASS_NAME + "restoreFromJSONFile jsonArrayFeedMessages " + jsonArrayFeedMessages.length());
                FeedMessage feedMsg;
                for (int i = 0; i < jsonArrayFeedMessages.length(); i++) {
                    Log.v("wiadomoscizpabianic", CLASS_NAME + "restoreFromJSONFile feed messages " + i);
                    feedMsg = new FeedMessage((JSONObject) jsonArrayFeedMessages.get(i));
                    feedMessageArrayList.add(feedMsg);
                }
                Log.d("wiadomoscizpabianic", CLASS_NAME + "restoreFromJSONFile feedMessageArrayList " + feedMessageArrayList.size());
                // delete all database data and insert from file
                new NewsHandler(context).deleteAllAndReinsertAll(context, feedInfoArrayList, feedMessageArrayList);

                isSuccess = true;
                message = context.getString(R.string.restore_successful);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("wiadomoscizpabianic", String.valueOf(e.getMessage()));
                isSuccess = false;
                message = context.getString(R.string.restore_error);
            } finally {
                // Closing the reader also closes the gzip stream and the input stream that
                // try-with-resources closes again.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("wiadomoscizpabianic", CLASS_NAME + "doInBackground after ALL");
        } else {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "doInBackground wrong filename");
            // A rejected name skips reading entirely and reports its own message.
            message = context.getString(R.string.restore_database_name_error);
            isSuccess = false;
        }
    }

    @Override
    protected void onProgressUpdate(int progress) {

    }

}
