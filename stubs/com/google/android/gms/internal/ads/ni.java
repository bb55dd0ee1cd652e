package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Mobile Ads' switches a (initialize on the background pool) and b
 * (initialize on a single thread); s() gives the value, off here.
 */
public final class ni {
    public static final ni a = new ni();
    public static final ni b = new ni();

    public boolean value;

    public final Object s() {
        return value;
    }
}
