package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.d;
import com.google.android.gms.internal.ads.im;

import adrequest.AdRequestData;
import l2.b_2;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd: load(...) succeeds and the callback gets the ad
 * on the main thread; show(activity) reports the ad shown and then dismissed to the full screen
 * content callback.
 */
public abstract class InterstitialAd {
    public d callback;

    public static void load(Context context, String adUnitId, AdRequestData request, final b_2 callback) {
        final im ad = new im(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.d(ad);
            }
        });
    }

    public void setFullScreenContentCallback(d fullScreenContentCallback) {
        callback = fullScreenContentCallback;
    }

    public void show(Activity activity) {
        // Both callbacks run at once inside show. The real ad reports dismissal only after the
        // user closes its screen.
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
