/*
 * Static helpers for the player: the percent-to-decibel formula of ArrayUtils.toDecibels taking a
 * double, and receiver registration that passes export flags only where the platform accepts them.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The player's helpers: volume percent to decibels, and receiver registration with export flags.
 */
public final class PlayerUtils {

    /** Volume in percent (100 = full scale) to decibels: 100 gives 0 dB, 50 gives about -6 dB. */
    public static double percentToDecibels(double percent) {
        // A percent of 0 gives negative infinity from Math.log10.
        return 20.0 * Math.log10(percent / 100.0);
    }

    /** Registers a receiver; the flags (such as Context.RECEIVER_NOT_EXPORTED) apply from API 33 on. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, permission, null, flags);
        } else {
            // Before API 33 the flags are dropped. In both calls a null scheduler runs the
            // receiver on the main thread.
            context.registerReceiver(receiver, filter, permission, null);
        }
    }
}
