/*
 * Writes one debug line under the consent tag when ads initialization completes.
 */
package app.audio;

import android.util.Log;

/**
 * Told when the ads SDK has finished initializing.
 */
public final class AdsInitListener {
    public final void onInitializationComplete() {
        Log.d("consent", "Ads initialized");
    }
}
