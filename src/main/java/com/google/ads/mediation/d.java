/*
 * Receives the two full screen callbacks of a shown ad. Showing only logs under the tag "AdMob",
 * while dismissal reaches the screen through owner's activity field and clears the ad it holds.
 * kind picks both the cast of owner, to InterstitialAdCallback or RewardedAdCallback, and which
 * activity class and field are cleared.
 */
package com.google.ads.mediation;

import android.util.Log;

import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.ToneActivity;

import app.audio.InterstitialAdCallback;
import app.audio.RewardedAdCallback;

/**
 * The app's full screen content callback for a loaded ad; owner is the load callback that set it.
 * Kinds 1, 5 and 6 are the interstitials of MultiToneActivity, ProgrammerActivity and
 * ToneActivity; kinds 2, 3, 4 and 7 the rewarded ads of MultiToneActivity, NoiseActivity,
 * ProgrammerActivity and ToneActivity. A dismissed ad is dropped, so the screen loads a new one.
 */
public class d {
    public final Object owner;
    public final int kind;

    public d(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    /**
     * Only logs; the activity's ad field is left as it is while the ad shows.
     */
    public void onAdShowedFullScreenContent() {
        Log.d("AdMob", "Ad showed fullscreen content.");
    }

    public void onAdDismissedFullScreenContent() {
        Log.d("AdMob", "Ad dismissed fullscreen content.");
        // kind and owner must match: an interstitial kind with a RewardedAdCallback owner, or the
        // reverse, fails the cast.
        switch (kind) {
            case 1:
                ((MultiToneActivity) ((InterstitialAdCallback) owner).activity).interstitialAd = null;
                break;
            case 5:
                ((ProgrammerActivity) ((InterstitialAdCallback) owner).activity).interstitialAd = null;
                break;
            case 6:
                ((ToneActivity) ((InterstitialAdCallback) owner).activity).interstitialAd = null;
                break;
            case 2:
                ((MultiToneActivity) ((RewardedAdCallback) owner).activity).rewardedAd = null;
                break;
            case 3:
                ((NoiseActivity) ((RewardedAdCallback) owner).activity).rewardedAd = null;
                break;
            case 4:
                ((ProgrammerActivity) ((RewardedAdCallback) owner).activity).rewardedAd = null;
                break;
            // default covers kind 7, and every unlisted kind takes this path too.
            default:
                ((ToneActivity) ((RewardedAdCallback) owner).activity).rewardedAd = null;
        }
    }
}
