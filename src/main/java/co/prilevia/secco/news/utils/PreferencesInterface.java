/*
 * Static accessors over the app's default SharedPreferences for sync settings, retention periods,
 * counters and task flags. Numeric settings are stored as strings and turned into ints with
 * Integer.parseInt, so a stored value that isn't a decimal number makes the getter throw
 * NumberFormatException. Setters write with apply(), which updates the in-memory values at once
 * and saves to disk in the background. The sync interval feeds both AlarmUtils and
 * checkForUpdatesIfLongTimeAgo, which compares it with the timestamp that
 * setLastSuccessfulConnection records.
 */
package co.prilevia.secco.news.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import co.prilevia.secco.news.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PreferencesInterface {

    /**
     * Sync interval in hours, the unit shared by AlarmUtils and checkForUpdatesIfLongTimeAgo.
     */
    private static final String DEFAULT_FREQUENCY = "3";
    /**
     * Stored as the string "-1". It stops both the alarm and the catch-up check.
     */
    public static final int DO_NOT_SYNCHRONIZE = -1;
    private static final String DEFAULT_PRESERVE_IMAGES_TIME = "30";
    private static final String DEFAULT_PRESERVE_TIME = "9999";
    private static final String LAST_SUCCESSFUL_CONNECTION_CODE = "LastSuccessfulConnection";
    /**
     * Local time to the second with no zone, written and read with Locale.US so the digits stay
     * ASCII whatever the device language.
     */
    private static final String LAST_SUCCESSFUL_CONNECTION_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static int getScheduleInterval(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String frequencyString = preferences.getString("preferences_sync_frequency", DEFAULT_FREQUENCY);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getScheduleInterval - preferences_sync_frequency: " + frequencyString);
        // Falls back to the default if getString yields null. A non-numeric string still reaches
        // parseInt and throws.
        if(frequencyString == null){
            frequencyString = DEFAULT_FREQUENCY;
        }
        return Integer.parseInt(frequencyString);
    }

    public static boolean getNewMessageNotify(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the getter reports true until a false is stored.
        boolean bValue = preferences.getBoolean("preferences_notifications_new_message", true);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getNewMessageNotify - preferences_notifications_new_message:" + bValue);
        return bValue;
    }

    public static int getPrefetchImages(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stringValue = preferences.getString("preferences_image_prefetch", "0");
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getPrefetchImages - preferences_image_prefetch:" + stringValue);
        if(stringValue == null){
            stringValue = "0";
        }
        return Integer.parseInt(stringValue);
    }

    public static int getPreserveTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stringValue = preferences.getString("preferences_preserve_time", DEFAULT_PRESERVE_TIME);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getPreserveTime - preferences_preserve_time: " + stringValue);
        if(stringValue == null){
            stringValue = DEFAULT_PRESERVE_TIME;
        }
        return Integer.parseInt(stringValue);
    }

    public static int getPreserveImagesTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stringValue = preferences.getString("preferences_preserve_images_time", DEFAULT_PRESERVE_IMAGES_TIME);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getPreserveImageTime - preferences_preserve_images_time: " + stringValue);
        if(stringValue == null){
            stringValue = DEFAULT_PRESERVE_IMAGES_TIME;
        }
        return Integer.parseInt(stringValue);
    }

    public static void setLastSuccessfulConnection(Context context)
    {
        SimpleDateFormat df = new SimpleDateFormat(LAST_SUCCESSFUL_CONNECTION_FORMAT, Locale.US);
        Date today = new Date();
        String date = df.format(today);
        // Overwrites the previous stamp, so only the latest successful connection is kept.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_SUCCESSFUL_CONNECTION_CODE, date).
                apply();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.setLastSuccessfulConnection: " + date);
    }

    private static Date getLastSuccessfulConnection(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The literal "NULL" marks a missing key, which lets the code tell it apart from a stored
        // date.
        String date = preferences.getString(LAST_SUCCESSFUL_CONNECTION_CODE, "NULL");
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getLastSuccessfulConnection: " + date);
        SimpleDateFormat df = new SimpleDateFormat(LAST_SUCCESSFUL_CONNECTION_FORMAT, Locale.US);
        Date parsed = null;
        if(date != null && !"NULL".equals(date)){
            // A stored string that doesn't fit the pattern is logged and treated as missing.
            try {
                parsed = df.parse(date);
            } catch (ParseException e) {
                Log.e("wiadomoscizpabianic", "PreferencesInterface - cannot parse the date: " + date);
            }
        }
        if(parsed != null){
            return parsed;
        }
        // No usable stored date: pretend the last connection was two days ago
        Calendar cal = new GregorianCalendar();
        // With the default 3-hour interval this fallback always triggers an immediate update. With
        // intervals over 48 hours, e.g. 72, the threshold lies three days back, before the
        // fallback, so no update is triggered.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        parsed = cal.getTime();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getLastSuccessfulConnection: " + df.format(parsed));
        return parsed;
    }

    public static String getLastSuccessfulConnectionText(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the raw stored text, so callers get the literal "NULL" when no connection has
        // been recorded.
        String date = preferences.getString(LAST_SUCCESSFUL_CONNECTION_CODE, "NULL");
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getLastSuccessfulConnectionText: " + date);
        return date;
    }

    /**
     * Returns true when the last recorded connection lies further back than one sync interval. For
     * example, interval 3 at 12:00 gives a 09:00 threshold: a connection at 08:30 returns true,
     * and one at 10:00 or exactly 09:00 returns false. Always returns false when syncing is
     * disabled.
     */
    public static boolean checkForUpdatesIfLongTimeAgo(Context context){
        int scheduleInterval = getScheduleInterval(context);
        if (scheduleInterval != DO_NOT_SYNCHRONIZE) {
            boolean doImmediateUpdate = false;
            Date lastSuccessfulConnection = getLastSuccessfulConnection(context);
            Calendar cal = new GregorianCalendar();
            // Calendar.add with a negative hour count rolls back across day and month boundaries.
            cal.add(Calendar.HOUR_OF_DAY, -scheduleInterval);
            Date someDaysAgo = cal.getTime();
            Log.d("wiadomoscizpabianic", "PreferencesInterface.checkForUpdatesIfLongTimeAgo - someDaysAgo: " + someDaysAgo);
            Log.d("wiadomoscizpabianic", "PreferencesInterface.checkForUpdatesIfLongTimeAgo - lastTime: " + lastSuccessfulConnection);
            if (someDaysAgo.compareTo(lastSuccessfulConnection) > 0) {
                Log.d("wiadomoscizpabianic", "PreferencesInterface.checkForUpdatesIfLongTimeAgo - updating immediately");
                doImmediateUpdate = true;
            }
            return doImmediateUpdate;
        }
        return false;
    }

    public static int getLatestUnreadNewsCounter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stringValue = preferences.getString("preferences_latest_news_counter", "0");
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getLatestUnreadNewsCounter - preferences_latest_news_counter: " + stringValue);
        if(stringValue == null){
            stringValue = "0";
        }
        return Integer.parseInt(stringValue);
    }

    public static void setLatestUnreadNewsCounter(Context context, int counter)
    {
        // Written as decimal text so getLatestUnreadNewsCounter can parse it back, e.g. 12 becomes
        // "12".
        String counterSt = counter + "";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_latest_news_counter", counterSt).
                apply();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.setLatestUnreadNewsCounter: " + counterSt);
    }

    public static String getLastOpenedNews(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastOpenNews = preferences.getString("last_open_news", "");
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getLastOpenedNews: " + lastOpenNews);
        return lastOpenNews;
    }

    public static void setLastOpenedNews(Context context, String url)
    {
        // A null url removes the key, after which getLastOpenedNews falls back to its default.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_open_news", url).
                apply();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.setLastOpenedNews: " + url);
    }

    public static boolean isSyncInProgress(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Flags are persisted, so they outlive the process and stay set until the matching setter
        // clears them.
        boolean isSyncInProgress = preferences.getBoolean("sync_in_progress", false);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.isSyncInProgress:" + isSyncInProgress);
        return isSyncInProgress;
    }

    public static void setSyncInProgress(Context context, boolean isSyncInProgress)
    {
        // Because apply() updates memory first, a getter called right after sees the new value
        // even before it reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_in_progress", isSyncInProgress).
                apply();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.setSyncInProgress:" + isSyncInProgress);
    }


    public static boolean isImagesTaskInProgress(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isImagesTaskInProgress = preferences.getBoolean("image_task_in_progress", false);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.isImagesTaskInProgress:" + isImagesTaskInProgress);
        return isImagesTaskInProgress;
    }

    public static void setImagesTaskInProgress(Context context, boolean isImagesTaskInProgress)
    {
        // Same persisted-flag pattern as the sync flag, under its own key, so image work and feed
        // sync are tracked separately.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("image_task_in_progress", isImagesTaskInProgress).
                apply();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.setImagesTaskInProgress:" + isImagesTaskInProgress);
    }

    public static void setSearchedFor(Context context, String searched)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_frase_searched", searched).
                apply();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.setSearchedFor: " + searched);
    }

    public static String getSearchedFor(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String searchedFor = preferences.getString("last_frase_searched", "");
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getSearchedFor: " + searchedFor);
        return searchedFor;
    }

    public static boolean getObserveSystemSyncSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bValue = preferences.getBoolean("preferences_observe_system_sync_settings", false);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getObserveSystemSyncSettings - preferences_observe_system_sync_settings:" + bValue);
        return bValue;
    }

    public static boolean isFeedSyncEnabled(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Any key without a stored value reports true, so feeds with no saved setting count as
        // enabled.
        boolean feedEnabled = preferences.getBoolean(key, true);
        Log.d("wiadomoscizpabianic", "PreferencesInterface.isFeedSyncEnabled:" + feedEnabled);
        return feedEnabled;
    }

    public static int getCorruptedNews(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same string-backed int storage as the unread counter, and setCorruptedNews writes the
        // decimal text back.
        String stringValue = preferences.getString("preferences_corrupted_news", "0");
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getCorruptedNews - preferences_corrupted_news: " + stringValue);
        if(stringValue == null){
            stringValue = "0";
        }
        return Integer.parseInt(stringValue);
    }

    public static void setCorruptedNews(Context context, int counter)
    {
        String counterSt = counter + "";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_corrupted_news", counterSt).
                apply();
        Log.d("wiadomoscizpabianic", "PreferencesInterface.setCorruptedNews: " + counterSt);
    }

    public static boolean getEnableErrorLogging(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Key and default come from string resources. Boolean.parseBoolean reads any default other
        // than "true", ignoring case, as false.
        String key = context.getString(R.string.pref_enable_error_logging_key);
        String defaultValue = context.getString(R.string.pref_enable_error_logging_default);
        boolean value = preferences.getBoolean(key, Boolean.parseBoolean(defaultValue));
        Log.d("wiadomoscizpabianic", "PreferencesInterface.getEnableErrorLogging: " + value);
        return value;
    }

}
