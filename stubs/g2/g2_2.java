package g2;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import app.audio.AdsInitListener;

/**
 * Stand-in for Google Mobile Ads' settings manager behind MobileAds.initialize: a guards b (the
 * listeners waiting for initialization), c (initializing) and d (initialized); e guards the
 * client f. b() initializes and tells every waiting listener.
 */
public final class g2_2 {
    private static g2_2 instance;

    public final Object a = new Object();
    public final ArrayList<AdsInitListener> b = new ArrayList<>();
    public boolean c, d;
    public final Object e = new Object();
    public final Client f = new Client();
    public Context context;

    public static synchronized g2_2 e() {
        if (instance == null) instance = new g2_2();
        return instance;
    }

    /** Initialization already done: tells the waiting listeners again. */
    public final void d() {
        notifyListeners();
    }

    public final void c(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Initializes on the calling thread. */
    public final void b() {
        // Unlike Google Mobile Ads, nothing is started here: only the flags change and waiting
        // listeners are told.
        synchronized (a) {
            d = true;
            c = false;
        }
        Log.d("Ads", "Mobile Ads initialized");
        notifyListeners();
    }

    private void notifyListeners() {
        ArrayList<AdsInitListener> listeners;
        synchronized (a) {
            listeners = new ArrayList<>(b);
            b.clear();
        }
        for (AdsInitListener listener : listeners) listener.onInitializationComplete();
    }

    /** The ads client: u0 sets the initialization callback, l0 the adapter creator. */
    public static final class Client {
        public Object callback, adapterCreator;

        /**
         * Unlike the SDK, u0 and l0 only store their argument.
         */
        public final void u0(Object callback) throws RemoteException {
            this.callback = callback;
        }

        public final void l0(Object adapterCreator) throws RemoteException {
            this.adapterCreator = adapterCreator;
        }
    }
}
