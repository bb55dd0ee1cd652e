package l1;

import a2.r_2;

/**
 * Stand-in for Play Billing's BillingFlowParams.ProductDetailsParams.
 */
public final class c_2 {
    public final i_2 productDetails;
    public final String offerToken;

    /**
     * Missing product details pass unchecked here, unlike Play Billing's build(), which throws.
     */
    public c_2(r_2 builder) {
        productDetails = (i_2) builder.s;
        offerToken = builder.t;
    }
}
