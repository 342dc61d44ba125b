/*
 * Stand-in for Google Mobile Ads (not served by any registry here; an ad service is not rebuilt).
 * Callbacks that AdView and InterstitialAd of this stand-in call; the app overrides the ones it needs.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
