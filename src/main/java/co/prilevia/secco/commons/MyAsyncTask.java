package co.prilevia.secco.commons;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MyAsyncTask {

    /**
     * Handler bound to the main looper, used to post results and progress on the UI Thread.
     */
    final Handler handler;

    public MyAsyncTask()
    {
        // Bound to the main looper so onPostExecute and onProgressUpdate always run on the UI
        // thread, whatever thread constructs the task.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * This method calls doInBackground and then onPostExecute methods.
     */
    protected void execute() {
        // Each call creates a new single-thread executor, shut down once its task is done, so its
        // thread ends; calling execute twice runs two independent background passes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            doInBackground();
            // If doInBackground throws, this post is skipped and onPostExecute never runs.
            handler.post(this::onPostExecute);
        });
        executor.shutdown();
    }

    /**
     * This method must be overridden with the code you want to execute in background.
     * It will be called when you call execute.
     */
    protected abstract void doInBackground();

    /**
     * Send a message to publish progress. You can call this method in doInBackground() to publish the progress of your background process.
     * onProgressUpdate() will be called after publishProgress.
     * @param progress an integer indicating the progress in percentage, clamped to 0..100.
     */
    protected void publishProgress(int progress) {
        handler.post(() -> {
            // Clamping happens on the UI thread, e.g. -5 becomes 0 and 150 becomes 100.
            int value = progress;
            if (value < 0) value = 0;
            onProgressUpdate(value > 100 ? 100 : value);
        });
    }

    /**
     * This method is called when you call publishProgress.
     * @param progress an integer comprised between 0 and 100 indicating the progress.
     */
    protected abstract void onProgressUpdate(int progress);

    /**
     * This method is called when the doInBackground() method has finished executing.
     */
    protected abstract void onPostExecute();
}
