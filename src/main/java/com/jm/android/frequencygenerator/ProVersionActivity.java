/*
 * Runs a screen that sells three pro products and two donations, showing a progress bar until
 * updateButtonVisibility decides what to show. onCreate binds the views, restores counters and
 * flags from two preference stores, fills the product ID sets, builds billingClient with
 * purchasesUpdatedListener and then calls G on it. Each click handler looks its ID up in
 * productDetailsList through findProductDetails and passes a match to launchBillingFlow, while
 * consumePurchase and refreshPurchases also go through billingClient. updateButtonVisibility turns
 * isPro, purchaseTime, totalDonation and selectedProductId into the visible buttons and message,
 * and onPause writes the counters and flags back.
 */
package com.jm.android.frequencygenerator;

import a2.r_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.MultiCallback;

import app.core.ObjectHolder;

import listener.ListenerHolder;
import listener.ResultCallback;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.ads.p5_2;

import component.ConsumeAction;

import g2.j2_2;
import g2.l1_2;

import j2.c0_2;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import l1.a_2;
import l1.b_2;
import l1.c_2;
import l1.i_2;

import webview.TaggedDelegate;

public class ProVersionActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;

    static {
        new Handler(Looper.getMainLooper());
    }

    public Button buyButton1;
    public Button buyButton2;
    public Button buyButton3;
    public Button buyButton4;
    public Button buyButton5;
    public ProgressBar progressBar;
    public TextView titleLabel;
    public TextView descriptionLabel;
    public TextView messageLabel;
    public Resources resources;
    public ObjectHolder preferenceStore;
    /**
     * Set in onCreate. Every billing call in this class goes through it, so none of those methods
     * may run before onCreate.
     */
    public a_2 billingClient;
    /**
     * Stays null until something assigns it. findProductDetails treats null as "no prices", but
     * the pro branch of updateButtonVisibility iterates it without a check, so it must be set
     * before that branch runs.
     */
    public ArrayList<i_2> productDetailsList;
    /**
     * Filled in onCreate with the three pro IDs, while donationProductIds gets the two donation
     * IDs.
     */
    public final HashSet inAppProductIds = new HashSet();
    public final HashSet donationProductIds = new HashSet();
    /**
     * Holds every Purchase passed to consumePurchase, so billingClient.B is called at most once
     * for each purchase per activity instance.
     */
    public final HashSet consumedPurchases = new HashSet();
    /**
     * Set by launchBillingFlow, restored in onCreate and saved in onPause, both times in this
     * activity's own preferences.
     */
    public boolean purchaseFlowInProgress;
    public boolean isPro = false;
    /**
     * While false, onPause leaves the stored userIsPro value untouched.
     */
    public boolean proStateDirty = false;
    /**
     * Milliseconds since the epoch. updateButtonVisibility formats it as the purchase date and
     * adds one day to it to gate the donation buttons.
     */
    public long purchaseTime = 0;
    public int totalDonation = 0;
    /**
     * Loaded and raised by one in each onCreate, then saved in onPause. For example, a stored 4
     * becomes 5 after one more creation and pause.
     */
    public int totalScreenViews = 0;
    public boolean subscriptionHasExpired = false;
    public String subscriptionHasExpiredMessage = "";
    public Context context;
    public int pendingCount = 0;
    /**
     * Matched against product IDs in updateButtonVisibility to pick the title for the thank-you
     * message. The empty default matches no product.
     */
    public String selectedProductId = "";

    /**
     * Returns a new Handler on each call, bound to the main looper so posted work runs on the UI
     * thread.
     */
    public static Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Passed as builder.c when the client is built in onCreate. Field initializers run before
     * onCreate, so it already exists by then.
     */
    public final MultiCallback purchasesUpdatedListener = new MultiCallback(18, this);

    /**
     * Needs billingClient from onCreate. It marks a flow as started and resets pendingCount, then
     * wraps productDetails and its offer token into a one-element list. It builds the flow
     * parameters from that list and hands them to billingClient.D together with this activity.
     */
    public final void launchBillingFlow(i_2 productDetails) {
        this.purchaseFlowInProgress = true;
        this.pendingCount = 0;
        ArrayList productDetailsParamsList = new ArrayList();

        r_2 productDetailsParamsBuilder =
                new r_2(25, false);

        productDetailsParamsBuilder.s = productDetails;
        // The token b is copied only when a() returns an object. Otherwise t stays null.
        if (productDetails.a() != null) {
            productDetails.a().getClass();
            String offerToken = productDetails.a().b;
            if (offerToken != null) {
                productDetailsParamsBuilder.t = offerToken;
            }
        }

        i_2 builderProductDetails = (i_2) productDetailsParamsBuilder.s;
        if (builderProductDetails == null) {
            throw new NullPointerException(
                    "ProductDetails is required for constructing ProductDetailsParams.");
        }

        // A product with i set must carry a token. For example, a product whose a() is null but
        // whose i is non-null reaches this check with t still null, and the NullPointerException
        // is thrown.
        if (builderProductDetails.i != null && productDetailsParamsBuilder.t == null) {
            throw new NullPointerException(
                    "offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }

        productDetailsParamsList.add(new c_2(productDetailsParamsBuilder));

        b_2 billingFlowParamsBuilder = new b_2();
        ListenerHolder listenerHolder =
                new ListenerHolder(26);

        billingFlowParamsBuilder.b = listenerHolder;
        billingFlowParamsBuilder.a = new ArrayList(productDetailsParamsList);
        p5_2 billingFlowParams =
                billingFlowParamsBuilder.a();

        billingClient.D(
                this, billingFlowParams).getClass();
    }

    /**
     * The purchase is added to the set before its token is checked. So a Purchase without a token
     * throws IllegalArgumentException once, and any later call with the same purchase returns
     * silently at the contains check. ConsumeAction receives this activity and the purchase.
     */
    public final void consumePurchase(Purchase purchase) {
        Log.d(
                "BILLING",
                "Consumption STARTED");
        if (consumedPurchases.contains(purchase)) {
            return;
        }
        consumedPurchases.add(purchase);

        a_2 billingClient = this.billingClient;

        String purchaseToken = purchase.a();

        if (purchaseToken != null) {
            c0_2 consumeParams = new c0_2();
            consumeParams.r = purchaseToken;

            billingClient.B(
                    new ConsumeAction(3, this, purchase),
                    consumeParams);
            return;
        }
        throw new IllegalArgumentException("Purchase token must be set");
    }

    /**
     * The five click handlers follow the same pattern. If prices have not loaded or the ID is
     * absent, the button is hidden and the cannotGetPrices error is shown. The button stays hidden
     * until updateButtonVisibility makes it visible again.
     */
    public void btBuy1_Click(View v) {
        i_2 productDetails = findProductDetails("pro_version_1");
        if (productDetails == null) {
            buyButton1.setVisibility(View.GONE);
            showErrorMessage(resources.getString(R.string.cannotGetPrices));
            return;
        }
        launchBillingFlow(productDetails);
    }

    public void btBuy2_Click(View v) {
        i_2 productDetails = findProductDetails("pro_version_2");
        if (productDetails == null) {
            buyButton2.setVisibility(View.GONE);
            showErrorMessage(resources.getString(R.string.cannotGetPrices));
            return;
        }
        launchBillingFlow(productDetails);
    }

    public void btBuy3_Click(View v) {
        i_2 productDetails = findProductDetails("pro_version_3");
        if (productDetails == null) {
            buyButton3.setVisibility(View.GONE);
            showErrorMessage(resources.getString(R.string.cannotGetPrices));
            return;
        }
        launchBillingFlow(productDetails);
    }

    public void btBuy4_Click(View v) {
        i_2 productDetails = findProductDetails("donate1");
        if (productDetails == null) {
            buyButton4.setVisibility(View.GONE);
            showErrorMessage(resources.getString(R.string.cannotGetPrices));
            return;
        }
        launchBillingFlow(productDetails);
    }

    public void btBuy5_Click(View v) {
        i_2 productDetails = findProductDetails("donate2");
        if (productDetails == null) {
            buyButton5.setVisibility(View.GONE);
            showErrorMessage(resources.getString(R.string.cannotGetPrices));
            return;
        }
        launchBillingFlow(productDetails);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("BILLING", "onActivityResult");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound before any visibility call. Every buy button starts hidden and the
        // progress bar shows until updateButtonVisibility runs.
        setContentView(R.layout.pro_version);
        resources = getResources();
        preferenceStore = new ObjectHolder(this);

        context = getApplicationContext();

        buyButton1 = (Button) findViewById(R.id.btBuy1);
        buyButton2 = (Button) findViewById(R.id.btBuy2);
        buyButton3 = (Button) findViewById(R.id.btBuy3);
        buyButton4 = (Button) findViewById(R.id.btBuy4);
        buyButton5 = (Button) findViewById(R.id.btBuy5);
        titleLabel = (TextView) findViewById(R.id.lbTitle);
        descriptionLabel = (TextView) findViewById(R.id.lbDescription);
        messageLabel = (TextView) findViewById(R.id.LbMessage);

        messageLabel.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        buyButton1.setVisibility(View.GONE);
        buyButton2.setVisibility(View.GONE);
        buyButton3.setVisibility(View.GONE);
        buyButton4.setVisibility(View.GONE);
        buyButton5.setVisibility(View.GONE);

        // purchaseFlowInProgress is read from this activity's own preferences, while the other
        // values come from preferenceStore.preferences. onPause writes each one back to the store
        // it was read from.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        purchaseFlowInProgress = prefs.getBoolean("purchaseFlowInProgress", false);

        totalDonation = ((SharedPreferences) preferenceStore.preferences).getInt("totalDonation", 0);
        totalScreenViews = ((SharedPreferences) preferenceStore.preferences).getInt("totalScreenViews", 0);
        subscriptionHasExpired = ((SharedPreferences) preferenceStore.preferences).getBoolean("subscriptionHasExpired", false);
        subscriptionHasExpiredMessage = ((SharedPreferences) preferenceStore.preferences).getString("subscriptionHasExpiredMessage", "");
        // Counts this creation. The raised value is only persisted in onPause.
        totalScreenViews++;

        inAppProductIds.add("pro_version_1");
        inAppProductIds.add("pro_version_2");
        inAppProductIds.add("pro_version_3");
        donationProductIds.add("donate1");
        donationProductIds.add("donate2");

        Log.d("BILLING", "StartBilling");

        Context context = this.context;
        // The listener and a ListenerHolder are set on the builder before a() builds the client.
        // The client is stored in the field before G is called, so code reached through the
        // TaggedDelegate can already use billingClient.
        g4.b_2 builder = new g4.b_2(context);
        builder.c = this.purchasesUpdatedListener;
        builder.a = new ListenerHolder(28);

        a_2 client = builder.a();
        this.billingClient = client;
        client.G(new TaggedDelegate(23, this));
    }

    /**
     * Asks billingClient.F for purchases of product type "inapp", with a ResultCallback for this
     * activity receiving the outcome. The log runs as soon as F returns.
     */
    public final void refreshPurchases() {
        a_2 billingClient = this.billingClient;

        l1_2 queryParamsBuilder = new l1_2(2);
        queryParamsBuilder.b = "inapp";
        billingClient.F(
                new j2_2(queryParamsBuilder),
                new ResultCallback(9, this));

        Log.d("BILLING", "Refreshing purchases started.");
    }

    /**
     * Hides the progress bar, then picks one of two layouts from isPro.
     */
    public final void updateButtonVisibility() {
        Log.d("BILLING", "SetButtonVisibility");
        progressBar.setVisibility(View.GONE);
        if (!isPro) {
            Log.d("BILLING", "SHOW BUY buttons");
            titleLabel.setText(resources.getString(R.string.proVersion));
            descriptionLabel.setText(resources.getString(R.string.proVersionText));

            buyButton1.setVisibility(View.VISIBLE);
            buyButton2.setVisibility(View.VISIBLE);
            buyButton3.setVisibility(View.VISIBLE);

            buyButton4.setVisibility(View.GONE);
            buyButton5.setVisibility(View.GONE);
            // A saved expiry shows its stored message in the error style. Otherwise any earlier
            // message is hidden.
            if (subscriptionHasExpired)
                showErrorMessage(subscriptionHasExpiredMessage);
            else
                messageLabel.setVisibility(View.GONE);

        } else {
            titleLabel.setText(resources.getString(R.string.proVersionEnabled));
            descriptionLabel.setText(resources.getString(R.string.proVersionUpgradeThanks));

            Log.d("BILLING", "HIDE BUY buttons");

            buyButton1.setVisibility(View.GONE);
            buyButton2.setVisibility(View.GONE);
            buyButton3.setVisibility(View.GONE);

            // The donation buttons appear only once a full day has passed since purchaseTime. For
            // example, a purchase at 10:00 shows them after 10:00 the next day, and a purchaseTime
            // of 0 always passes. If the check fails, they keep their earlier visibility.
            Calendar donationAllowedFrom = Calendar.getInstance();
            donationAllowedFrom.setTimeInMillis(purchaseTime);
            donationAllowedFrom.add(Calendar.DAY_OF_MONTH, 1); // allow donation once a day

            Calendar today = Calendar.getInstance();

            if (donationAllowedFrom.before(today)) {
                Log.d("BILLING", "SHOW DONATION buttons");
                buyButton4.setVisibility(View.VISIBLE);
                buyButton5.setVisibility(View.VISIBLE);
            }

            Date date = new Date(purchaseTime);
            DateFormat formatter = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
            String dateFormatted = formatter.format(date);


            String message = "";

            String productTitle = "";

            // Takes the title f of the first product whose ID c equals selectedProductId. With no
            // match the title stays empty, and the message begins with a bare newline.
            Iterator iterator = productDetailsList.iterator();
            while (iterator.hasNext()) {
                i_2 product = (i_2) iterator.next();
                if (product.c.equals(selectedProductId)) {
                    productTitle = product.f;
                    break;
                }
            }

            // The purchaseDate string receives three arguments in order: the title plus a newline,
            // the long-format date, and totalDonation.
            message = resources.getString(R.string.purchaseDate, (productTitle + "\n"), dateFormatted, totalDonation);
            messageLabel.setVisibility(View.VISIBLE);
            messageLabel.setBackground(context.getDrawable(R.drawable.message_box_info));
            messageLabel.setText(message);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // userIsPro is written only when proStateDirty is set, while the other values are written
        // on every pause. apply queues each write without waiting for disk.
        if (proStateDirty) {
            SharedPreferences.Editor editor = ((SharedPreferences) preferenceStore.preferences).edit();
            editor.putBoolean("userIsPro", isPro);
            editor.apply();
        }
        SharedPreferences.Editor donationEditor = ((SharedPreferences) preferenceStore.preferences).edit();
        donationEditor.putInt("totalDonation", totalDonation);
        donationEditor.apply();
        SharedPreferences.Editor viewsEditor = ((SharedPreferences) preferenceStore.preferences).edit();
        viewsEditor.putInt("totalScreenViews", totalScreenViews);
        viewsEditor.apply();
        SharedPreferences.Editor expiredEditor = ((SharedPreferences) preferenceStore.preferences).edit();
        expiredEditor.putBoolean("subscriptionHasExpired", subscriptionHasExpired);
        expiredEditor.apply();
        SharedPreferences.Editor expiredMessageEditor = ((SharedPreferences) preferenceStore.preferences).edit();
        expiredMessageEditor.putString("subscriptionHasExpiredMessage", subscriptionHasExpiredMessage);
        expiredMessageEditor.apply();

        SharedPreferences.Editor flowEditor = getPreferences(MODE_PRIVATE).edit();
        flowEditor.putBoolean("purchaseFlowInProgress", this.purchaseFlowInProgress);
        flowEditor.apply();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * A linear search on the ID c that returns the first match. A null list or no match gives
     * null, which the click handlers treat as prices being unavailable.
     */
    public final i_2 findProductDetails(String productId) {
        if (productDetailsList == null) {
            return null;
        }
        Iterator productIterator = this.productDetailsList.iterator();
        while (productIterator.hasNext()) {
            i_2 product = (i_2) productIterator.next();
            if (product.c.equals(productId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Uses the error background, unlike the info background set for the pro message in
     * updateButtonVisibility.
     */
    public final void showErrorMessage(String message) {
        messageLabel.setVisibility(View.VISIBLE);
        messageLabel.setBackground(context.getDrawable(R.drawable.message_box_error));
        messageLabel.setText(message);
    }
}
