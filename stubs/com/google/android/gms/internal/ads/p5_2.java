package com.google.android.gms.internal.ads;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's BillingFlowParams (filed under the ads package by the app's code):
 * the products to buy.
 */
public final class p5_2 {
    public final ArrayList productDetailsParamsList;

    public p5_2(ArrayList productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
    }
}
