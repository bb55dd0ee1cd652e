/*
 * Reacts to the result of a consent information request. Any form error is logged first. Then, if
 * the activity's consent state allows ads and adsInitialized is still false, both flags are set
 * and ad SDK setup starts with an AdsInitListener. Once adsInitialized is true, later calls skip
 * the whole block. Setup first registers the listener while holding manager.a, then does the
 * remaining work while holding manager.e.
 */
package app.audio;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.internal.ads.ca0;
import com.google.android.gms.internal.ads.mh;
import com.google.android.gms.internal.ads.ni;
import com.google.android.gms.internal.ads.rn;
import com.google.android.ump.FormError;
import com.jm.android.frequencygenerator.ControlPanelActivity;

import g2.e2_2;
import g2.f2_2;
import g2.g2_2;
import g2.s_2;
import k2.b_2;
import k2.i_2;

public final class ConsentListener {
    public final ControlPanelActivity activity;

    public ConsentListener(ControlPanelActivity activity) {
        this.activity = activity;
    }

    /**
     * consentError may be null; a non-null error is only logged and does not stop the ads check
     * below.
     */
    public final void onConsentInfo(FormError consentError) {
        if (consentError != null)
            Log.d("consent", consentError.getErrorCode() + ": " + consentError.getMessage());
        // adsInitialized is set here, before any SDK work, so a repeat call skips this block even
        // if setup later fails.
        if (activity.consentInformation.canRequestAds() && !activity.adsInitialized) {
            activity.canShowAds = true;
            activity.adsInitialized = true;
            Log.d("consent", "InitAds");
            AdsInitListener onInitializationCompleteListener = new AdsInitListener();
            g2_2 manager = g2_2.e();
            // Under manager.a: if c is set the listener is only queued; if d is set, manager.d()
            // runs instead; both return early.
            synchronized (manager.a) {
                if (manager.c) {
                    manager.b.add(onInitializationCompleteListener);
                    return;
                }
                if (manager.d) {
                    manager.d();
                    return;
                }
                manager.c = true;
                manager.b.add(onInitializationCompleteListener);
            }
            // Reached only when this call set c itself; the listener is already in b.
            synchronized (manager.e) {
                try {
                    manager.c(activity);
                    manager.f.u0(new ca0(1, manager));
                    manager.f.l0(new rn());
                } catch (RemoteException exception) {
                    i_2.j("MobileAdsSettingManager initialization failed", exception);
                }
                mh.a(activity);
                // Of the three branches, the first submits an f2_2 built with 0 to b_2.a, the
                // second one built with 1 to b_2.b, and the last calls manager.b() on the calling
                // thread.
                if (((Boolean) ni.a.s()).booleanValue() && ((Boolean) s_2.d.c.a(mh.hb)).booleanValue()) {
                    i_2.d("Initializing on bg thread");
                    b_2.a.execute(new f2_2(manager, 0));
                } else if (((Boolean) ni.b.s()).booleanValue() && ((Boolean) s_2.d.c.a(mh.hb)).booleanValue()) {
                    b_2.b.execute(new f2_2(manager, 1));
                } else {
                    i_2.d("Initializing on calling thread");
                    manager.b();
                }
                new e2_2(activity);
                new e2_2(activity);
                new e2_2(activity);
            }
        }
    }
}
