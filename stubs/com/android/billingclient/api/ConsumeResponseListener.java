package com.android.billingclient.api;

import java.util.List;

import billing.SetupResult;

/**
 * Stand-in for Play Billing's ConsumeResponseListener, under the method names the app implements.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(SetupResult result, String purchaseToken);
}
