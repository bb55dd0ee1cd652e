package com.android.billingclient.api;

import java.util.List;

import billing.SetupResult;

/**
 * Stand-in for Play Billing's PurchasesResponseListener, under the method names the app implements.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(SetupResult result, List purchases);
}
