/*
 * Handles the billing client's list of owned purchases for the two pro screens, and logs
 * consent-update failures. For a purchase query, it resets isPro and then walks every purchase.
 * Donations are consumed, while any other product makes the user pro and records its id and
 * purchase time before posting the expiry check. The kind picks the screen class and the
 * ComponentTask codes that are posted, and all UI work goes through the screen's main handler.
 */
package listener;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener;
import com.google.android.ump.FormError;
import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.ProVersionActivityNew;

import java.util.List;

import app.audio.ProVersionNewRunnable;
import billing.SetupResult;
import component.ComponentTask;
import webview.TaggedDelegate;

/**
 * Owned purchases of the pro screens: kind 9 for ProVersionActivity, kind 10 for
 * ProVersionActivityNew. A pro purchase makes the user pro and goes through the expiry check
 * (ComponentTask 7/10), a donation is consumed, and with no pro purchase the buy buttons are shown.
 * Kind 18 is ControlPanelActivity's consent-update failure listener: it logs the error.
 */
public final class ResultCallback implements PurchasesResponseListener, OnConsentInfoUpdateFailureListener {
    public final int kind;
    public final Activity activity;

    public ResultCallback(int kind) {
        // Only the consent-failure kind is built without an activity; the purchase kinds read
        // activity and need the two-argument constructor.
        this(kind, null);
    }

    public ResultCallback(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        // This method ignores kind: every instance just logs the code and message.
        Log.d("consent", error.getErrorCode() + ": " + error.getMessage());
    }

    @Override
    public void onQueryPurchasesResponse(SetupResult billingResult, List purchases) {
        switch (kind) {
            case 10: {
                final ProVersionActivityNew activity = (ProVersionActivityNew) this.activity;
                Handler handler = ProVersionActivityNew.createMainHandler();
                // On a failed query, the error text is posted to the screen and isPro is left as
                // it was.
                if (billingResult.responseCode != 0) {
                    Log.d("BILLING", "Refreshing purchases ERROR: " + billingResult.debugMessage);
                    handler.post(new ComponentTask(12, new TaggedDelegate(24, activity), "Error: " + billingResult.debugMessage));
                    return;
                }
                Log.d("BILLING", "Refreshing purchases finished: " + purchases.size() + " found.");
                // isPro is cleared before the loop so that only a non-donation purchase in this
                // result sets it; an empty list leaves the user not pro.
                activity.isPro = false;
                for (Object o : purchases) {
                    Purchase purchase = (Purchase) o;
                    String productId = (String) purchase.b().get(0);
                    if (activity.donationProductIds.contains(productId)) {
                        activity.consumePurchase(purchase);
                    } else {
                        // With several pro purchases, the last one in the list wins for
                        // selectedProductId and purchaseTime, and each posts its own check.
                        activity.isPro = true;
                        activity.selectedProductId = productId;
                        activity.purchaseTime = purchase.c.optLong("purchaseTime");
                        handler.post(new ComponentTask(10, activity, purchase));
                    }
                }
                // proStateDirty is set after every successful query, even when the list is empty.
                activity.proStateDirty = true;
                // Without a pro purchase, the screen is refreshed here; with one, only the tasks
                // posted above run.
                if (!activity.isPro) {
                    handler.post(new ProVersionNewRunnable(activity, 0));
                }
            } break;
            // Every kind other than 10 is handled as ProVersionActivity, with task code 7 and
            // error codes 9/23.
            default: {
                final ProVersionActivity activity = (ProVersionActivity) this.activity;
                Handler handler = ProVersionActivity.createMainHandler();
                if (billingResult.responseCode != 0) {
                    Log.d("BILLING", "Refreshing purchases ERROR: " + billingResult.debugMessage);
                    handler.post(new ComponentTask(9, new TaggedDelegate(23, activity), "Error: " + billingResult.debugMessage));
                    return;
                }
                Log.d("BILLING", "Refreshing purchases finished: " + purchases.size() + " found.");
                activity.isPro = false;
                for (Object o : purchases) {
                    Purchase purchase = (Purchase) o;
                    String productId = (String) purchase.b().get(0);
                    if (activity.donationProductIds.contains(productId)) {
                        activity.consumePurchase(purchase);
                    } else {
                        activity.isPro = true;
                        activity.selectedProductId = productId;
                        activity.purchaseTime = purchase.c.optLong("purchaseTime");
                        handler.post(new ComponentTask(7, activity, purchase));
                    }
                }
                activity.proStateDirty = true;
                if (!activity.isPro) {
                    // This is the same refresh that ConsumeAction posts after a consumed donation.
                    handler.post(activity::updateButtonVisibility);
                }
            }
        }
    }
}
