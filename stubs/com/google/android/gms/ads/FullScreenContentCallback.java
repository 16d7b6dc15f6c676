/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. There is no ad service on
 * this host: every load fails, reported on the main thread as the SDK does.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}
