// Stand-in for Google's Mobile Ads MobileAds: initialising does nothing, there is no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
