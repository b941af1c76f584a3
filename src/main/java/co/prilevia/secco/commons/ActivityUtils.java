/*
 * Runs the steps activities call at fixed moments: when the main activity is created it starts the
 * rate prompt and builds a WhiteListDialog. For ads it builds an AdUtils, either around a banner
 * container or around a preference fragment.
 */
package co.prilevia.secco.commons;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragmentCompat;

import co.prilevia.secco.news.dialogs.WhiteListDialog;

public class ActivityUtils {
    public static void onMainActivityCreated(final Activity activity) {
        ActivityUtils.rateThisApp(activity);
        new WhiteListDialog(activity, false);
    }

    public static void showAd(final Activity activity, final FrameLayout adContainerView) {
        new AdUtils(activity, adContainerView);
    }

    public static void onGeneralPreferenceFragmentCreated(final Activity activity, final PreferenceFragmentCompat preferenceFragmentCompat) {
        new AdUtils(activity, preferenceFragmentCompat);
    }

    private static void rateThisApp(final Context context) {
        // The rate prompt is given its config before onCreate, and showRateDialogIfNeeded runs
        // after onCreate, in that order.
        final RateThisApp.Config config = new RateThisApp.Config(30, 50);
        RateThisApp.init(config);

        RateThisApp.onCreate(context);
        RateThisApp.showRateDialogIfNeeded(context);
    }
}
