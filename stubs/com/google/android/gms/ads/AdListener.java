package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (the real SDK is not served). The stand-in ad
 * service never answers, so none of these callbacks is ever called.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
