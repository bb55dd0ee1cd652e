package app.audio;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.internal.ads.ca0;
import com.google.android.gms.internal.ads.mh;
import com.google.android.gms.internal.ads.ni;
import com.google.android.gms.internal.ads.rn;
import com.jm.android.frequencygenerator.ControlPanelActivity;

import g2.e2_2;
import g2.f2_2;
import g2.g2_2;
import g2.s_2;
import k2.b_2;
import k2.i_2;

/**
 * Handles a consent result for ControlPanelActivity and starts ad initialization at most once.
 */
public final class ConsentListener {
    public final ControlPanelActivity activity;

    public ConsentListener(ControlPanelActivity activity) {
        this.activity = activity;
    }

    public final void onConsentInfo(consent.FormError consentError) {
        ControlPanelActivity a = activity;
        // A null consentError means no error; the consent state is still checked below.
        if (consentError != null)
            Log.d("consent", consentError.a + ": " + consentError.b);
        // adsInitialized is set before initialization starts, so a repeated callback on this
        // instance does not start it again.
        if (a.consentInformation.a() && !a.adsInitialized) {
            a.canShowAds = true;
            a.adsInitialized = true;
            Log.d("consent", "InitAds");
            AdsInitListener onInitializationCompleteListener = new AdsInitListener();
            g2_2 e = g2_2.e();
            // Under e.a: if c is set the listener is only queued; if d is set, e.d() runs instead;
            // both return early.
            synchronized (e.a) {
                if (e.c) {
                    e.b.add(onInitializationCompleteListener);
                    return;
                }
                if (e.d) {
                    e.d();
                    return;
                }
                e.c = true;
                e.b.add(onInitializationCompleteListener);
            }
            // A RemoteException is logged and the remaining steps still run.
            synchronized (e.e) {
                try {
                    e.c(a);
                    e.f.u0(new ca0(1, e));
                    e.f.l0(new rn());
                } catch (RemoteException e2) {
                    i_2.j("MobileAdsSettingManager initialization failed", e2);
                }
                mh.a(a);
                // Both background branches require the mh.hb flag; without it initialization runs
                // on the calling thread.
                if (((Boolean) ni.a.s()).booleanValue() && ((Boolean) s_2.d.c.a(mh.hb)).booleanValue()) {
                    i_2.d("Initializing on bg thread");
                    b_2.a.execute(new f2_2(e, 0));
                } else if (((Boolean) ni.b.s()).booleanValue() && ((Boolean) s_2.d.c.a(mh.hb)).booleanValue()) {
                    b_2.b.execute(new f2_2(e, 1));
                } else {
                    i_2.d("Initializing on calling thread");
                    e.b();
                }
                new e2_2(a);
                new e2_2(a);
                new e2_2(a);
            }
        }
    }
}
