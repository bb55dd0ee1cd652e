package k2;

import android.util.Log;

/**
 * Stand-in for Google Mobile Ads' logger: d debug, j error with its cause.
 */
public final class i_2 {
    public static void d(String message) {
        Log.d("Ads", message);
    }

    public static void j(String message, Throwable cause) {
        Log.e("Ads", message, cause);
    }
}
