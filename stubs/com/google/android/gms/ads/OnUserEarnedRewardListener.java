package com.google.android.gms.ads;

import com.google.android.gms.internal.ads.bf0;

/**
 * Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (the app's listeners implement it
 * under its obfuscated method name i).
 */
public interface OnUserEarnedRewardListener {
    void i(bf0 reward);
}
