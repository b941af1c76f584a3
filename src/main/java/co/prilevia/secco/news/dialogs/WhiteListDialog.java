/*
 * Shows a white-list confirmation dialog when it is built, unless a stored time says to keep it
 * hidden, and stores a new time based on the user's answer. The time is a millisecond timestamp in
 * the default shared preferences. The constructor compares it with the clock, confirm sets it
 * three days ahead, and cancel sets it far beyond any clock reading.
 */
package co.prilevia.secco.news.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import co.prilevia.secco.commons.ConfirmationDialog;
import co.prilevia.secco.news.R;

public class WhiteListDialog implements ConfirmationDialog.ConfirmationDialogInterface {

    private final Context context;

    public WhiteListDialog(Context context, boolean showIfTimeoutNotPassed) {
        this.context = context;
        // When showIfTimeoutNotPassed is false, a stored time equal to or later than now
        // suppresses the dialog; passing true shows it regardless of the stored time.
        if (!showIfTimeoutNotPassed && getShowWhiteListDialog(context) >= System.currentTimeMillis()) {
            return;
        }
        String whitelistText = context.getString(R.string.white_list_text, context.getString(R.string.app_name));
        new ConfirmationDialog(context, this, R.string.white_list_title, whitelistText, R.string.white_list_close, R.string.white_list_dismiss_forever, -1);
    }

    private static long getShowWhiteListDialog(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is a string resource parsed by Long.parseLong, which throws
        // NumberFormatException if it is not a whole number.
        long newTimeout = sp.getLong(context.getString(R.string.pref_show_white_list_dialog_key),
                Long.parseLong(context.getString(R.string.pref_show_white_list_dialog_default)));
        Log.d("wiadomoscizpabianic", "getShowWhiteListDialog value " + newTimeout);
        return newTimeout;
    }

    private static void setShowWhiteListDialog(Context context, long newTimeout) {
        Log.d("wiadomoscizpabianic", "setShowWhiteListDialog value " + newTimeout);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(context.getString(R.string.pref_show_white_list_dialog_key), newTimeout).apply();
    }

    @Override
    public void onConfirmDialogConfirm(int callbackCode) {
        // 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms is added to the current time.
        long newTimeout = System.currentTimeMillis() + 1000L * 60L * 60L * 24L * 3L; //3 days
        setShowWhiteListDialog(context, newTimeout);
    }

    @Override
    public void onConfirmDialogCancel() {
        // 10^18 ms is roughly 31.7 million years, so the constructor's check keeps the dialog
        // hidden unless the caller forces it.
        long newTimeout = 1000000000000000000L;
        setShowWhiteListDialog(context, newTimeout);
    }
}
