/*
 * Handles the two answers to a question on whether to watch a rewarded ad in ProgrammerActivity.
 * Mode 0 (yes) shows the ad if one is held, builds a u0_2 from analytics.a and passes it to that
 * client, and sets canPlay to false. Any other mode (no) copies playTimeNoReward into
 * infinityTime, sets canPlay to true and resets freePlaysLeft from the noCountdown resource. Both
 * answers log a WantToSeeRewardAdQuestion event whose Answer parameter is YES or NO.
 */
package app.audio;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.ads.sr;
import com.google.android.gms.internal.measurement.i1_2;
import com.google.android.gms.internal.measurement.u0_2;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.R;

import app.core.ObjectHolder;

public final class RewardAdDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ProgrammerActivity activity;

    public RewardAdDialogListener(ProgrammerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                ProgrammerActivity context = activity;
                sr rewardedAd = context.rewardedAd;
                // With no rewardedAd the ad step is only logged, yet canPlay still becomes false
                // below.
                if (rewardedAd != null) {
                    // ObjectHolder mode 22 wraps the activity and is passed to rewardedAd.b
                    // together with it.
                    ObjectHolder objectHolder = new ObjectHolder(22, context);
                    rewardedAd.b(context, objectHolder);
                } else {
                    String TAG = "AdMob";
                    Log.d(TAG, "The rewarded ad wasn't ready yet.");
                }
                i1_2 measurementClient = context.analytics.a;
                u0_2 eventScope = new u0_2(measurementClient);
                measurementClient.a(eventScope);
                context.canPlay = false;
                final String answerKey = "Answer";
                Bundle params = new Bundle();
                params.putString(answerKey, "YES");
                context.analytics.a(params, "WantToSeeRewardAdQuestion");
                break;
            }

            default:
                // playTimeNoReward is a static value on ProgrammerActivity, copied into this
                // activity's infinityTime.
                double value = ProgrammerActivity.playTimeNoReward;
                ProgrammerActivity a = activity;
                a.infinityTime = value;
                a.canPlay = true;
                a.freePlaysLeft = a.resources.getInteger(R.integer.noCountdown);
                final String answerKey = "Answer";
                Bundle params = new Bundle();
                params.putString(answerKey, "NO");
                a.analytics.a(params, "WantToSeeRewardAdQuestion");
        }
    }
}
