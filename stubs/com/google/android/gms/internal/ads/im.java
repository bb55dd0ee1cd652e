package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Stand-in for Google Mobile Ads' interstitial ad as loaded by InterstitialAd.load.
 */
public final class im extends InterstitialAd {
    public final String adUnitId;

    public im(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
