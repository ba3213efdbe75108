// Stand-in for Google's Mobile Ads AdListener: no ad is shown, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
