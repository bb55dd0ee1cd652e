package l2;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for Google Mobile Ads' AdLoadCallback: d(ad) when an ad is loaded, b(error) when not.
 */
public abstract class b_2 {
    public void d(Object ad) {
    }

    public void b(LoadAdError adError) {
    }
}
