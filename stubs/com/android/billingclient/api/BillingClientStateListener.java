package com.android.billingclient.api;

import java.util.List;

import billing.SetupResult;

/**
 * Stand-in for Play Billing's BillingClientStateListener, under the method names the app implements.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(SetupResult billingResult);

    void logBillingDisconnect();
}
