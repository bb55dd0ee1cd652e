package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Mobile Ads' mediation adapter creator handed to the ads client.
 */
public final class rn {
}
