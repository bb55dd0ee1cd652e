/*
 * Handles dialog button presses for a MultiToneActivity, with the branch chosen by the action code
 * set at construction. Codes 0 and 1 answer the rewarded-ad question, and code 2 and any other
 * value answer the reset-consent dialog. Each branch changes activity state, then passes a Bundle
 * with an "Answer" of YES or NO and the event name to the activity's analytics object. The pressed
 * button index is ignored, so each button needs its own listener instance.
 */
package app.audio;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.callback.MultiCallback;
import com.google.android.gms.internal.ads.sr;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.R;

@SuppressWarnings("all")
public final class ConsentDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Selects the branch: 0 accepts and 1 declines the rewarded-ad question, 2 accepts a consent
     * reset, and any other value declines it.
     */
    public final int action;
    public final MultiToneActivity activity;

    public ConsentDialogListener(MultiToneActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        Bundle params;

        switch (action)
        {
            case 0:

                final MultiToneActivity activity = this.activity;
                final sr rewardedAd = activity.rewardedAd;

                // With no rewardedAd loaded, nothing is started, but tipsVisible is still cleared
                // and YES is still recorded.
                if (rewardedAd != null)
                    rewardedAd.b(activity, new MultiCallback(17, activity));

                activity.tipsVisible = false;

                params = new Bundle();
                params.putString("Answer", "YES");
                activity.analytics.a(params, "WantToSeeRewardAdQuestion");
                break;

            case 1:
                // Declining falls back to the free play limit, passes true to applyTimeLimit and
                // turns tips back on.
                int playTime = MultiToneActivity.freePlayLimit;
                this.activity.applyTimeLimit(playTime, true);
                this.activity.tipsVisible = true;
                this.activity.resources.getInteger(R.integer.noCountdown);

                params = new Bundle();
                params.putString("Answer", "NO");
                this.activity.analytics.a(params, "WantToSeeRewardAdQuestion");
                break;

            case 2:

                final MultiToneActivity multiToneActivity = this.activity;
                final SharedPreferences.Editor prefEditor = ((SharedPreferences)multiToneActivity.settingsHelper.preferences).edit();
                // apply writes the flag asynchronously, before finish() closes the activity.
                prefEditor.putBoolean("resetConsent", true);
                prefEditor.apply();

                multiToneActivity.finish();

                params = new Bundle();
                params.putString("Answer", "YES");
                multiToneActivity.analytics.a(params, "ResetAdsConsentDialog");
                break;

            default:
                // Same limit and tips handling as action 1, but recorded under the reset-consent
                // event.
                int playTime2 = MultiToneActivity.freePlayLimit;
                this.activity.applyTimeLimit(playTime2, true);
                this.activity.tipsVisible = true;

                params = new Bundle();
                params.putString("Answer", "NO");
                this.activity.analytics.a(params, "ResetAdsConsentDialog");
        }
    }
}
