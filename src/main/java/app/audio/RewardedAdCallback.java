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

/**
 * mode selects the activity type: 0 MultiToneActivity, 1 NoiseActivity, 2 ProgrammerActivity, any
 * other value ToneActivity. A mismatched pair fails on the cast.
 */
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
            case 0:
                sr rewardedAd0 = (sr) loadedAd;

                MultiToneActivity activity0 = (MultiToneActivity) activity;
                // The status field is set to -1 on a successful load and to the error code on a
                // failed one. Its value therefore tells a loaded ad apart from the last failure.
                activity0.adState           = -1;
                activity0.rewardedAd        = rewardedAd0;

                // The integer passed with this instance differs per mode (2, 3, 4, 7) and is
                // stored in c.r of the loaded ad.
                rewardedAd0.c.r = new com.google.ads.mediation.d( this, 2);
                break;

            case 1:
                sr rewardedAd1   = (sr) loadedAd;

                NoiseActivity activity1 = (NoiseActivity) activity;
                activity1.adState       = -1;
                activity1.rewardedAd    = rewardedAd1;

                Log.d("AdMob","Rewarded ad was loaded.");

                activity1.rewardedAd.c.r = new com.google.ads.mediation.d( this, 3 );
                break;

            case 2:
                sr rewardedAd2   = (sr) loadedAd;

                ProgrammerActivity activity2 = (ProgrammerActivity) activity;
                // For ProgrammerActivity the load status goes into selectedIndex. After any load
                // attempt that field holds -1 or an error code.
                activity2.selectedIndex  = -1;
                activity2.rewardedAd     = rewardedAd2;

                Log.d("AdMob","Rewarded ad was loaded.");

                activity2.rewardedAd.c.r = new com.google.ads.mediation.d( this, 4 );
        	    break;
            default:
                sr rewardedAd3             = (sr) loadedAd;

                ToneActivity activity3          = (ToneActivity) activity;
                activity3.rewardState = -1;
                activity3.rewardedAd = rewardedAd3;
                Log.d("AdMob","Rewarded ad as loaded.");

                activity3.rewardedAd.c.r = new com.google.ads.mediation.d( this, 7 );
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
                    MultiToneActivity activity0 = (MultiToneActivity) activity;
                    activity0.adState = adError.getCode();
                    activity0.rewardedAd = null;
                    // The code in the message is read back from the field that was just written.
                    Log.d("AdMob",
                            String.format("Rewarded ad failed to load: code: %d, %s",
                                    activity0.adState,
                                    adError.getMessage()));
                }
                break;
            case 1:
                NoiseActivity activity1 = (NoiseActivity) activity;
                activity1.adState = adError.getCode();
                activity1.rewardedAd = null;
                Log.d("AdMob", "onAdFailedToLoad " + adError.getMessage() );
                break;

            case 2:
                {
                    ProgrammerActivity activity2 = (ProgrammerActivity) activity;
                    activity2.selectedIndex = adError.getCode();
                    activity2.rewardedAd = null;
                    Log.d("AdMob",
                            String.format("Rewarded ad failed to load: code: %d, %s",
                                    activity2.selectedIndex,
                                    adError.getMessage()));
                }
                break;

            default:
                ToneActivity activity3 = (ToneActivity) activity;
                activity3.rewardState = adError.getCode();
                activity3.rewardedAd = null;
                Log.d("AdMob", "Rewarded ad failed to load: " + adError.getMessage());
        }
    }
}
