/*
 * Rewarded ad load callback that picks the target by mode: a MultiToneActivity (0), NoiseActivity
 * (1), ProgrammerActivity (2) or ToneActivity (any other value). On load, d stores the sr ad, sets
 * that activity's status field to -1, and puts a com.google.ads.mediation.d built from this and a
 * per-activity number into the ad's c.r field. On failure, b writes the error code into the same
 * status field. The status field differs per activity: adState, selectedIndex or rewardState.
 */
package app.audio;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.internal.ads.sr;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.NoiseActivity;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.ToneActivity;
import com.google.android.gms.ads.LoadAdError;
import l2.b_2;

public final class RewardedAdCallback extends b_2
{
    public final int mode;

    public final Activity activity;

    public RewardedAdCallback( Activity activity, int  mode )
    {
        super();
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public void d( Object loadedAd )
    {
        switch ( mode )
        {
            // Only this branch stores the ad without writing a log line.
            case 0:
                sr multiToneAd = (sr) loadedAd;

                MultiToneActivity multiToneActivity = (MultiToneActivity) activity;
                multiToneActivity.adState           = -1;
                multiToneActivity.rewardedAd        = multiToneAd;

                // The numbers 2, 3, 4 and 7 used across the branches differ from the 1, 5 and 6
                // used by the interstitial callback.
                multiToneAd.c.r = new com.google.ads.mediation.d( this, 2);
                break;

            case 1:
                sr noiseAd   = (sr) loadedAd;

                NoiseActivity noiseActivity = (NoiseActivity) activity;
                noiseActivity.adState       = -1;
                noiseActivity.rewardedAd    = noiseAd;

                Log.d("AdMob","Rewarded ad was loaded.");

                noiseActivity.rewardedAd.c.r = new com.google.ads.mediation.d( this, 3 );
                break;

            case 2:
                sr programmerAd   = (sr) loadedAd;

                ProgrammerActivity programmerActivity = (ProgrammerActivity) activity;
                // For the ProgrammerActivity, the load status is kept in selectedIndex rather than
                // in an adState field.
                programmerActivity.selectedIndex  = -1;
                programmerActivity.rewardedAd     = programmerAd;

                Log.d("AdMob","Rewarded ad was loaded.");

                programmerActivity.rewardedAd.c.r = new com.google.ads.mediation.d( this, 4 );
        	    break;
            // Every mode other than 0, 1 and 2 lands here and casts the activity to ToneActivity.
            default:
                sr toneAd             = (sr) loadedAd;

                ToneActivity toneActivity          = (ToneActivity) activity;
                toneActivity.rewardState = -1;
                toneActivity.rewardedAd = toneAd;
                Log.d("AdMob","Rewarded ad as loaded.");

                toneActivity.rewardedAd.c.r = new com.google.ads.mediation.d( this, 7 );
        }
    }

    /* called when the requested ad was not loaded
    * ------------------------------------------------  */
    @Override
    public void b( LoadAdError adError )
    {
        // Each branch nulls the activity's rewarded ad and writes the error code into the same
        // field that a successful load sets to -1.
        switch ( mode )
        {
            case 0:
                {
                    MultiToneActivity multiToneActivity = (MultiToneActivity) activity;
                    // The code is stored first, and the log line reads it back from adState.
                    multiToneActivity.adState = adError.getCode();
                    multiToneActivity.rewardedAd = null;
                    Log.d("AdMob",
                            String.format("Rewarded ad failed to load: code: %d, %s",
                                    multiToneActivity.adState,
                                    adError.getMessage()));
                }
                break;
            case 1:
                // Unlike modes 0 and 2, the noise branch logs only the message and not the code.
                NoiseActivity noiseActivity = (NoiseActivity) activity;
                noiseActivity.adState = adError.getCode();
                noiseActivity.rewardedAd = null;
                Log.d("AdMob", "onAdFailedToLoad " + adError.getMessage() );
                break;

            case 2:
                {
                    ProgrammerActivity programmerActivity = (ProgrammerActivity) activity;
                    programmerActivity.selectedIndex = adError.getCode();
                    programmerActivity.rewardedAd = null;
                    Log.d("AdMob",
                            String.format("Rewarded ad failed to load: code: %d, %s",
                                    programmerActivity.selectedIndex,
                                    adError.getMessage()));
                }
                break;

            // Any unhandled mode casts to ToneActivity, so a mismatched activity throws
            // ClassCastException here, just as in d.
            default:
                ToneActivity toneActivity = (ToneActivity) activity;
                toneActivity.rewardState = adError.getCode();
                toneActivity.rewardedAd = null;
                Log.d("AdMob", "Rewarded ad failed to load: " + adError.getMessage());
        }
    }
}
