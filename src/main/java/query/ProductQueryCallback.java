/*
 * Collects product details across chained queries for ProVersionActivityNew. Each response appends
 * to the shared products list. If subscription products remain, a new query for them starts with a
 * callback holding an empty pending list, so the chain stops after the second response. The last
 * response stores the list on the activity and posts the screen update.
 */
package query;

import android.util.Log;

import com.android.billingclient.api.ProductDetailsResponseListener;
import com.jm.android.frequencygenerator.ProVersionActivityNew;

import java.util.ArrayList;
import java.util.List;

import app.audio.ProVersionNewRunnable;
import billing.SetupResult;
import component.ComponentTask;
import webview.TaggedDelegate;

/**
 * Product details of ProVersionActivityNew: the found products are gathered in products, then the
 * subscription products are queried the same way; when none are left the list goes to the screen
 * and ProVersionNewRunnable shows the prices (mode) or, with no product, the price error (1).
 */
public final class ProductQueryCallback implements ProductDetailsResponseListener {
    public final ProVersionActivityNew activity;
    public final ArrayList products;
    public final ArrayList subscriptionProducts;
    public final int mode;

    public ProductQueryCallback(ProVersionActivityNew activity, ArrayList products, ArrayList subscriptionProducts, int mode) {
        this.activity = activity;
        this.products = products;
        this.subscriptionProducts = subscriptionProducts;
        this.mode = mode;
    }

    @Override
    public void onProductDetailsResponse(SetupResult billingResult, List productDetailsList) {
        // A failure at any step drops what was gathered so far and only posts the error text.
        if (billingResult.responseCode != 0) {
            Log.d("BILLING", "List products ERROR: " + billingResult.debugMessage);
            ProVersionActivityNew.createMainHandler().post(new ComponentTask(12, new TaggedDelegate(24, activity), "Error: " + billingResult.debugMessage));
            return;
        }
        products.addAll(productDetailsList);
        if (!subscriptionProducts.isEmpty()) {
            TaggedDelegate builder = new TaggedDelegate(9);
            builder.setProductList(subscriptionProducts);
            activity.billingClient.queryProducts(builder.buildBillingFlow(),
                    new ProductQueryCallback(activity, products, new ArrayList(), mode));
            return;
        }
        activity.productDetailsList = products;
        // An empty combined list posts 1 instead of the caller's mode.
        ProVersionActivityNew.createMainHandler().post(new ProVersionNewRunnable(activity, products.isEmpty() ? 1 : mode));
    }
}
