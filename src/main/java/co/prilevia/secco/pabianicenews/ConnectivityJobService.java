/*
 * Runs an RSS sync as a scheduled job: onStartJob stores the parameters and starts the sync with
 * itself as callback, and either outcome ends the job.
 */
package co.prilevia.secco.pabianicenews;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import co.prilevia.secco.news.rsssync.SyncUtils;

public class ConnectivityJobService extends JobService implements SyncUtils.CallBackInterface {

    /**
     * Kept from onStartJob so the callbacks can hand it to jobFinished.
     */
    private JobParameters params;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("wiadomoscizpabianic", "ConnectivityJobService.onStartJob");
        this.params = params;
        SyncUtils.runRSSSyncImmediately(getApplicationContext(), this, true);
        // True keeps the job alive until a callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("wiadomoscizpabianic", "ConnectivityJobService.onStopJob");
        // False asks the system not to reschedule a stopped job.
        return false;
    }

    @Override
    public void successfullyFinished(String message, int newMessages) {
        jobFinished(params, false);
    }

    @Override
    public void finishedWithErrors(String message) {
        // Errors also finish without a reschedule request.
        jobFinished(params, false);
    }

}
