package l2;

import android.app.Activity;

import com.google.ads.mediation.d;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd: b sets the full screen content callback, c shows
 * the ad, which reports it shown and then dismissed.
 */
public abstract class a_2 {
    public d callback;

    public void b(d fullScreenContentCallback) {
        callback = fullScreenContentCallback;
    }

    public void c(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
