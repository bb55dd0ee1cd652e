package adloading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.ads.im;

import adrequest.AdRequestData;
import l2.b_2;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd.load: the load succeeds and the callback gets the
 * ad on the main thread.
 */
public final class InterstitialLoader {
    private InterstitialLoader() {
    }

    public static void load(Context context, String adUnitId, AdRequestData request, final b_2 callback) {
        final im ad = new im(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.d(ad);
            }
        });
    }
}
