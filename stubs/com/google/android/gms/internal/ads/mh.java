package com.google.android.gms.internal.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' flag definitions: a(context) loads them, hb is the
 * "initialize on a background thread" flag.
 */
public final class mh {
    public static final Object hb = "gads:init:init_on_bg_thread";
    public static Context context;

    public static void a(Context c) {
        context = c.getApplicationContext();
    }
}
