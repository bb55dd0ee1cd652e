package com.android.billingclient.api;

import java.util.List;

import billing.SetupResult;

/**
 * Stand-in for Play Billing's PurchasesUpdatedListener, under the method names the app implements.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(SetupResult result, List<?> purchases);
}
