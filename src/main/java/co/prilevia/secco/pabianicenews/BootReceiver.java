/*
 * Handles a broadcast by logging its action and handing the context and intent to
 * SyncUtils.bootReceived.
 */
package co.prilevia.secco.pabianicenews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.prilevia.secco.news.rsssync.SyncUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("wiadomoscizpabianic", "BootReceiver.onReceive " + intent.getAction());
        // No action filtering happens here; every delivered intent is forwarded.
        SyncUtils.bootReceived(context, intent);
    }
}
