package app.audio;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.internal.ads.im;
import com.jm.android.frequencygenerator.MultiToneActivity;
import com.jm.android.frequencygenerator.ProgrammerActivity;
import com.jm.android.frequencygenerator.ToneActivity;
import l2.a_2;
import l2.b_2;
import a2.k_2;

/**
 * One callback class serves three activities. The mode picks the type the stored activity is cast
 * to, so a mode paired with the wrong activity throws ClassCastException when the load completes.
 */
public final class InterstitialAdCallback extends b_2
{
    public final int mode;

    public final Activity activity;

    public InterstitialAdCallback( Activity a, int  m )
    {
        super();
        mode     = m;
        activity = a;
    }

    @Override
    public void d( Object obj )
    {
        // Mode 0 expects a MultiToneActivity, mode 1 a ProgrammerActivity, and any other value a
        // ToneActivity.
        switch ( mode )
        {
            case 0:
                a_2 ad0 = (a_2) obj;
                
                MultiToneActivity multiToneActivity = (MultiToneActivity) activity;
                multiToneActivity.interstitialAd = (im) ad0;

                // Each mode passes this instance with its own integer (1, 5 or 6).
                ad0.b(new com.google.ads.mediation.d( this, 1));
        	    break;
            
            case 1:
                a_2 ad1 = (a_2) obj;
                
                ProgrammerActivity programmerActivity = (ProgrammerActivity) activity;
                programmerActivity.interstitialAd = (im) ad1;
                
                Log.d("AdMob", "The interstitial ad was loaded");

                programmerActivity.interstitialAd.b(new com.google.ads.mediation.d( this, 5));
                break;
                
            default:
                a_2 ad2 = (a_2) obj;
                
                //let's set the ad which we have just loaded in our activity
                //--------------------------------------------------------------------------------
                ToneActivity toneActivity = (ToneActivity) activity;
                toneActivity.interstitialAd = (im) ad2;

                Log.d("AdMob","Interstitial ad was loaded");
                
                toneActivity.interstitialAd.b(new com.google.ads.mediation.d( this, 6));
        	    break;
            
        }
    }

    @Override
    public void b( k_2 adError )
    {
        // A failed load clears the activity's ad field, so no earlier ad stays stored. Mode 0
        // clears it without logging the error.
        switch ( mode )
        {
            case 0:
                ((MultiToneActivity) activity).interstitialAd = null;
                break;
            case 1:
                Log.d("AdMob", (String) adError.c);
                ((ProgrammerActivity) activity).interstitialAd = null;
                break;
            default:
                Log.d( "AdMob", (String) adError.c );
                ((ToneActivity) activity).interstitialAd = null;
                break;
        }
    }
}
