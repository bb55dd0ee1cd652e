/*
 * Wraps one payload object whose meaning is fixed by the type tag chosen at construction, and each
 * method casts payload to the class it expects. The billing setup callback branches on the tag:
 * type 23 drives ProVersionActivity and every other tag drives ProVersionActivityNew. On success,
 * each branch builds a type 9 instance, gives it the in-app product list through setProductList
 * and turns it into a MultiCallback with buildBillingFlow before querying products. The ad-timing
 * methods read and write two SharedPreferences longs through an ObjectHolder payload, and the
 * reward callback updates a ToneActivity payload and its ad helper.
 */
package webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EdgeEffect;

import billing.ProductEntry;
import billing.SetupResult;
import app.callback.MultiCallback;

import com.android.billingclient.api.BillingClientStateListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.internal.ads.bf0;
import com.google.android.gms.internal.play_billing.c0_2;
import com.jm.android.frequencygenerator.ProVersionActivity;
import com.jm.android.frequencygenerator.ProVersionActivityNew;
import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.ToneActivity;

import component.ComponentTask;
import app.core.ObjectHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import app.ui.ErrorNotifier;

import products.ProductBuilder;
import query.ProductQueryCallback;
import app.work.WorkUtils;

public final class TaggedDelegate implements BillingClientStateListener, OnUserEarnedRewardListener {
    /**
     * Set by the constructor and never changed; it selects the branch in logBillingDisconnect and
     * onBillingSetupFinished.
     */
    public final int type;
    /**
     * Untyped slot whose real class depends on the tag and the caller, so a wrong class surfaces
     * as a ClassCastException at the first cast; setProductList replaces it with the converted
     * product list.
     */
    public Object payload;

    public TaggedDelegate() {
        type = 3;
        payload = new CopyOnWriteArraySet<>();
    }

    /**
     * Payload stays null here, which is what buildBillingFlow rejects if setProductList is never
     * called.
     */
    public TaggedDelegate(int type) {
        this.type = type;
    }

    public TaggedDelegate(int type, Object object) {
        this.type = type;
        payload = object;
    }

    public TaggedDelegate(Context context) {
        type = 28;
        payload = new EdgeEffect(context);
    }

    public Object get() {
        return payload;
    }

    /**
     * Returns a new two-element array on each call, independent of tag and payload.
     */
    public String[] getSupportedFeatures() {
        return new String[] {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * Payload must be the ToneActivity that showed the ad. The value from reward.b() becomes
     * spareCounter and is passed to the activity's ad helper as the no-ads duration before the
     * last-shown time is stamped.
     */
    @Override
    public void i(bf0 reward) {
        Log.d(
                "AdMob",
                "The user earned the reward.");
        ToneActivity toneActivity = (ToneActivity)payload;
        toneActivity.spareCounter = reward.b();
        toneActivity.adHelper.setNoAdsDuration(toneActivity.spareCounter);
        toneActivity.adHelper.saveLastAdShownTime();
        // rewardEarned is used as a String.format pattern with spareCounter as its only argument,
        // and the result is shown on statusView.
        String spareCounterStr = String.format(toneActivity.resources.getString(R.string.rewardEarned), toneActivity.spareCounter);
        ErrorNotifier.showMessage(toneActivity.appContext,
                toneActivity.statusView,
                -1,
                toneActivity.resources.getDimension(R.dimen.body),
                spareCounterStr);

        Bundle params = new Bundle();
        params.putBoolean("UserEarnedReward", true);
        toneActivity.mFirebaseAnalytics.a(params, "RewardAd");
    }

    /**
     * Requires setProductList to have run first: a null payload throws, and any other non-list
     * payload fails the c0_2 cast with a ClassCastException. Each call returns a new MultiCallback
     * bound to this instance.
     */
    public final MultiCallback buildBillingFlow() {
        if ((c0_2) payload == null)
            throw new IllegalArgumentException("Product list must be set to a non empty list.");


        MultiCallback multiCallback = new MultiCallback(this);
        return multiCallback;
    }

    public void logBillingDisconnect() {
        // Both branches log the same message, so tag 23 behaves like every other tag here.
        switch (type) {
            default: {
                Log.d("BILLING","onBillingServiceDisconnected");
            }
            break;
            case 23: {
                Log.d("BILLING","onBillingServiceDisconnected");
            }
            break;
        }
    }

    /**
     * A response code of 0 is treated as success and anything else takes the error path. The
     * payload must match the tag: ProVersionActivity for 23, ProVersionActivityNew otherwise.
     */
    public void onBillingSetupFinished(SetupResult billingResult) {
        switch (type) {
            default: {
                ProVersionActivityNew proVersionActivityNew = (ProVersionActivityNew)payload;
                if (billingResult.responseCode == 0) {
                    Log.d("BILLING", "BillingSetupFinished OK");

                    final String inAppTypeTag = "inapp";
                    final String subscriptionTypeTag = "subs";
                    final String proVersion1Tag = "pro_version_1";
                    final String proVersion2Tag = "pro_version_2";
                    final String proVersion3Tag = "pro_version_3";
                    final String donation1Tag = "donate1";
                    final String donation2Tag = "donate2";
                    final String subscription1 = "1year_subscription";

                    {
                        int step = ProVersionActivityNew.DEFAULT_VALUE;
                        Log.d("BILLING", "List products: started.");

                        ArrayList inAppProducts = new ArrayList<>();
                        ProductBuilder proVersion1 = new ProductBuilder();
                        proVersion1.productId = proVersion1Tag;
                        proVersion1.productType = inAppTypeTag;
                        inAppProducts.add(proVersion1.build());
                        ProductBuilder proVersion2 = new ProductBuilder();
                        proVersion2.productId = proVersion2Tag;
                        proVersion2.productType = inAppTypeTag;
                        inAppProducts.add(proVersion2.build());
                        ProductBuilder proVersion3 = new ProductBuilder();
                        proVersion3.productId = proVersion3Tag;
                        proVersion3.productType = inAppTypeTag;
                        inAppProducts.add(proVersion3.build());
                        ProductBuilder donation1 = new ProductBuilder();
                        donation1.productId = donation1Tag;
                        donation1.productType = inAppTypeTag;
                        inAppProducts.add(donation1.build());
                        ProductBuilder donation2 = new ProductBuilder();
                        donation2.productId = donation2Tag;
                        donation2.productType = inAppTypeTag;
                        inAppProducts.add(donation2.build());

                        ArrayList subscriptionProducts = new ArrayList<>();
                        ProductBuilder subscription = new ProductBuilder();
                        subscription.productId = subscription1;
                        subscription.productType = subscriptionTypeTag;
                        subscriptionProducts.add(subscription.build());

                        ArrayList ownedProducts = new ArrayList<>();

                        // A separate type 9 instance acts as the query builder: setProductList
                        // checks that the five in-app entries share one type and stores them, then
                        // buildBillingFlow wraps it. Subscriptions sit in their own list because
                        // setProductList would reject inapp mixed with subs.
                        TaggedDelegate builder = new TaggedDelegate(9);
                        builder.setProductList(inAppProducts);
                        MultiCallback multiCallback = builder.buildBillingFlow();
                        // The callback receives the empty owned list and the subscription list, so
                        // subscriptions are not part of this query.
                        proVersionActivityNew.billingClient.queryProducts(
                                multiCallback,
                                new ProductQueryCallback(proVersionActivityNew, ownedProducts, subscriptionProducts, 2));
                    }
                } else {
                    Log.d("BILLING","BillingSetupFinished ERROR: " + billingResult.debugMessage);
                    String message = WorkUtils.concatBuilder2("Error: ", billingResult.debugMessage);
                    // On failure the dirty flag is cleared and the error text is posted to the
                    // main handler as a ComponentTask (kind 12 here, 9 in the tag 23 branch).
                    proVersionActivityNew.proStateDirty = false;
                    ProVersionActivityNew.createMainHandler().post(new ComponentTask(12, this, message));
                }
            } break;
            case 23: {
                ProVersionActivity proVersionActivity = (ProVersionActivity)payload;
                if (billingResult.responseCode == 0) {
                    Log.d("BILLING", "BillingSetupFinished OK");

                    final String inAppTypeTag = "inapp";
                    final String proVersion1Tag = "pro_version_1";
                    final String proVersion2Tag = "pro_version_2";
                    final String proVersion3Tag = "pro_version_3";
                    final String donation1Tag = "donate1";
                    final String donation2Tag = "donate2";

                    int step = ProVersionActivity.DEFAULT_VALUE;
                    Log.d("BILLING", "List products: started.");

                    ArrayList inAppProducts = new ArrayList<>();
                    ProductBuilder proVersion1 = new ProductBuilder();
                    proVersion1.productId = proVersion1Tag;
                    proVersion1.productType = inAppTypeTag;
                    inAppProducts.add(proVersion1.build());
                    ProductBuilder proVersion2 = new ProductBuilder();
                    proVersion2.productId = proVersion2Tag;
                    proVersion2.productType = inAppTypeTag;
                    inAppProducts.add(proVersion2.build());
                    ProductBuilder proVersion3 = new ProductBuilder();
                    proVersion3.productId = proVersion3Tag;
                    proVersion3.productType = inAppTypeTag;
                    inAppProducts.add(proVersion3.build());
                    ProductBuilder donation1 = new ProductBuilder();
                    donation1.productId = donation1Tag;
                    donation1.productType = inAppTypeTag;
                    inAppProducts.add(donation1.build());
                    ProductBuilder donation2 = new ProductBuilder();
                    donation2.productId = donation2Tag;
                    donation2.productType = inAppTypeTag;
                    inAppProducts.add(donation2.build());

                    // Uses the same five in-app products as the default branch but no subscription
                    // list; results go to an ObjectHolder tagged 21 that wraps the activity.
                    TaggedDelegate builder = new TaggedDelegate(9);
                    builder.setProductList(inAppProducts);
                    MultiCallback multiCallback = builder.buildBillingFlow();
                    proVersionActivity.billingClient.queryProducts(multiCallback, new ObjectHolder(21, proVersionActivity));
                } else {
                    Log.d("BILLING","BillingSetupFinished ERROR: " + billingResult.debugMessage);
                    String message = WorkUtils.concatBuilder2("Error: ", billingResult.debugMessage);
                    proVersionActivity.proStateDirty = false;
                    ProVersionActivity.createMainHandler().post(new ComponentTask(9, this, message));
                }
            } break;
        }
    }

    /**
     * Payload must be an ObjectHolder whose preferences field is a SharedPreferences. apply()
     * updates the in-memory values at once, so isNoAdsWindowOver sees the new time right away.
     */
    public final void saveLastAdShownTime() {
        ObjectHolder objectHolder = (ObjectHolder)payload;
        SharedPreferences sharedPreferences =
                (SharedPreferences) objectHolder.preferences;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastTimeAdWasShown", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * An empty list throws, and a null list fails at isEmpty. Types are gathered into a set that
     * skips play_pass_subs, so [inapp, play_pass_subs] passes, while [inapp, subs] has two types
     * and throws. On success, c0_2.l converts the list, and the result replaces payload.
     */
    public final void setProductList(ArrayList productList) {
        if (productList.isEmpty())
            throw new IllegalArgumentException("Product list cannot be empty.");

        HashSet productType = new HashSet<>();
        int size = productList.size();
        for (int i = 0; i < size; i++) {
            ProductEntry product = (ProductEntry) productList.get(i);
            if (!"play_pass_subs".equals(product.productType))
                productType.add(product.productType);
        }
        if (productType.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }

        payload = c0_2.l(productList);
    }

    /**
     * Stores milliseconds, not minutes; for example, 30 minutes becomes 30 * 60 * 1000 = 1,800,000
     * under timeSpanToShowNoAds.
     */
    public final void setNoAdsDuration(long minutes) {
        ObjectHolder objectHolder = (ObjectHolder)payload;
        SharedPreferences sharedPreferences =
                (SharedPreferences) objectHolder.preferences;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("timeSpanToShowNoAds", minutes * 60 * 1000);
        editor.apply();
    }

    /**
     * True once the milliseconds since lastTimeAdWasShown exceed timeSpanToShowNoAds. Both keys
     * default to 0, so with nothing saved the elapsed time equals the current epoch time and the
     * result is true. Example: last ad 10 minutes ago (600,000 ms) with a 5-minute span (300,000
     * ms) gives true.
     */
    public final boolean isNoAdsWindowOver() {
        long currentTime = System.currentTimeMillis();

        ObjectHolder objectHolder = (ObjectHolder)payload;
        SharedPreferences sharedPreferences =
                (SharedPreferences) objectHolder.preferences;
        // Whole minutes are computed for the log only; the return value recomputes the elapsed
        // time in milliseconds with a second clock read.
        long minutesPassed = (currentTime - sharedPreferences.getLong("lastTimeAdWasShown", 0)) / 1000 / 60;
        Log.d("AdsController: ", String.format("Time passed from last ad shown: %d", minutesPassed));

        return (System.currentTimeMillis() - sharedPreferences.getLong("lastTimeAdWasShown", 0)) >
                sharedPreferences.getLong("timeSpanToShowNoAds", 0);
    }

    public final boolean shouldSuppressAd() {
        // Two minutes in milliseconds: 2 * 60 * 1000 = 120,000.
        final int MAX_PAUSE_BEFORE_AD = 2 * 60 * 1000;

        // True if the no-ads window is over or the last ad was shown under 120,000 ms ago. Ninety
        // seconds after an ad gives true even with a long span; five minutes after an ad with a
        // 30-minute span gives false.
        if (isNoAdsWindowOver() ||
                (System.currentTimeMillis() - ((SharedPreferences) ((ObjectHolder)payload).preferences).getLong("lastTimeAdWasShown", 0)) < MAX_PAUSE_BEFORE_AD)
            return true;
        else return false;
    }

}
