package g2;

import android.content.Context;

/**
 * Stand-in for a Google Mobile Ads helper created with the context after initialization; it keeps
 * the application context.
 */
public final class e2_2 {
    public final Context context;

    public e2_2(Context context) {
        this.context = context.getApplicationContext();
    }
}
