package com.google.android.gms.internal.measurement;

/**
 * Stand-in for Firebase Analytics' internal measurement client (FirebaseAnalytics.a). a(task)
 * runs a client task at once.
 */
public final class i1_2 {
    public final void a(u0_2 task) {
        task.run();
    }
}
