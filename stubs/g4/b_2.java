package g4;

import android.content.Context;

import com.android.billingclient.api.PurchasesUpdatedListener;

import l1.a_2;
import listener.ListenerHolder;

/**
 * Stand-in for Play Billing's BillingClient.Builder: c the purchases-updated listener, a the
 * pending purchases settings; a() builds the client.
 */
public final class b_2 {
    public final Context context;
    public PurchasesUpdatedListener c;
    public ListenerHolder a;

    public b_2(Context context) {
        this.context = context;
    }

    public a_2 a() {
        if (c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        // a goes unchecked; Play Billing requires pending purchases enabled.
        return new a_2(c);
    }
}
