package com.google.android.gms.internal.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The app's own helpers: volume percent to decibels, and receiver registration with export flags.
 */
public final class g4_2 {

    /** Volume in percent (100 = full scale) to decibels: 100 gives 0 dB, 50 gives about -6 dB. */
    public static double a(double percent) {
        return 20.0 * Math.log10(percent / 100.0);
    }

    /** Registers a receiver; the flags (such as 4, not exported) apply from API 33 on. */
    public static void o(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, permission, null, flags);
        } else {
            context.registerReceiver(receiver, filter, permission, null);
        }
    }
}
