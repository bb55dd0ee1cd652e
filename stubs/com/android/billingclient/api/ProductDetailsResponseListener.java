package com.android.billingclient.api;

import java.util.List;

import billing.SetupResult;

/**
 * Stand-in for Play Billing's ProductDetailsResponseListener, under the method names the app implements.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(SetupResult result, List productDetailsList);
}
