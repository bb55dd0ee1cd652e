package com.google.android.gms.internal.measurement;

import android.util.Log;

/**
 * Stand-in for an internal Firebase Analytics client task built from the client; running it only
 * writes a log line.
 */
public final class u0_2 implements Runnable {
    public final i1_2 client;

    public u0_2(i1_2 client) {
        this.client = client;
    }

    @Override
    public void run() {
        Log.d("FirebaseAnalytics", "client task");
    }
}
