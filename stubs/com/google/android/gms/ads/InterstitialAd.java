/*
 * Stand-in for Google Mobile Ads (not served by any registry here; an ad service is not rebuilt).
 * A full-screen ad with no network and no content: loadAd makes it loaded at once, and show()
 * closes it at once, so the listener's onAdClosed runs as after a real ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        if (mListener != null) {
            mListener.onAdClosed();
        }
    }
}
