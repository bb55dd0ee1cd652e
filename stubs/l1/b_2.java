package l1;

import com.google.android.gms.internal.ads.p5_2;

import java.util.ArrayList;

import listener.ListenerHolder;

/**
 * Stand-in for Play Billing's BillingFlowParams.Builder: a the product details params, b the
 * library's default settings object.
 */
public final class b_2 {
    public ArrayList a;
    public ListenerHolder b;

    public p5_2 a() {
        if (a == null || a.isEmpty()) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        return new p5_2(a);
    }
}
