package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics: a(bundle, name) is logEvent(name, bundle). Events are written to
 * the log and kept in memory.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** The internal measurement client. */
    public final com.google.android.gms.internal.measurement.i1_2 a = new com.google.android.gms.internal.measurement.i1_2();

    /** Every logged event, oldest first, as name and parameters. */
    public final List<Object[]> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Unlike Firebase, events are only logged and kept here, never sent.
     */
    public final void a(Bundle params, String name) {
        events.add(new Object[]{name, params});
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
