package g2;

/**
 * Stand-in for Play Billing's QueryPurchasesParams: the product type to query.
 */
public final class j2_2 {
    public final String productType;

    public j2_2(l1_2 builder) {
        productType = builder.b;
    }
}
