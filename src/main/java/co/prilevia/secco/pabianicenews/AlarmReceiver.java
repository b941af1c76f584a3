/*
 * Handles an alarm broadcast by logging it and starting an RSS sync immediately.
 */
package co.prilevia.secco.pabianicenews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.prilevia.secco.news.rsssync.SyncUtils;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("wiadomoscizpabianic", "AlarmReceiver.onReceive()");
        // Passes null as the callback, so this receiver hears nothing back when the sync ends.
        SyncUtils.runRSSSyncImmediately(context, null, true);
    }
}
