package com.google.android.gms.internal.ads;

import l2.a_2;

/**
 * Stand-in for Google Mobile Ads' interstitial ad as loaded by adloading.InterstitialLoader.
 */
public final class im extends a_2 {
    public final String adUnitId;

    public im(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
