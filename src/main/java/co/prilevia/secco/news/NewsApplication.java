package co.prilevia.secco.news;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import co.prilevia.secco.news.utils.PreferencesInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * App base
 *
 */
public class NewsApplication extends Application {

    /**
     * Called when the application is starting, before any other application objects have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Collection follows the user's opt-in and is decided before any other work can crash.
        boolean enableErrorLogging = PreferencesInterface.getEnableErrorLogging(this.getBaseContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enableErrorLogging);
        Log.d("wiadomoscizpabianic", "Application starting logging - " + enableErrorLogging);
        //reset the in-progress flags on start
        PreferencesInterface.setSyncInProgress(this, false);
        PreferencesInterface.setImagesTaskInProgress(this, false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before classes in secondary dex files load.
        MultiDex.install(this);
    }
}
