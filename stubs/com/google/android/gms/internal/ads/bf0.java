package com.google.android.gms.internal.ads;

/**
 * Stand-in for Google Mobile Ads' RewardItem: b() is the reward amount.
 */
public final class bf0 {
    private final int amount;

    public bf0(int amount) {
        this.amount = amount;
    }

    public int b() {
        return amount;
    }
}
