/*
 * Handles the billing client's reply to a purchase consumption for one of the two pro screens. On
 * success it reads the purchased product id, counts a donation on the screen's totalDonation, and
 * posts a refresh of the screen to the main handler; on failure it only logs. The kind chooses
 * which screen class the stored activity is cast to.
 */
package component;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.ProVersionActivityNew;

import app.audio.ProVersionNewRunnable;
import billing.SetupResult;

/**
 * A consumed purchase of the pro screens: kind 3 for ProVersionActivity, kind 5 for
 * ProVersionActivityNew. A consumed donation adds to totalDonation; either way the screen is
 * shown again for the new state (an expired purchase leaves the buy buttons).
 */
public final class ConsumeAction implements ConsumeResponseListener {
    public final int kind;
    public final Activity activity;
    public final Purchase purchase;

    public ConsumeAction(int kind, Activity activity, Purchase purchase) {
        this.kind = kind;
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void onConsumeResponse(SetupResult billingResult, String purchaseToken) {
        // Any non-zero response code is a failure, and the screen is left unchanged.
        if (billingResult.responseCode != 0) {
            Log.d("BILLING", "Consumption ERROR: " + billingResult.debugMessage);
            return;
        }
        Log.d("BILLING", "Consumption FINISHED");
        // Only the first entry of purchase.b() is used as the product id.
        String productId = (String) purchase.b().get(0);
        switch (kind) {
            case 5: {
                ProVersionActivityNew activity = (ProVersionActivityNew) this.activity;
                if (activity.donationProductIds.contains(productId)) {
                    activity.totalDonation++;
                }
                ProVersionActivityNew.createMainHandler().post(new ProVersionNewRunnable(activity, 0));
            } break;
            // Any kind other than 5 expects a ProVersionActivity; another activity type here
            // throws ClassCastException.
            default: {
                ProVersionActivity activity = (ProVersionActivity) this.activity;
                if (activity.donationProductIds.contains(productId)) {
                    activity.totalDonation++;
                }
                ProVersionActivity.createMainHandler().post(activity::updateButtonVisibility);
            }
        }
    }
}
