/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. There is no ad service on
 * this host: every load fails, reported on the main thread as the SDK does.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}

    public void onAdOpened() {}

    public void onAdLoaded() {}

    public void onAdClicked() {}

    public void onAdImpression() {}
}
