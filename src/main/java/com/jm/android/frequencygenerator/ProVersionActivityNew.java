/*
 * Runs a purchase screen whose first button buys "1year_subscription", followed by two pro
 * products and two donations, with a progress bar shown until updateButtonVisibility runs.
 * onCreate binds the views and restores counters and flags from two preference stores. It then
 * fills the product ID sets, builds billingClient with purchasesUpdatedListener and calls G on it.
 * Click handlers resolve their IDs through findProductDetails and pass matches to
 * launchBillingFlow, which falls back to the first offer in i for a token when a() is null.
 * updateButtonVisibility derives buttons and messages from isPro, purchaseTime, totalDonation and
 * selectedProductId, and onPause saves the state back.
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

public class ProVersionActivityNew extends Activity {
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
     * Created in onCreate. launchBillingFlow, consumePurchase and refreshPurchases all use it, so
     * none of them may run before onCreate.
     */
    public a_2 billingClient;
    /**
     * Null until assigned. findProductDetails returns null for a null list, but the pro branch of
     * updateButtonVisibility iterates it directly, so it must be set before that branch runs.
     */
    public ArrayList<i_2> productDetailsList;
    /**
     * onCreate puts four IDs here, the three pro products and 1year_subscription. The two donation
     * IDs go to donationProductIds.
     */
    public final HashSet inAppProductIds = new HashSet();
    public final HashSet donationProductIds = new HashSet();
    /**
     * Remembers each Purchase handed to consumePurchase, so no purchase reaches billingClient.B
     * twice in one activity instance.
     */
    public final HashSet consumedPurchases = new HashSet();
    /**
     * Raised by launchBillingFlow, restored in onCreate and saved in onPause, always in this
     * activity's private preferences.
     */
    public boolean purchaseFlowInProgress;
    public boolean isPro = false;
    /**
     * onPause writes userIsPro only while this is true.
     */
    public boolean proStateDirty = false;
    /**
     * Purchase moment in epoch milliseconds. It is shown as a long date and, plus one day, decides
     * whether the donation buttons appear.
     */
    public long purchaseTime = 0;
    public int totalDonation = 0;
    /**
     * Read and increased by one in onCreate, saved in onPause. For example, a stored 7 becomes 8
     * after one more visit.
     */
    public int totalScreenViews = 0;
    public boolean subscriptionHasExpired = false;
    public String subscriptionHasExpiredMessage = "";
    public Context context;
    public int pendingCount = 0;
    /**
     * Looked up among product IDs to title the thank-you message. The empty default finds no
     * product.
     */
    public String selectedProductId = "";

    public ProVersionActivityNew() {
        new ArrayList();
    }

    /**
     * Creates a new Handler on the main looper on each call, so its messages run on the UI thread.
     */
    public static Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Given to the builder as c in onCreate. As a field initializer, it exists before onCreate
     * runs.
     */
    public final MultiCallback purchasesUpdatedListener = new MultiCallback(19, this);

    /**
     * Needs billingClient from onCreate. It marks a flow as started and clears pendingCount, then
     * wraps productDetails and its token into a single-element list. Flow parameters are built
     * from that list and passed to billingClient.D along with this activity.
     */
    public final void launchBillingFlow(i_2 productDetails) {
        this.purchaseFlowInProgress = true;
        this.pendingCount = 0;
        ArrayList productDetailsParamsList = new ArrayList();

        r_2 productDetailsParamsBuilder =
                new r_2(25, false);

        productDetailsParamsBuilder.s = productDetails;
        // The offer token comes from a() when the product has one, or else from the first offer in
        // i. Otherwise t stays null for the check below.
        if (productDetails.a() != null) {
            productDetails.a().getClass();
            String offerToken = productDetails.a().b;
            if (offerToken != null) {
                productDetailsParamsBuilder.t = offerToken;
            }
        } else if (productDetails.i != null) {
            // get(0) uses only the first offer, and an empty i list would throw
            // IndexOutOfBoundsException here.
            productDetailsParamsBuilder.t = productDetails.i.get(0).b;
        }

        i_2 builderProductDetails = (i_2) productDetailsParamsBuilder.s;
        if (builderProductDetails == null) {
            throw new NullPointerException(
                    "ProductDetails is required for constructing ProductDetailsParams.");
        }

        // Still reachable when a() exists but its b is null, or when the first offer's b is null.
        // In either case t is null while i is set, and the exception is thrown.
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
     * The purchase enters the set before the token check. So a token-less Purchase throws
     * IllegalArgumentException on its first call and returns silently on every later one.
     * ConsumeAction receives this activity and the purchase.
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
                    new ConsumeAction(5, this, purchase),
                    consumeParams);
            return;
        }
        throw new IllegalArgumentException("Purchase token must be set");
    }

    /**
     * Every click handler hides its own button and shows cannotGetPrices when the ID is not in
     * productDetailsList, including when the list is still null. The button returns only when
     * updateButtonVisibility shows it again.
     */
    public void btBuy1_Click(View v) {
        i_2 productDetails = findProductDetails("1year_subscription");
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

        // messageLabel is not hidden here, so it keeps its layout visibility until
        // updateButtonVisibility or showErrorMessage changes it. All buy buttons stay hidden
        // behind the progress bar until then.
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        buyButton1.setVisibility(View.GONE);
        buyButton2.setVisibility(View.GONE);
        buyButton3.setVisibility(View.GONE);
        buyButton4.setVisibility(View.GONE);
        buyButton5.setVisibility(View.GONE);

        // Only purchaseFlowInProgress lives in the activity's own preferences. The counters and
        // expiry values come from preferenceStore.preferences, matching where onPause stores each
        // of them.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        purchaseFlowInProgress = prefs.getBoolean("purchaseFlowInProgress", false);

        totalDonation = ((SharedPreferences) preferenceStore.preferences).getInt("totalDonation", 0);
        totalScreenViews = ((SharedPreferences) preferenceStore.preferences).getInt("totalScreenViews", 0);
        subscriptionHasExpired = ((SharedPreferences) preferenceStore.preferences).getBoolean("subscriptionHasExpired", false);
        subscriptionHasExpiredMessage = ((SharedPreferences) preferenceStore.preferences).getString("subscriptionHasExpiredMessage", "");
        // The raised count is persisted only when onPause runs.
        totalScreenViews++;

        inAppProductIds.add("pro_version_1");
        inAppProductIds.add("pro_version_2");
        inAppProductIds.add("pro_version_3");
        donationProductIds.add("donate1");
        donationProductIds.add("donate2");

        inAppProductIds.add("1year_subscription");

        Log.d("BILLING", "StartBilling");

        Context context = this.context;
        // The listener and a ListenerHolder are set on the builder before a() builds the client.
        // The client is saved to the field before G receives the TaggedDelegate, so anything
        // reached from there can use billingClient.
        g4.b_2 builder = new g4.b_2(context);
        builder.c = this.purchasesUpdatedListener;
        builder.a = new ListenerHolder(28);

        a_2 client = builder.a();
        this.billingClient = client;
        client.G(new TaggedDelegate(24, this));
    }

    /**
     * Requests purchases of type "inapp" from billingClient.F, and the outcome goes to a
     * ResultCallback for this activity. The log line runs right after F returns, not when results
     * arrive.
     */
    public final void refreshPurchases() {
        a_2 billingClient = this.billingClient;

        l1_2 queryParamsBuilder = new l1_2(2);
        queryParamsBuilder.b = "inapp";
        billingClient.F(
                new j2_2(queryParamsBuilder),
                new ResultCallback(10, this));

        Log.d("BILLING", "Refreshing purchases started.");
    }

    /**
     * Always hides the progress bar, then chooses the buy layout or the thank-you layout from
     * isPro.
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
            // When the saved expiry flag is set, its stored message is shown with the error
            // background. Otherwise the message area is hidden.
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

            // Donations are offered again only after one day has passed since purchaseTime. For
            // example, a purchase at 18:00 shows the buttons after 18:00 the next day, and
            // purchaseTime 0 always qualifies. If not yet due, the buttons keep whatever
            // visibility they had.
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

            // The first product with c equal to selectedProductId supplies the title f. If none
            // matches, the title is empty and the message starts with just a newline.
            Iterator iterator = productDetailsList.iterator();
            while (iterator.hasNext()) {
                i_2 product = (i_2) iterator.next();
                if (product.c.equals(selectedProductId)) {
                    productTitle = product.f;
                    break;
                }
            }

            // Formats purchaseDate with the title plus a newline, the long-form date, and
            // totalDonation, in that order.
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
        // userIsPro is stored only when proStateDirty is set. The four other values are saved on
        // every pause, each through apply, which does not block.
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

        // Saved to the activity-private preferences, the same store onCreate reads it from.
        SharedPreferences.Editor flowEditor = getPreferences(MODE_PRIVATE).edit();
        flowEditor.putBoolean("purchaseFlowInProgress", this.purchaseFlowInProgress);
        flowEditor.apply();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scans the list in order and returns the first product with a matching c. A null list or no
     * match returns null, which the click handlers report as prices unavailable.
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
     * Shows the message with the error background. updateButtonVisibility uses the info background
     * for the pro message instead.
     */
    public final void showErrorMessage(String message) {
        messageLabel.setVisibility(View.VISIBLE);
        messageLabel.setBackground(context.getDrawable(R.drawable.message_box_error));
        messageLabel.setText(message);
    }
}
