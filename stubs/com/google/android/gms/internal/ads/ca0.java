package com.google.android.gms.internal.ads;

import g2.g2_2;

/**
 * Stand-in for Google Mobile Ads' initialization callback handed to the ads client.
 */
public final class ca0 {
    public final int kind;
    public final g2_2 manager;

    public ca0(int kind, g2_2 manager) {
        this.kind = kind;
        this.manager = manager;
    }
}
