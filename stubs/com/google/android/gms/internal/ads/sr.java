package com.google.android.gms.internal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.d;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import adrequest.AdRequestData;
import l2.b_2;

/**
 * Stand-in for Google Mobile Ads' RewardedAd. a(...) loads one: the load succeeds and the callback
 * gets the ad on the main thread. b(...) shows it later on the main thread, as the ad's screen would: shown, the reward listener is called once with
 * REWARD_AMOUNT, then dismissed. c.r is the full screen content callback.
 */
public final class sr {
    public static final int REWARD_AMOUNT = 10;

    public static final class Content {
        public d r;
    }

    public final String adUnitId;
    public final Content c = new Content();

    public sr(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void a(Context context, String adUnitId, AdRequestData request, final b_2 callback) {
        final sr ad = new sr(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.d(ad);
            }
        });
    }

    public void b(Activity activity, final OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (c.r != null) {
                    c.r.onAdShowedFullScreenContent();
                }
                // Granted every time with nothing watched, unlike the real rewarded ad, which
                // calls the listener only once the reward is earned.
                listener.i(new bf0(REWARD_AMOUNT));
                if (c.r != null) {
                    c.r.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
