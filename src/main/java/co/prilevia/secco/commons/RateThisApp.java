/*
 * Keeps the rate prompt's state in a private preferences file. onCreate stamps the first-launch
 * time once and adds one to a launch counter on each call. showRateDialogIfNeeded reads both
 * against the Config thresholds, which default to 30 days or 50 launches unless init replaces them
 * first. The dialog's buttons write back to the same file: rating or refusing sets the opt-out
 * flag, while Later clears every key so that days and launches count again from the next onCreate.
 */
package co.prilevia.secco.commons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import co.prilevia.secco.news.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks for a rating once the app has been installed for a number of days or launched a number of
 * times, until the user rates it or says no.
 */
public class RateThisApp {

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    /**
     * Static and shared by every caller; init swaps the whole object, so it only affects checks
     * made after it.
     */
    private static Config config = new Config(30, 50);

    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /**
     * Records the first launch date and counts the launches.
     */
    public static void onCreate(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // A stored 0 means no stamp yet, so only the first call writes the time, and after Later
        // has cleared the file the next call stamps a new start.
        if (preferences.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        // A missing counter reads as 0, so the first launch stores 1.
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences preferences = getPreferences(context);
        // With no stamp stored the default is now, so installedFor is about 0 and only the launch
        // count can make the prompt due; a stamp 31 days old with the default config makes it due.
        long installedFor = System.currentTimeMillis() - preferences.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        // Either threshold is enough: 30 days with 3 launches, or 50 launches on the first day.
        boolean due = installedFor >= TimeUnit.DAYS.toMillis(config.installDays)
                || preferences.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes;
        Log.d("wiadomoscizpabianic", "RateThisApp.showRateDialogIfNeeded due " + due);
        // Once opted out the dialog never shows again, because only clearing the file removes the
        // flag.
        if (!due || preferences.getBoolean(KEY_OPT_OUT, false)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rate_title, context.getString(R.string.app_name)))
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_ok, (dialog, which) -> {
                    // The flag is written before the store is opened, so the prompt stays off even
                    // when no app handles the market URI.
                    setOptOut(context);
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Log.e("wiadomoscizpabianic", "RateThisApp no store application");
                    }
                })
                // Later starts the count again from now
                .setNeutralButton(R.string.rate_later, (dialog, which) -> getPreferences(context).edit().clear().apply())
                .setNegativeButton(R.string.rate_no, (dialog, which) -> setOptOut(context))
                .show();
    }

    private static void setOptOut(Context context) {
        getPreferences(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
