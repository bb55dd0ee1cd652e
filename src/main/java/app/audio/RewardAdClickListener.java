/*
 * Answers a ToneActivity's rewarded-ad question: action 0 accepts, any other value declines, and
 * the button index is ignored. Accepting calls b on a loaded rewardedAd with a TaggedDelegate and
 * turns interstitialEnabled off. Declining applies playTimeWithoutReward as a time limit, turns
 * interstitials back on and sets adState from the noCountdown resource. Both pass an Answer bundle
 * to mFirebaseAnalytics under the same event name.
 */
package app.audio;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.ads.sr;
import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.ToneActivity;

import webview.TaggedDelegate;

@SuppressWarnings("all")
public final class RewardAdClickListener implements DialogInterface.OnClickListener
{
    public final int action;
    public final ToneActivity activity;

    public RewardAdClickListener(ToneActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        switch (action)
        {
            case 0:
                final ToneActivity activity = this.activity;
                // Without a loaded ad, only a debug line is logged; YES is still recorded and
                // interstitials are still turned off.
                final sr rewardedAd = activity.rewardedAd;

                if (rewardedAd != null)
                    rewardedAd.b(activity, new TaggedDelegate(25, activity));
                else
                    Log.d("AdMob", "The rewarded ad wasn't ready yet.");

                activity.interstitialEnabled = false;

                Bundle params = new Bundle();
                params.putString("Answer", "YES");
                activity.mFirebaseAnalytics.a(params, "WantToSeeRewardAdQuestion");
                break;

            default:
                int playTime = ToneActivity.playTimeWithoutReward;
                this.activity.applyTimeLimit(playTime, true);
                this.activity.interstitialEnabled = true;
                this.activity.adState = this.activity.resources.getInteger(R.integer.noCountdown);

                params = new Bundle();
                params.putString("Answer", "NO");
                this.activity.mFirebaseAnalytics.a(params, "WantToSeeRewardAdQuestion");
        }
    }
}
