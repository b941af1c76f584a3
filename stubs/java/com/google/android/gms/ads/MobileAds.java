// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no SDK to start, the
// configuration is not used.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
