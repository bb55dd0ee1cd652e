package l1;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.internal.ads.p5_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.callback.MultiCallback;
import billing.ProductEntry;
import billing.SetupResult;
import g2.j2_2;
import j2.c0_2;

/**
 * Stand-in for Play Billing's BillingClient. It answers as for a user who has paid nothing: it
 * connects, knows no product details, finds no purchase, and a purchase flow ends cancelled.
 * Only a test's own call may add a product (PRODUCTS) or a purchase (PURCHASES).
 * G = startConnection, queryProducts = queryProductDetailsAsync, F = queryPurchasesAsync,
 * D = launchBillingFlow, B = consumeAsync. Listeners are answered on the calling thread.
 */
public final class a_2 {
    public static final ArrayList<i_2> PRODUCTS = new ArrayList<>();
    public static final ArrayList<Purchase> PURCHASES = new ArrayList<>();

    public final PurchasesUpdatedListener purchasesUpdatedListener;

    public a_2(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Answers at once with code 0; Play Billing answers later, after connecting.
     */
    public void G(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new SetupResult(0, ""));
    }

    public void queryProducts(MultiCallback params, ProductDetailsResponseListener listener) {
        List requested = (List) params.getTarget();
        ArrayList found = new ArrayList();
        for (Object o : requested) {
            ProductEntry entry = (ProductEntry) o;
            for (i_2 product : PRODUCTS) {
                if (product.c.equals(entry.productId) && product.d.equals(entry.productType)) {
                    found.add(product);
                }
            }
        }
        listener.onProductDetailsResponse(new SetupResult(0, ""), found);
    }

    public void F(j2_2 params, PurchasesResponseListener listener) {
        // Only purchases of products of the queried type ("inapp" or "subs") are answered.
        ArrayList found = new ArrayList();
        for (Purchase purchase : PURCHASES) {
            for (i_2 product : PRODUCTS) {
                if (purchase.b().contains(product.c) && product.d.equals(params.productType)) {
                    found.add(purchase);
                    break;
                }
            }
        }
        listener.onQueryPurchasesResponse(new SetupResult(0, ""), found);
    }

    /**
     * No purchase screen is shown: the updated listener gets code 1 with a null list, and the
     * launch itself returns 0.
     */
    public SetupResult D(Activity activity, p5_2 params) {
        Log.d("BILLING", "Purchase flow started and cancelled.");
        SetupResult result = new SetupResult(1, "User canceled");
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return new SetupResult(0, "");
    }

    /**
     * Answers code 0 even when no stored purchase had the token; Play Billing reports an error
     * then.
     */
    public void B(ConsumeResponseListener listener, c0_2 params) {
        Iterator<Purchase> iterator = PURCHASES.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().a().equals(params.r)) {
                iterator.remove();
            }
        }
        listener.onConsumeResponse(new SetupResult(0, ""), params.r);
    }
}
