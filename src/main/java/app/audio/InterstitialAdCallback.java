/*
 * Ad load callback. On success, d stores the loaded interstitial on the activity picked by mode
 * and attaches a full-screen content callback. On failure, b clears that activity's
 * interstitialAd. Mode 0 targets a MultiToneActivity, 1 a ProgrammerActivity and any other value a
 * ToneActivity, and a mismatched activity throws ClassCastException.
 */
package app.audio;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.internal.ads.im;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.ToneActivity;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import l2.b_2;

public final class InterstitialAdCallback extends b_2
{
    public final int mode;

    public final Activity activity;

    public InterstitialAdCallback( Activity activity, int  mode )
    {
        super();
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public void d( Object loadedAd )
    {
        // The loaded object is cast to InterstitialAd to attach the callback, and to im to fit the
        // activity field.
        switch ( mode )
        {
            case 0:
                InterstitialAd multiToneAd = (InterstitialAd) loadedAd;
                
                MultiToneActivity multiToneActivity = (MultiToneActivity) activity;
                multiToneActivity.interstitialAd = (im) multiToneAd;

                // Each branch passes this object with a different number, 1, 5 or 6, to
                // com.google.ads.mediation.d.
                multiToneAd.setFullScreenContentCallback(new com.google.ads.mediation.d( this, 1));
        	    break;
            
            case 1:
                InterstitialAd programmerAd = (InterstitialAd) loadedAd;
                
                ProgrammerActivity programmerActivity = (ProgrammerActivity) activity;
                programmerActivity.interstitialAd = (im) programmerAd;
                
                Log.d("AdMob", "The interstitial ad was loaded");

                programmerActivity.interstitialAd.setFullScreenContentCallback(new com.google.ads.mediation.d( this, 5));
                break;
                
            default:
                InterstitialAd toneAd = (InterstitialAd) loadedAd;
                
                //let's set the ad which we have just loaded in our activity
                //--------------------------------------------------------------------------------
                ToneActivity toneActivity = (ToneActivity) activity;
                toneActivity.interstitialAd = (im) toneAd;

                Log.d("AdMob","Interstitial ad was loaded");
                
                toneActivity.interstitialAd.setFullScreenContentCallback(new com.google.ads.mediation.d( this, 6));
        	    break;
            
        }
    }

    @Override
    public void b( LoadAdError adError )
    {
        // Clearing the field leaves the activity with no ad after a failed load. Only the mode 0
        // branch skips logging the error message.
        switch ( mode )
        {
            case 0:
                ((MultiToneActivity) activity).interstitialAd = null;
                break;
            case 1:
                Log.d("AdMob", adError.getMessage());
                ((ProgrammerActivity) activity).interstitialAd = null;
                break;
            default:
                Log.d( "AdMob", adError.getMessage() );
                ((ToneActivity) activity).interstitialAd = null;
                break;
        }
    }
}
