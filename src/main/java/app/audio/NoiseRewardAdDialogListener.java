/*
 * Acts on the answer to the rewarded-ad question. Declining resumes play under the no-reward
 * limit, while accepting passes this activity and a kind 20 ObjectHolder to the loaded ad.
 */
package app.audio;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import app.core.ObjectHolder;
import com.google.android.gms.internal.ads.sr;
import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.R;

/**
 * Handles both buttons of the dialog asking whether to watch a rewarded ad. mode 0 is "no"; any
 * other value is "yes". Both record the answer to analytics.
 */
public final class NoiseRewardAdDialogListener implements android.content.DialogInterface.OnClickListener {
	public final NoiseActivity activity;
	public final int mode;

	public NoiseRewardAdDialogListener(NoiseActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	/**
	 * which is ignored; only mode tells the buttons apart, so each button needs its own instance.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch(mode) {
			case 0: {
				// Declining applies the no-reward play limit and resets rewardCredits to
				// noCountdown. Playback resumes only if the user had already pressed play.
				activity.enforceTimeLimit(NoiseActivity.playTimeNoReward, true);
				activity.rewardCredits = activity.resources.getInteger(R.integer.noCountdown);

				if (activity.userPressedPlay) {
					activity.startPlayback();
				}

				Bundle bundle = new Bundle();
				bundle.putString("Answer", "NO");
				activity.analytics.a(bundle, "WantToSeeRewardAdQuestion");
				break;
			}
			default: {
				// Read once into a local, so the null test and the call use the same reference.
				final sr rewardedAd = activity.rewardedAd;
				// With no loaded ad only a debug line is logged, but the YES answer is still
				// recorded below.
				if (rewardedAd != null) {
					// Kind 20 selects the branch of ObjectHolder.i that sets the no-ads window on
					// NoiseActivity and starts a pending play.
					rewardedAd.b(activity, new ObjectHolder(20, activity));
				} else {
					Log.d("AdMob", "The rewarded ad wasn't ready yet.");
				}

				Bundle bundle = new Bundle();
				bundle.putString("Answer", "YES");
				activity.analytics.a(bundle, "WantToSeeRewardAdQuestion");
				break;
			}
		}
	}
}
