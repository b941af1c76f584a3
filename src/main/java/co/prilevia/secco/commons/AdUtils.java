/*
 * Decides whether to show banner ads and the privacy-options setting, based on the pro flag and on
 * consent gathered through the User Messaging Platform. The container constructor hides the
 * container for pro users. Otherwise it requests a consent update, shows the consent form if one
 * is required, records whether privacy options are required, and loads an adaptive banner once ads
 * may be requested. The preference constructor reads that recorded flag, which is static and so
 * shared with earlier container instances. It then either wires the ads preference to the privacy
 * options form or strips it from its category.
 */
package co.prilevia.secco.commons;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import co.prilevia.secco.news.utils.Utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdUtils {

    private static final String CLASS_NAME = "AdUtils ";
    /**
     * Static, so a value written by a container instance's consent callback is seen by later
     * preference instances; until such a callback runs it stays true, so a non-pro preference
     * screen keeps the button wired.
     */
    private static boolean isPrivacyOptionsRequired = true;

    /**
     * Per instance: getAndSet lets only the first showMyAd call initialize the SDK and build the
     * banner, even if the consent callback fires again.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private final FrameLayout adContainerView;
    private final Activity activity;

    /**
     * Read once when the instance is built; a later change is not seen by this instance.
     */
    private final boolean isPro = Utils.isProInstalled();

    /**
     * Container path: adContainerView must be non-null, since the pro branch calls setVisibility
     * on it directly.
     */
    public AdUtils(final Activity activity, final FrameLayout adContainerView) {
        this.adContainerView = adContainerView;
        this.activity = activity;
        this.loadAdForActivity(adContainerView);
    }

    /**
     * Preference path: the container is null and this constructor never reaches showMyAd.
     */
    public AdUtils(final Activity activity, final PreferenceFragmentCompat preferenceFragmentCompat) {
        adContainerView = null;
        this.activity = activity;
        preferenceActivityAdsSetting(preferenceFragmentCompat);
    }

    private void preferenceActivityAdsSetting(final PreferenceFragmentCompat preferenceFragmentCompat) {

        Log.d("wiadomoscizpabianic", CLASS_NAME + "preferenceActivityAdsSetting isPrivacyOptionsRequired: " + isPrivacyOptionsRequired + " isPro " + isPro);

        // May be null if the fragment has no preference with this key; both branches check for
        // that.
        final Preference button = preferenceFragmentCompat.findPreference("preference_ads");

        // The button is kept and wired only for a non-pro user who needs privacy options; in every
        // other case it is removed and the category title blanked.
        if (isPrivacyOptionsRequired && !isPro) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "preferenceActivityAdsSetting ON CLICK");
            if (button != null) {
                // Set the consent form button to launch the privacy options form when clicked.
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UserMessagingPlatform.showPrivacyOptionsForm(
                                activity,
                                formError -> {
                                    if (formError != null) {
                                        Log.w("wiadomoscizpabianic", CLASS_NAME + String.format(" %s: %s", formError.getErrorCode(), formError.getMessage()));
                                    }
                                });
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
            }
        } else {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "preferenceActivityAdsSetting HIDE");
            final PreferenceCategory preferenceCategory = preferenceFragmentCompat.findPreference("category_ads");
            if (preferenceCategory != null) {
                // The category itself stays; only its title is set to empty.
                preferenceCategory.setTitle("");
                if (button != null) {
                    preferenceCategory.removePreference(button);
                }
            }
        }
    }

    private void loadAdForActivity(final FrameLayout adContainerView) {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "loadAdForActivity isPro " + isPro);
        // A pro user gets no consent request and no ad; the container is simply hidden.
        if (isPro) {
            adContainerView.setVisibility(View.GONE);
        } else {
            loadUserConsent();
        }
    }

    private void loadUserConsent() {
        Log.i("wiadomoscizpabianic", CLASS_NAME + "loadUserConsent");

        // Default parameters with no extra settings.
        final ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        // Asynchronous: both listeners run later, so the constructor returns before consent, the
        // flag update or any ad load happen.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                            // A form error is only logged; the status read and ad check below
                            // still run.
                            if (formError != null) {
                                Log.w("wiadomoscizpabianic", CLASS_NAME + String.format(" %s: %s", formError.getErrorCode(), formError.getMessage()));
                            }

                            // Written after the form closes or fails; this is the value the
                            // preference path reads later.
                            isPrivacyOptionsRequired = consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

                            // Show the ad only once consent allows requesting ads.
                            if (consentInformation.canRequestAds()) {
                                // If ads cannot be requested, nothing is loaded and the container
                                // stays empty.
                                showMyAd();
                            }
                        });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                        // On failure there is no form, no flag update and no ad; the container
                        // stays empty.
                        Log.w("wiadomoscizpabianic", CLASS_NAME + String.format(" %s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                    }
                });
    }

    private void showMyAd() {
        Log.d("wiadomoscizpabianic", CLASS_NAME + "showMyAd " + isMobileAdsInitializeCalled);
        // Returns at once on every call after the first for this instance.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity);

        // Null for preference instances, which only log an error here.
        if (adContainerView != null) {
            Log.d("wiadomoscizpabianic", CLASS_NAME + "showMyAd adView exists");
            // Create an ad.
            final AdView adView = new AdView(activity);
            // The view is added to the container before loading, so it appears in place once
            // filled.
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adContainerView.addView(adView);

            // Devices in this list receive test ads; the configuration is applied globally through
            // MobileAds before the request is built.
            List<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("FD82953F1AF768A3BE101420209C6851");
            testDeviceIds.add("CCDCB7B0EA9CDBD1663442C92B9AD378");
            testDeviceIds.add("790B01DCB675A63183703E765D98FC64");
            testDeviceIds.add("4DEBE43AE6EACB15094E0CF8C6F651AE");
            testDeviceIds.add("0F1350372F2382A13E1355CF01818A9F");
            testDeviceIds.add("D75108A89729C33517586F25FB95F92F");
            testDeviceIds.add("0643B6E4451AD97CDFBBA1287113F386");
            testDeviceIds.add("DA8658D349AE538C9F463F4229E4D1CF");

            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            // Start loading the ad in the background.
            final AdRequest adRequest = new AdRequest.Builder().build();
            // Logs whether the current device counts as a test device for this request.
            Log.d("wiadomoscizpabianic", CLASS_NAME + "showMyAd adRequest.isTestDevice " + adRequest.isTestDevice(activity));
            // The size must be set before loadAd is called.
            adView.setAdSize(getAdSize());
            adView.loadAd(adRequest);

        } else {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "showMyAd adView DOES NOT exist");
        }
    }

    /**
     * Converts the screen width from pixels to density-independent units, for example 1080 px at
     * density 2.625 gives 411.43, truncated to 411. It then asks for an anchored adaptive banner
     * of that width in the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
